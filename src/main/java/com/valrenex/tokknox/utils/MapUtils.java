package com.valrenex.tokknox.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Shows places in the device's map app.
 */
public class MapUtils {
    private static final String TAG = "MapUtils";

    private MapUtils() {}

    /**
     * Opens the map app searching for the address.
     */
    public static void displayMap(Activity activity, String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TokKnoxLog.w(TAG, "No map app to show %s", address);
        }
    }
}
