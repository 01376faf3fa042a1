/*
 * Sends a message and optional exception to the Android log under one tag, at debug level unless
 * isdebug is false, then at error level; both shorter overloads log at debug.
 */
package com.norrivo.ledlightmusiccontrol;

import android.util.Log;

public class Logger {
    private static final String LOG_TAG = "LedLightMusic Control";
    //---------------------------------------------------------

    public static void LogPrint(String message) {
        LogPrint(message, null, true);
    }
    //---------------------------------------------------------

    public static void LogPrint(String message, Exception ex) {
        LogPrint(message, ex, true);
    }
    //---------------------------------------------------------

    public static void LogPrint(String message, Exception ex, boolean isdebug) {
        if (isdebug)
            Log.d(LOG_TAG, message, ex);
        else
            Log.e(LOG_TAG, message, ex);

        // Also prints any exception to standard error.
        if (ex != null)
            ex.printStackTrace();
    }
}
