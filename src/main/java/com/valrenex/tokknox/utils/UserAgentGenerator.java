/*
 * Builds a User-Agent string from the app's package name, its installed version name, the Android
 * release and the device model. If the package manager can't find the package, the failure is
 * logged and the header is still built.
 */
package com.valrenex.tokknox.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Builds the User-Agent header sent with API calls and image downloads, e.g.
 * "com.example.app/1.2.0 (Android 7.1.1; Pixel)".
 */
public class UserAgentGenerator {
    private static final String TAG = "UserAgentGenerator";

    private UserAgentGenerator() {}

    public static String generate(Context context) {
        String packageName = context.getPackageName();
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TokKnoxLog.w(TAG, "Package %s not found, user agent goes without version.", packageName);
        }
        // A null version name, whether from the caught lookup failure or from the package info
        // itself, is written as "unknown".
        return String.format("%s/%s (Android %s; %s)", packageName, versionName != null ? versionName : "unknown",
                Build.VERSION.RELEASE, Build.MODEL);
    }
}
