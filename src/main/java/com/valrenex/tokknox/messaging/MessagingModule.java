package com.valrenex.tokknox.messaging;

import android.content.Context;
import android.content.Intent;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * The module that manages messaging.
 */
public class MessagingModule {

	/**
	 * Creates the intent that launches the activity that is the main
	 * interface for messaging. This is determined by the app configuration
	 * key <code>appconfig_messaging_home_activity_class</code>.
	 *
	 * @param context The calling context.
	 * @return The constructed intent, or null if the configured class is not found.
	 */
	public static Intent createHomeActivityIntent(Context context) {
		Intent intent = null;
		String clazzName = context.getString(R.string.appconfig_messaging_home_activity_class);

		try {
			intent = new Intent(context, Class.forName(clazzName));
		} catch (ClassNotFoundException e) {
			TokKnoxLog.e("MessagingModule", "Class %s specified in config \"appconfig_messaging_home_activity_class\" not found!", clazzName);
		}

		return intent;
	}
}
