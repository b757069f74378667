package com.valrenex.tokknox.google;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Checks that Google Play services are usable on this device.
 */
public class GooglePlayCheck {
    private static final String TAG = "GooglePlayCheck";

    /**
     * The activity gets the resolution's result under this request code.
     */
    private static final int REQ_CODE_RESOLUTION = 1331;

    private GooglePlayCheck() {}

    /**
     * Returns true when Google Play services are available. Otherwise the user is shown the
     * resolution dialog when the problem can be fixed, and false is returned.
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }

        if (availability.isUserResolvableError(result)) {
            Dialog dialog = availability.getErrorDialog(activity, result, REQ_CODE_RESOLUTION);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            TokKnoxLog.w(TAG, "Google Play services unavailable and not resolvable by the user, code %d.", result);
        }
        return false;
    }
}
