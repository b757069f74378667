package com.valrenex.tokknox.utils.gson;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson set up for the app's models: Joda-Time values are read and written as ISO 8601 strings.
 */
public class GsonFactory {
    private static Gson gson;

    private GsonFactory() {}

    public static synchronized Gson obtain() {
        if (gson == null) {
            gson = Converters.registerAll(new GsonBuilder()).create();
        }
        return gson;
    }
}
