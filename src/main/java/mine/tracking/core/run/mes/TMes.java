/*
 * Base message with an id, a track timestamp and a type; the defaults are id -1, the current time
 * in milliseconds and NONE.
 */
package mine.tracking.core.run.mes;

public class TMes {
    public long id;
    public long track;
    public TMesType type = TMesType.NONE;

    public TMes setId(int id) {
        this.id = id;
        return this;
    }

    public TMes setTrack(long track) {
        this.track = track;
        return this;
    }

    public TMes() {
        this.id = -1;
        this.track = System.currentTimeMillis();
    }
}
