/*
 * Writes info and error messages to the Android log, gated by a fixed level: info needs a level of
 * 3 or less and error 5 or less, so with the level at 1 both are written.
 */
package app.util;

import android.util.Log;

public class Logger {
    private static int logLevel = 1;

    public static void logInfo(String tag, String msg) {
        if(logLevel <= 3)
            Log.i(tag, msg);
    }

    public static void logError(String tag, String msg) {
        if(logLevel <= 5)
            Log.e(tag, msg);
    }
}
