package com.norrivo.ledlightmusiccontrol;

import android.util.Log;

public class Logger {
    private static final String LOG_TAG = "LedLightMusic Control";
    //---------------------------------------------------------

    public static void LogPrint(String context) {
        LogPrint(context, null, true);
    }
    //---------------------------------------------------------

    public static void LogPrint(String context, Exception ex) {
        LogPrint(context, ex, true);
    }
    //---------------------------------------------------------

    public static void LogPrint(String context, Exception ex, boolean isdebug) {
        // The single-argument overloads always log at debug level. The error level is used only
        // when isdebug is false.
        if (isdebug)
            Log.d(LOG_TAG, context, ex);
        else
            Log.e(LOG_TAG, context, ex);

        // ex may be null, in which case only the message is logged.
        if (ex != null)
            ex.printStackTrace();
    }
}
