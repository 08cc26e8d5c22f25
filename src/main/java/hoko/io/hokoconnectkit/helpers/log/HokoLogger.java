/*
 * Static logging helpers that write everything under one fixed tag. Debug output is emitted only
 * while the global verbose flag is on. Error output is always written.
 */
package hoko.io.hokoconnectkit.helpers.log;

import android.util.Log;

public final class HokoLogger {

    private static final String TAG = "HokoConnectKit";

    /**
     * Process-wide switch read by both d overloads. It is off by default, so debug messages are
     * dropped until setVerbose(true) is called.
     */
    private static boolean sVerbose = false;

    public static void d(String message) {
        if (sVerbose) {
            Log.d(TAG, message);
        }
    }

    public static void d(Exception exception) {
        if (sVerbose) {
            // Logs the exception's message together with its stack trace.
            Log.d(TAG, exception.getMessage(), exception);
        }
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Exception exception) {
        Log.e(TAG, exception.getMessage(), exception);
    }

    public static void e(Error error) {
        Log.e(TAG, error.getMessage(), error);
    }

    public static boolean isVerbose() {
        return sVerbose;
    }

    public static void setVerbose(boolean verbose) {
        sVerbose = verbose;
    }
}
