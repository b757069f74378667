package com.valrenex.tokknox.analytics;

/**
 * An analytics back end, registered with the application under the name "Analytics".
 */
public interface AnalyticsService {

    /**
     * Records an event; the label may be null.
     */
    void recordEvent(String category, String action, String label);

    /**
     * Records a screen view; the module name may be null.
     */
    void recordScreenView(String screenName, String moduleName);
}
