package com.qualatra.android.pushmade.diagnostic.log;

import android.util.Log;

/**
 * SDK log with printf-style messages. Debug lines obey DebugLog.enabled; warnings and errors are
 * always written. A message given without arguments is written as it is, not formatted.
 */
public final class Logger {

    public static void debug(String format, Object... args) {
        if (DebugLog.enabled) {
            Log.d(DebugLog.TAG, format(format, args));
        }
    }

    public static void debug(Throwable t, String format, Object... args) {
        if (DebugLog.enabled) {
            Log.d(DebugLog.TAG, format(format, args), t);
        }
    }

    public static void warn(String format, Object... args) {
        Log.w(DebugLog.TAG, format(format, args));
    }

    public static void error(Throwable t, String format, Object... args) {
        Log.e(DebugLog.TAG, format(format, args), t);
    }

    /**
     * Without arguments the text never reaches String.format, so a "%" in a plain message cannot
     * throw. A null format is logged as "null".
     */
    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        return String.format(format, args);
    }
}
