/*
 * Loads alert lists and single alerts through a RoboSpice SpiceManager bound to AlertsApiService,
 * and reports each outcome to the registered listeners. Network loads always refetch, but they
 * store results in the cache: lists under one fixed key, each alert under its own ID. Cache-only
 * loads read those entries using the configured expiry. Alert IDs the user has forgotten are saved
 * as a JSON set in private shared preferences and restored in the constructor. Every successful
 * list has those IDs removed before listeners see it. start must run before loads are executed,
 * and stop when the owner stops.
 */
package com.valrenex.tokknox.alerts.robospice.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.alerts.model.Alert;
import com.valrenex.tokknox.alerts.model.AlertListItem;
import com.valrenex.tokknox.alerts.model.AlertsList;
import com.valrenex.tokknox.alerts.model.AlertsSource;
import com.valrenex.tokknox.alerts.robospice.AlertsApiService;
import com.valrenex.tokknox.alerts.robospice.request.GetAlertRequest;
import com.valrenex.tokknox.alerts.robospice.request.GetAlertsRequest;
import com.valrenex.tokknox.robospice.TokKnoxApiException;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SpiceAlertsSource implements AlertsSource {

    private static final String PREF_FILE = "SpiceAlertsSource.pref";
    private static final String PREF_KEY_FORGOTTEN_ALERT_IDS = "ForgottenAlertIds";
    /**
     * Every list result is cached under this one key, so lists loaded with different start,
     * maxRecords or group IDs overwrite each other.
     */
    private static final String CACHE_KEY_ALERTS_LIST = "AlertsList";

    /**
     * Holds the application context, so the source keeps no reference to the caller's activity.
     */
    private Context context;
    private String alertsGroupId;
    private Gson gson;
    /**
     * One listener instance is shared by all list loads, because list results need no per-request
     * state.
     */
    private AlertsListRequestListener alertsListListener = new AlertsListRequestListener();
    private SpiceManager spiceMgr = new SpiceManager(AlertsApiService.class);
    /**
     * Created on the first addListener call; callbacks treat null and empty alike and notify no
     * one.
     */
    private List<AlertsSourceListener> listeners;
    /**
     * Stays null until the constructor restores saved IDs or forget first runs; readers check for
     * null.
     */
    private Set<String> forgottenAlertIds;
    /**
     * The default lets cache-only loads return cached data of any age.
     */
    private long cacheExpiry = DurationInMillis.ALWAYS_RETURNED;

    public SpiceAlertsSource(@NonNull Context ctx) {
        context = ctx.getApplicationContext();

        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String serializedForgottenAlertIds = pref.getString(PREF_KEY_FORGOTTEN_ALERT_IDS, null);
        if (null != serializedForgottenAlertIds) {
            // The TypeToken keeps the generic Set<String> type, so Gson builds a set of strings
            // from the JSON array.
            Type collectionType = new TypeToken<Set<String>>(){}.getType();
            // Gson is created only when needed and then shared with forget.
            if (null == gson)
                gson = new Gson();
            forgottenAlertIds = gson.fromJson(serializedForgottenAlertIds, collectionType);
        }
    }

    @Override
    public void addListener(@NonNull AlertsSourceListener l) {
        if (null == listeners)
            listeners = new LinkedList<AlertsSourceListener>();

        // A listener already present, by equals, is not added twice, so it is never notified
        // twice.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    @Override
    public void removeListener(@NonNull AlertsSourceListener l) {
        if (null != listeners)
            listeners.remove(l);
    }

    /**
     * Classes that declare a local variable or field for this implementation
     * of AlertsSource must call this method when the owning activity
     * or object is started
     */
    public void start() {
        spiceMgr.start(context);
    }

    /**
     * Classes that declare a local variable or field for this implementation
     * of AlertsSource must call this method when the owning activity
     * or object is stopped
     */
    public void stop() {
        // shouldStop asks RoboSpice to stop the service, and loads issued afterwards are not
        // executed until start is called again.
        spiceMgr.shouldStop();
    }

    public void setAlertsGroupId(@NonNull String id) {
        alertsGroupId = id;
    }

    public void setCacheExpiryDuration(long milliseconds) {
        // Positive durations, ALWAYS_RETURNED and ALWAYS_EXPIRED are accepted; any other negative
        // value is rejected.
        if (milliseconds <= 0
                && DurationInMillis.ALWAYS_RETURNED != milliseconds
                && DurationInMillis.ALWAYS_EXPIRED != milliseconds)
            throw new IllegalArgumentException("Argument out of range");

        cacheExpiry = milliseconds;
    }

    @Override
    public void load(int start, int maxRecords) {
        // By default a load goes to the network rather than only the cache.
        load(start, maxRecords, false);
    }

    @Override
    public void load(int start, int maxRecords, boolean cacheOnly) {
        if (cacheOnly)
            spiceMgr.getFromCache(AlertsList.class, CACHE_KEY_ALERTS_LIST, cacheExpiry, alertsListListener);
        else {
            // Always get latest data from server
            GetAlertsRequest req = new GetAlertsRequest(alertsGroupId, start, maxRecords);
            // ALWAYS_EXPIRED makes any cached copy count as stale, forcing a server fetch whose
            // result is then stored under the key.
            CachedSpiceRequest<AlertsList> cacheReq =
                    new CachedSpiceRequest<AlertsList>(req, CACHE_KEY_ALERTS_LIST, DurationInMillis.ALWAYS_EXPIRED);
            // Accepting a dirty cache lets RoboSpice hand back the expired cached copy when the
            // network request fails.
            cacheReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cacheReq, alertsListListener);
        }
    }

    @Override
    public void load(@NonNull String id) {
        if (null == alertsGroupId)
            throw new UnsupportedOperationException("Not yet assigned alerts group ID through setAlertsGroupId()");

        // This overload checks for a group ID, but load(String, boolean) does not.
        load(id, false);
    }

    @Override
    public void load(@NonNull String id, boolean cacheOnly) {
        if (cacheOnly)
            spiceMgr.getFromCache(Alert.class, id, cacheExpiry, new AlertRequestListener(id));
        else {
            // Always get latest data from server
            GetAlertRequest req = new GetAlertRequest(id);
            CachedSpiceRequest<Alert> cacheReq =
                    new CachedSpiceRequest<Alert>(req, id, DurationInMillis.ALWAYS_EXPIRED);
            cacheReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cacheReq, new AlertRequestListener(id));
        }
    }

    @Override
    public void forget(@NonNull Set<String> ids) {
        // An empty set is rejected rather than treated as doing nothing.
        if (ids.size() == 0)
            throw new IllegalArgumentException("Must supply at least one ID");

        if (null == forgottenAlertIds)
            forgottenAlertIds = new HashSet<String>();
        // addAll returns true only if at least one ID was new, so forgetting IDs that were already
        // forgotten skips the preferences write.
        if (forgottenAlertIds.addAll(ids)) {
            // persist
            SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            if (null == gson)
                gson = new Gson();
            // The whole set is serialized again each time, replacing the previous JSON value.
            ed.putString(PREF_KEY_FORGOTTEN_ALERT_IDS, gson.toJson(forgottenAlertIds));
            // commit writes synchronously on the calling thread before returning.
            ed.commit();
        }
    }

    private class AlertsListRequestListener implements RequestListener<AlertsList> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (null != spiceException)
                spiceException.printStackTrace();

            if (null != listeners && listeners.size() > 0) {
                for (AlertsSourceListener l : listeners)
                    l.onAlertsFailedToLoad(SpiceAlertsSource.this, spiceException);
            }
        }

        @Override
        public void onRequestSuccess(AlertsList alertsList) {
            if (null == listeners || listeners.size() == 0)
                return;

            // A null list, which the cache read gives when nothing is stored, is reported as not
            // found in cache rather than as a failure.
            if (null == alertsList) {
                for (AlertsSourceListener l : listeners)
                    l.onAlertsNotFoundInCache(SpiceAlertsSource.this);
            }
            else {
                // remove messages flagged as ignored by user
                if (null != forgottenAlertIds && forgottenAlertIds.size() > 0) {
                    // Matches are collected first and removed after the loop, so the list is not
                    // changed while it is being iterated.
                    Collection<AlertListItem> toBeRemoved = null;
                    for (AlertListItem item : alertsList) {
                        if (forgottenAlertIds.contains(item.getId())) {
                            if (null == toBeRemoved)
                                toBeRemoved = new LinkedList<AlertListItem>();
                            toBeRemoved.add(item);
                        }
                    }
                    if (null != toBeRemoved)
                        alertsList.removeAll(toBeRemoved);
                }
                // Listeners get the filtered list itself, changed in place, which may now be
                // empty.
                for (AlertsSourceListener l : listeners)
                    l.onAlertsLoaded(SpiceAlertsSource.this, alertsList);
            }
        }
    }

    private class AlertRequestListener implements RequestListener<Alert> {
        private String id;

        public AlertRequestListener(String alertId) { id = alertId; }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (null != spiceException)
                spiceException.printStackTrace();

            // Callbacks fire only when there is an exception and listeners are present.
            if (null == spiceException || null == listeners || listeners.size() == 0)
                return;

            // The cause is checked because the API error thrown by the request arrives wrapped in
            // the SpiceException.
            Throwable ex = spiceException.getCause();
            if (null != ex && ex instanceof TokKnoxApiException) {
                TokKnoxApiException apiEx = (TokKnoxApiException)ex;
                // Only an API error whose message is "Message not found", compared without case,
                // is reported as not found.
                if (StringUtils.equalsIgnoreCase("Message not found", apiEx.getErrorMessage())) {
                    for (AlertsSourceListener l : listeners)
                        l.onAlertNotFound(SpiceAlertsSource.this, id);
                    return;
                }
            }
            // Every other failure is reported as a failed load.
            for (AlertsSourceListener l : listeners)
                l.onAlertsFailedToLoad(SpiceAlertsSource.this, spiceException);
        }

        @Override
        public void onRequestSuccess(Alert alert) {
            if (null == listeners || listeners.size() == 0)
                return;

            // A null alert from the cache is reported as not found in cache, separately from
            // onAlertNotFound for a server-side miss.
            if (null == alert) {
                for (AlertsSourceListener l : listeners)
                    l.onAlertNotFoundInCache(SpiceAlertsSource.this, id);
            }
            else {
                for (AlertsSourceListener l : listeners)
                    l.onAlertLoaded(SpiceAlertsSource.this, alert);
            }
        }
    }
}
