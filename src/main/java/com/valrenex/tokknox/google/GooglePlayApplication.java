package com.valrenex.tokknox.google;

import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.google.analytics.GoogleAnalyticsService;
import com.valrenex.tokknox.google.notification.GcmRegistrant;

/**
 * Custom application class suitable for Google Play access mode. This class
 * provides instances of Google Play specific service classes.
 */

public class GooglePlayApplication extends TokKnoxApplication {

    /**
     * The token store is set in the constructor so it already exists when the base class onCreate
     * runs.
     */
    public GooglePlayApplication() {

        // Setup GCM device token store
        deviceTokenStore = new GcmRegistrant(this);
    }

    @Override
    public void onCreate() {

        // The base class is set up first, then the analytics service is registered under the key
        // "Analytics".
        super.onCreate();

        // Register Google Analytics service
        addService("Analytics", new GoogleAnalyticsService(this));
    }
}
