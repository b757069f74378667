package com.valrenex.tokknox.analytics;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.valrenex.tokknox.users.model.Session;

/**
 * The per-user analytics opt-out, kept in a private preference file keyed by user ID. As a
 * settings item it is a check box for the signed-in user: checked means opted out.
 */
public class AnalyticsPreference extends CheckBoxPreference {
    private static final String PREF_FILE = "AnalyticsPreference.pref";

    public AnalyticsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stored per user in its own file, not under the item's key.
        setPersistent(false);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        Session current = Session.getCurrent();
        setChecked(current != null && hasOptedOut(getContext(), current.getUserId()));
    }

    @Override
    protected void onClick() {
        super.onClick();
        Session current = Session.getCurrent();
        if (current != null) {
            getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
                    .putBoolean(current.getUserId(), isChecked()).apply();
        }
    }

    /**
     * Whether the user has opted out of analytics; false when nothing is stored for the user.
     */
    public static boolean hasOptedOut(Context ctx, String userId) {
        return userId != null
                && ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(userId, false);
    }
}
