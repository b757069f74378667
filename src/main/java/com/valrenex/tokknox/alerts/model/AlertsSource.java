package com.valrenex.tokknox.alerts.model;

import java.util.Set;

/**
 * A source of the alerts of an organization: lists of alerts and single alerts by ID, from the
 * cache or the server, reported to listeners.
 */
public interface AlertsSource {

    /**
     * A listener for the results of the load calls.
     */
    public static interface AlertsSourceListener {
        public void onAlertsLoaded(AlertsSource source, AlertsList alerts);

        public void onAlertsNotFoundInCache(AlertsSource source);

        public void onAlertsFailedToLoad(AlertsSource source, Exception ex);

        public void onAlertLoaded(AlertsSource source, Alert alert);

        public void onAlertNotFound(AlertsSource source, String alertId);

        public void onAlertNotFoundInCache(AlertsSource source, String alertId);
    }

    /**
     * A simple implementation of {@link AlertsSourceListener}: every callback is empty, so a
     * subclass overrides only the ones it needs.
     */
    public static class SimpleAlertsSourceListener implements AlertsSourceListener {
        @Override
        public void onAlertsLoaded(AlertsSource source, AlertsList alerts) {
        }

        @Override
        public void onAlertsNotFoundInCache(AlertsSource source) {
        }

        @Override
        public void onAlertsFailedToLoad(AlertsSource source, Exception ex) {
        }

        @Override
        public void onAlertLoaded(AlertsSource source, Alert alert) {
        }

        @Override
        public void onAlertNotFound(AlertsSource source, String alertId) {
        }

        @Override
        public void onAlertNotFoundInCache(AlertsSource source, String alertId) {
        }
    }

    public void addListener(AlertsSourceListener l);

    public void removeListener(AlertsSourceListener l);

    /**
     * Loads maxRecords alerts, newest first, after skipping start.
     */
    public void load(int start, int maxRecords);

    public void load(int start, int maxRecords, boolean cacheOnly);

    public void load(String alertId);

    public void load(String alertId, boolean cacheOnly);

    /**
     * Leaves the alerts with these IDs out of every list loaded from now on.
     */
    public void forget(Set<String> ids);
}
