/*
 * Shared constants: the message status codes 1 to 3, and default limit, time and timeout values.
 */
package mine.tracking.core.util;

public interface TData {

    public static final int STATUS_PENDING = 1;

    public static final int STATUS_COMPLETE = 2;

    public static final int STATUS_FAILED = 3;
    public static final int LIMIT = 10;
    public static final int TIME = 5;
    public static final int TIMEOUT = 15;
}
