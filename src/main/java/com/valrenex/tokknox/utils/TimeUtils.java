package com.valrenex.tokknox.utils;

import android.content.Context;

import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * Formatting of time periods, such as how long before an event a reminder fires.
 */
public class TimeUtils {

    private TimeUtils() {}

    /**
     * Returns a formatter that writes periods in words, e.g. "15 minutes": in the context's
     * language when a context is given, otherwise in English.
     */
    public static PeriodFormatter getPeriodFormatter(Context context) {
        if (context == null) {
            return PeriodFormat.getDefault();
        }
        return PeriodFormat.wordBased(context.getResources().getConfiguration().locale);
    }
}
