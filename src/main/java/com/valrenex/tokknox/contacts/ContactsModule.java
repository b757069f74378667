package com.valrenex.tokknox.contacts;

import android.content.Context;
import android.content.Intent;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * The module that manages contacts.
 */
public class ContactsModule {

	/**
	 * Creates the intent that launches the activity that is the main
	 * interface for contacts. This is determined by the app configuration
	 * key <code>appconfig_contacts_list_activity_class</code>.
	 *
	 * @param context The calling context.
	 * @return The constructed intent, or null if the configured class is not found.
	 */
	public static Intent createHomeActivityIntent(Context context) {
		Intent intent = null;
		// The configured value must be a fully qualified class name for Class.forName to find it.
		String clazzName = context.getString(R.string.appconfig_contacts_list_activity_class);

		try {
			intent = new Intent(context, Class.forName(clazzName));
		} catch (ClassNotFoundException e) {
			// The failure is only logged; callers must handle the null return.
			TokKnoxLog.e("ContactsModule", "Class %s specified in config \"appconfig_contacts_list_activity_class\" not found!", clazzName);
		}

		return intent;
	}
}
