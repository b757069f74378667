package com.valrenex.tokknox.robospice.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds RoboSpice cache keys.
 */
public class CacheKeyUtils {

    private CacheKeyUtils() {}

    /**
     * Returns the prefix joined with the current time to the second, e.g.
     * "NewMessage_20160501T093000".
     */
    public static String generateFromCurrentTime(String prefix) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        return String.format("%s_%s", prefix, df.format(new Date()));
    }
}
