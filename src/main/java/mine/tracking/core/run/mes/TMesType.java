/*
 * Message kinds with fixed integer ids; find() scans every value in turn and returns null for an
 * unknown id such as 7.
 */
package mine.tracking.core.run.mes;

public enum TMesType {
    NONE(0),
    REGISTER_SERVICE(1),
    UNREGISTER_SERVICE(2),
    PUT_MESSAGE(3),
    FLUSH_MESSAGE(4),
    REMOVE_MESSAGE(5),
    CHANGE_TRACKING_URL(6);
    
    private int id;

    private TMesType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static TMesType find(int id) {
        for (TMesType item : values()) {
            if (item.id == id) {
                return item;
            }
        }
        // Callers must handle null here, because no match falls through to this line.
        return null;
    }
}
