package com.valrenex.firsttouch.alerts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.GsonBuilder;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsList;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.alerts.robospice.AlertsApiService;
import com.valrenex.tokknox.messaging.robospice.request.UpdateReadStatusRequest;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;

/**
 * Base of the screens that show the alerts handed over in the intent (see
 * {@link #createIntent(Context, Class, List, int)}) and mark the ones shown as read.
 */
public abstract class BaseViewAlertsActivity extends TokKnoxActivity {
    private static final String TAG = "BaseViewAlertsActivity";

    public static final String INTENT_KEY_ALERTS = "IntentKey.Alerts";
    public static final String INTENT_KEY_ACTIVITY_TITLE_RES_ID = "IntentKey.ActivityTitle";

    private SpiceManager spiceMgr = new SpiceManager(AlertsApiService.class);
    private AlertsList alerts;

    /**
     * An intent for the viewer class with the alerts as JSON and a title (0 keeps the default).
     */
    public static Intent createIntent(Context context, Class<? extends BaseViewAlertsActivity> viewerClass,
                                      List<Alert> alerts, int titleResId) {
        Intent intent = new Intent(context, viewerClass)
                .putExtra(INTENT_KEY_ALERTS, Converters.registerAll(new GsonBuilder()).create().toJson(new AlertsList(alerts)));
        if (titleResId > 0) {
            intent.putExtra(INTENT_KEY_ACTIVITY_TITLE_RES_ID, titleResId);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = getIntent().getStringExtra(INTENT_KEY_ALERTS);
        alerts = (json != null) ? Converters.registerAll(new GsonBuilder()).create().fromJson(json, AlertsList.class) : null;
        if (alerts == null || alerts.isEmpty()) {
            throw new IllegalArgumentException("Must supply at least one alert in intent");
        }
        // Started here, because the subclass shows (and marks) the first alert in its onCreate.
        spiceMgr.start(this);
    }

    @Override
    protected void onDestroy() {
        spiceMgr.shouldStop();
        super.onDestroy();
    }

    protected Alert getAlert(int index) {
        return alerts.get(index);
    }

    protected int getAlertsCount() {
        return alerts.size();
    }

    /**
     * Marks the alert as read on the server; a failure is only logged.
     */
    protected void markAlertAsRead(Alert alert) {
        if (alert.isRead()) {
            return;
        }
        StringSet ids = new StringSet();
        ids.add(alert.getId());
        spiceMgr.execute(new UpdateReadStatusRequest(ids, true), new RequestListener<StringSet>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                TokKnoxLog.e(TAG, "Failed to mark alert as read, exception: %s", e);
            }

            @Override
            public void onRequestSuccess(StringSet result) {
                TokKnoxLog.i(TAG, "Alerts %s marked as read.", result);
            }
        });
    }
}
