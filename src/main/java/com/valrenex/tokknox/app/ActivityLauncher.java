package com.valrenex.tokknox.app;

import android.content.Context;
import android.content.Intent;

/**
 * Builds intents for activities whose class names are configured in string resources.
 */
public class ActivityLauncher {

    /**
     * Reads the activity's class name from the string resource and returns an intent for it.
     * Throws IllegalStateException when the configured class does not exist.
     */
    public static Intent createActivityIntentFromResourceString(Context context, int stringResId) {
        String className = context.getString(stringResId);
        try {
            return new Intent(context, Class.forName(className));
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("Activity class " + className + " not found", ex);
        }
    }
}
