package com.valrenex.tokknox.calendar.notification;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the in-app broadcast that displays a reminder.
 */
public class ReminderBroadcast {
	// The extra data item in EventJson format of the ongoing event.
	public static final String EXTRA_EVENT_JSON = "Extras.EventJson";

	// The extra data item containing user defined time period before event occurrence in the format
	// of JODA Period in a string.
	public static final String EXTRA_REMINDER_TIME = "Extras.ReminderTime";

	// Gets the value of intent action defined specially for current app.
	public static String getIntentAction(Context context) {
		return context.getPackageName() + ".calendar.EventReminder";
	}

	// Sends a broadcast of the reminder before event's future occurrence.
	public static void send(Context context, String eventJson, String reminderTime) {
		if (context == null) {
			throw new IllegalArgumentException("Must supply the context instance");
		}

		if (eventJson == null) {
			throw new IllegalArgumentException("Must supply the event in JSON format");
		}
		
		if (reminderTime == null) {
			throw new IllegalArgumentException("Must supply the fire time of the reminder before event occurrence");
		}
		Intent intent = new Intent()
			.setAction(getIntentAction(context))
			.setPackage(context.getPackageName())
			.putExtra(EXTRA_EVENT_JSON, eventJson)
            .putExtra(EXTRA_REMINDER_TIME, reminderTime);
		// Ordered, so a higher-priority receiver can abort it before later ones get it.
		context.sendOrderedBroadcast(intent, null);
	}
}
