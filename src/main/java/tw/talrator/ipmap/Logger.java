/*
 * Sends the app's debug and error lines to Android's log, all under one shared tag.
 */
package tw.talrator.ipmap;

import android.util.Log;

public class Logger {
    private static final String TAG = "IpMap";

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
