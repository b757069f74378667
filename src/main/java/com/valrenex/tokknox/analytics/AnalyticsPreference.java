package com.valrenex.tokknox.analytics;

import android.content.Context;

/**
 * The per-user analytics opt-out, kept in a private preference file keyed by user ID.
 */
public class AnalyticsPreference {
    private static final String PREF_FILE = "AnalyticsPreference.pref";

    private AnalyticsPreference() {}

    /**
     * Whether the user has opted out of analytics; false when nothing is stored for the user.
     */
    public static boolean hasOptedOut(Context ctx, String userId) {
        return userId != null
                && ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(userId, false);
    }
}
