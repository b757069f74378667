package com.valrenex.tokknox.calendar;

import android.content.Context;
import android.content.Intent;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.notification.ReminderAlarmScheduler;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Calendar;

/**
 * The module that manages calendars.
 */
public class CalendarModule {

	/**
	 * Creates the intent that launches the activity that is the main
	 * interface for calendars. This is determined by the app configuration
	 * key <code>appconfig_calendar_home_activity_class</code>.
	 *
	 * @param context The calling context.
	 * @return The constructed intent, or null if the configured class is not found.
	 */
	public static Intent createHomeActivityIntent(Context context) {
		Intent intent = null;
		String clazzName = context.getString(R.string.appconfig_calendar_home_activity_class);

		try {
			intent = new Intent(context, Class.forName(clazzName));
		} catch (ClassNotFoundException e) {
			TokKnoxLog.e("CalendarModule", "Class %s specified in config \"appconfig_calendar_home_activity_class\" not found!", clazzName);
		}

		return intent;
	}

	/**
	 * Brings the current user's reminder alarms of an event in line with the event as last read
	 * from the server: the reminders of an upcoming event are scheduled, those of a cancelled or
	 * past event are cancelled.
	 */
	public static void updateReminders(Context context, EventImpl event) {
		String userId = Session.getCurrent().getUserId();
		if (event.isCancelled() || !event.getStartTime().after(Calendar.getInstance())) {
			ReminderAlarmScheduler.cancel(context, userId, event);
		} else {
			ReminderAlarmScheduler.schedule(context, userId, event);
		}
	}
}
