/*
 * Writes debug, info and warning messages to the Android log under one shared tag, and drops all
 * three kinds while the public static isDebug flag is false.
 */
package mine.tracking.core.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Tracking";
    public static boolean isDebug = true;

    public static void d(String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if (isDebug) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if (isDebug) {
            Log.w(TAG, message);
        }
    }
}
