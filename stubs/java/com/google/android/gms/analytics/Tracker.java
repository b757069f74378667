package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Play services' analytics tracker (not served): sends nothing anywhere.
 */
public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
