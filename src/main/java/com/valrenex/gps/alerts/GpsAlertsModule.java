/*
 * Builds an explicit Intent that starts AlertListActivity from the given Context.
 */
package com.valrenex.gps.alerts;

import android.content.Context;
import android.content.Intent;

public class GpsAlertsModule {
    public static Intent createHomeActivityIntent(Context context) {
        return new Intent(context, AlertListActivity.class);
    }
}
