/*
 * Service-control message: register(), unRegister() and changeUrl() each set the type and return
 * this, so they chain with the url, time and limit setters.
 */
package mine.tracking.core.run.mes;

import mine.tracking.core.util.TData;

public class TMesService extends TMes {

    public int limit;
    public int time;
    public String url;

    public TMesService register() {
        this.type = TMesType.REGISTER_SERVICE;
        return this;
    }

    public TMesService unRegister() {
        this.type = TMesType.UNREGISTER_SERVICE;
        return this;
    }

    public TMesService changeUrl() {
        this.type = TMesType.CHANGE_TRACKING_URL;
        return this;
    }

    public TMesService setUrl(String url) {
        this.url = url;
        return this;
    }

    public TMesService setTime(int time) {
        this.time = time;
        return this;
    }

    public TMesService setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * The type stays NONE until one of the type methods is called, and time and limit start at
     * TData's defaults of 5 and 10.
     */
    public TMesService(int id) {
        this.id = id;
        this.time = TData.TIME;
        this.limit = TData.LIMIT;
    }
}
