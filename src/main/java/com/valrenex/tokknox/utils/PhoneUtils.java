package com.valrenex.tokknox.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands phone numbers to the device's dialer and messaging apps.
 */
public class PhoneUtils {
    private static final String TAG = "PhoneUtils";

    private PhoneUtils() {}

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void makePhoneCall(Activity activity, String number) {
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /**
     * Opens a new text message to the number.
     */
    public static void sendSms(Activity activity, String number) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TokKnoxLog.w(TAG, "No app handles %s", intent);
        }
    }
}
