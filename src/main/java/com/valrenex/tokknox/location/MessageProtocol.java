package com.valrenex.tokknox.location;

import org.apache.commons.lang3.StringUtils;

/**
 * Recognises the text messages that carry a location instead of words for the reader: a geo URI
 * ("geo:&lt;latitude&gt;,&lt;longitude&gt;").
 */
public class MessageProtocol {

    private static final String LOCATION_PREFIX = "geo:";

    public static boolean isLocationMessage(String text) {
        return StringUtils.startsWithIgnoreCase(StringUtils.trim(text), LOCATION_PREFIX);
    }
}
