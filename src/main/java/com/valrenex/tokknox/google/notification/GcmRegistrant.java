package com.valrenex.tokknox.google.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valrenex.tokknox.google.R;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Device token store backed by Google Cloud Messaging. The registration token is kept per app
 * version, since a new version must register again.
 */
public class GcmRegistrant implements DeviceTokenStore {
    private static final String TAG = "GcmRegistrant";
    private static final String PREF_FILE = "GcmRegistrant.pref";
    private static final String PREF_KEY_TOKEN = "Token";
    private static final String PREF_KEY_APP_VERSION = "AppVersion";

    private final Context context;

    /**
     * The application passes itself before its base context is attached, so the context is only
     * used later, by the getters.
     */
    public GcmRegistrant(Context context) {
        this.context = context;
    }

    @Override
    public synchronized String getToken() throws Exception {
        String appVersion = getAppVersion();
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String token = pref.getString(PREF_KEY_TOKEN, null);
        if (token == null || !appVersion.equals(pref.getString(PREF_KEY_APP_VERSION, null))) {
            // Blocking network call: this runs on a request thread during login.
            token = GoogleCloudMessaging.getInstance(context)
                    .register(context.getString(R.string.appconfig_gcm_sender_id));
            pref.edit().putString(PREF_KEY_TOKEN, token).putString(PREF_KEY_APP_VERSION, appVersion).commit();
            TokKnoxLog.i(TAG, "Registered with GCM for app version %s.", appVersion);
        }
        return token;
    }

    @Override
    public String getAppId() {
        return context.getPackageName();
    }

    @Override
    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TokKnoxLog.e(TAG, "Package %s not found: %s", context.getPackageName(), e);
            return "";
        }
    }
}
