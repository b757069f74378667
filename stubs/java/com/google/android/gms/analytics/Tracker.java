package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Play services' analytics tracker (not served): sends nothing anywhere.
 */
public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
