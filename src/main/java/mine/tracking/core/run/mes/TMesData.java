/*
 * Message that carries a BaseData payload together with its class name, a force flag, a retry
 * counter and a status code from TData; the setters return this so calls can be chained.
 */
package mine.tracking.core.run.mes;

import mine.tracking.core.run.data.BaseData;
import mine.tracking.core.util.TData;

public class TMesData extends TMes {
    public String clazz;
    public BaseData data;
    public boolean isForce;
    public int retryCount;
    public int status;

    public TMesData setType(TMesType type) {
        this.type = type;
        return this;
    }

    public TMesData setData(BaseData data) {
        this.data = data;
        return this;
    }

    public TMesData setClazz(String clazz) {
        this.clazz = clazz;
        return this;
    }

    public TMesData setForce(boolean force) {
        this.isForce = force;
        return this;
    }

    public TMesData setRetryCount(int count) {
        this.retryCount = count;
        return this;
    }

    /**
     * Starts as PUT_MESSAGE, pending, not forced and with no retries, while track keeps the
     * creation time set by the TMes constructor.
     */
    public TMesData(int id) {
        this.type = TMesType.PUT_MESSAGE;
        this.id = id;
        this.status = TData.STATUS_PENDING;
        this.isForce = false;
        this.retryCount = 0;
    }
}
