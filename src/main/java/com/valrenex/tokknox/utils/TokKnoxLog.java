package com.valrenex.tokknox.utils;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Logging with String.format style messages, e.g. TokKnoxLog.i(TAG, "Loaded %d users", n).
 */
public class TokKnoxLog {

    private TokKnoxLog() {}

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    /**
     * Text without arguments is logged as it is, so a '%' inside pre-built text is harmless.
     */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
