/*
 * Keeps one AlarmManager alarm per user and reminder period of an event, and mirrors them in a
 * private SharedPreferences file keyed "<calendarId>-<eventId>" with a Gson-serialized
 * ReminderData as each value. schedule first runs cancel to drop the user's alarms, then adds the
 * user under each current reminder period and sets its alarms. clear removes one fired entry, and
 * restore sets again every alarm still stored. Every method but getKey is static synchronized on
 * the class, so their read-modify-write cycles on the preferences do not interleave.
 */
package com.valrenex.tokknox.calendar.notification;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.Reminder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class ReminderAlarmScheduler {
	/**
	 * Persisted value for one event; schedules keys are ISO-8601 period strings such as PT15M from
	 * Period.toString, parsed back with new Period(time) in restore.
	 */
	private static class ReminderData {
		// The JSON format of the event in this reminder.
		public String eventJson;
		
		// The start time in Long format of the event in this reminder.
		public long eventStartTime;
		
		// The alarm schedules organized in a map of reminder times and corresponding user IDs, whom
		// need to be reminded.
		public Map<String, List<String>> schedules;
	}
	
	private static final String PREF_NAME = "ReminderAlarms.pref";

	// Re-schedule all persisted reminder alarms if any found.
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static synchronized void restore(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		Map<String, ?> reminders = preferences.getAll();
		if (reminders == null || reminders.size() <= 0) {
			return;
		}
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Gson gson = new Gson();
		for (String key : reminders.keySet()) {
			// Values are read as the JSON strings written by schedule and cancel; an entry that
			// fails to parse is logged, skipped and left in place.
			String reminderDataInJson = (String) reminders.get(key);
			ReminderData reminder = null;
			if (reminderDataInJson != null) {
				try {
					reminder = gson.fromJson(reminderDataInJson, ReminderData.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (reminder == null ||
                reminder.schedules == null ||
                reminder.schedules.size() <= 0) {
				continue;
			}
			// Splits at the first hyphen only, so the key "cal1-evt-9" gives calendar ID "cal1"
			// and event ID "evt-9".
			String[] eventPrimaryKey = key.split("-", 2);
			for (String time : reminder.schedules.keySet()) {
				List<String> userIds = reminder.schedules.get(time);
				if (userIds == null || userIds.size() <= 0) {
					continue;
				}
				// The alarm fires one period before the start: a start of 10:00 with PT15M gives
				// 09:45. The stored eventStartTime is used, not the time inside eventJson.
				DateTime schedule = new DateTime(reminder.eventStartTime).withPeriodAdded(new Period(time), -1);
				for (String userId: userIds) {
					// From KitKat on, AlarmManager.set may defer and batch alarms, so setExact is
					// used to fire at the computed time; older releases use set.
					if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
						alarmMgr.setExact(AlarmManager.RTC_WAKEUP, schedule.getMillis(), ReminderAlarm.create(context, userId, eventPrimaryKey[0], eventPrimaryKey[1], time, reminder.eventJson));
					} else {
						alarmMgr.set(AlarmManager.RTC_WAKEUP, schedule.getMillis(), ReminderAlarm.create(context, userId, eventPrimaryKey[0], eventPrimaryKey[1], time, reminder.eventJson));
					}
				}
			}
		}
	}

	// Schedule reminder services offered by Android AlarmManager and persist them in shared
	// preferences so that if the app process gets killed, we still have the possibility to restore the
	// alarms.
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static synchronized void schedule(Context context, String userId, EventImpl event) {
		// Removing this user from every period first means reminders taken off the event lose
		// their alarms, and the loop below re-adds the user only to the current periods.
		cancel(context, userId, event);
		List<Reminder> reminders = event.getReminders();
		// With no reminders the user keeps no alarms for this event, and nothing more is stored
		// here.
		if (reminders == null || reminders.size() == 0) {
			return;
		}

		// Save the event in JSON format.
		Gson gson = new Gson();
		ReminderData reminder = new ReminderData();
		// The event snapshot is refreshed on each call and, once committed, serves every user's
		// alarms of this event after a restore.
		reminder.eventJson = gson.toJson(event);
		reminder.eventStartTime = event.getStartTime().getTimeInMillis();
		// Starts from the stored map, which cancel has already cleared of this user, so the
		// entries of other users of this event are kept on commit.
		String stored = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
			.getString(getKey(event.getCalendarId(), event.getId()), null);
		ReminderData storedReminder = (stored != null) ? gson.fromJson(stored, ReminderData.class) : null;
		reminder.schedules = (storedReminder != null && storedReminder.schedules != null)
				? storedReminder.schedules : new HashMap<String, List<String>>();

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (Reminder item : reminders) {
			Period timeBefore = item.getTime();
			DateTime schedule = new DateTime(reminder.eventStartTime).withPeriodAdded(timeBefore, -1);
			String timeBeforeInString = timeBefore.toString();

			// Save the alarm data.
			boolean addAlarm = false;
			List<String> userIds = reminder.schedules.get(timeBeforeInString);
			if (userIds == null) {
                // this is the first alarm for current time schedule.
                userIds = new LinkedList<String>();
				userIds.add(userId);
				reminder.schedules.put(timeBeforeInString, userIds);
				addAlarm = true;
			} else if (!userIds.contains(userId)) {
				userIds.add(userId);
				addAlarm = true;
			}

            if (!addAlarm) {
                continue;
            }

            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, schedule.getMillis(), ReminderAlarm.create(context, userId, event.getCalendarId(), event.getId(), timeBeforeInString, reminder.eventJson));
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, schedule.getMillis(), ReminderAlarm.create(context, userId, event.getCalendarId(), event.getId(), timeBeforeInString, reminder.eventJson));
            }
		}

		// commit writes synchronously, so the stored state is on disk before this synchronized
		// method returns.
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
			.edit()
			.putString(
                getKey(event.getCalendarId(), event.getId()),
				gson.toJson(reminder))
			.commit();
	}

	// Cancel the scheduled reminder services of specified event of given user if any.
	public static synchronized void cancel(Context context, String userId, EventImpl event) {
		if (context == null)
			throw new IllegalArgumentException("Must supply the context instance");
		if (userId == null)
			throw new IllegalArgumentException("Must supply the ID of the current user");
		if (event == null)
			throw new IllegalArgumentException("Must supply the eventinstance");

		String eventId = event.getId();
		String calendarId = event.getCalendarId();
		String key = getKey(calendarId, eventId);
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String reminderInJson = preferences.getString(key, null);
		if (reminderInJson == null) {
			return;
		}

		boolean changed = false;
		Gson gson = new Gson();
		ReminderData reminder;
		try {
			reminder = gson.fromJson(reminderInJson, ReminderData.class);
		} catch (Exception e) {
			e.printStackTrace();
			preferences.edit().remove(key).commit();  // Delete the possible corrupted data.
			return;
		}

		if (reminder.schedules != null && reminder.schedules.size() > 0) {
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			for (String timeBefore : reminder.schedules.keySet()) {
			    List<String> userIds = reminder.schedules.get(timeBefore);
                // The PendingIntent is rebuilt with the same URI and no extra; it still matches
                // the one set earlier because extras take no part in matching.
                if (userIds != null && userIds.remove(userId)) {
                    alarmMgr.cancel(ReminderAlarm.create(context, userId, calendarId, eventId, timeBefore, null));
                    changed = true;
                }
			}
		}
		// Rewrites the stored entry only when the user was found under some period.
		if (changed) {
			preferences.edit().putString(key, gson.toJson(reminder)).commit();
		}
	}

	/**
	 * Runs after a reminder fires: it removes that user from that period, both taken from the
	 * intent's URI, so restore does not set the alarm again. The segments are read without checks,
	 * so the intent data must already have passed ReminderAlarm.validateIntentData.
	 */
	static synchronized void clear(Context context, Intent intent) {
		if (context == null)
			throw new IllegalArgumentException("Must supply the context instance");
		if (intent == null)
			throw new IllegalArgumentException("Must supply the intent");

		List<String> segments = intent.getData().getPathSegments();
		String userId = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_USER_ID);
		String calendarId = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_CALENDAR_ID);
		String eventId = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_EVENT_ID);
		String time = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_TIME);
		String key = getKey(calendarId, eventId);
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String reminderInJson = preferences.getString(key, null);
		if (reminderInJson == null) {
			return;
		}
		boolean changed = false;
		Gson gson = new Gson();
		ReminderData reminder;
		try {
			reminder = gson.fromJson(reminderInJson, ReminderData.class);
		} catch (Exception e) {
			e.printStackTrace();
			preferences.edit().remove(key).commit();  // Delete the possible corrupted data.
			return;
		}
		if (reminder.schedules != null) {
			List<String> userIds = reminder.schedules.get(time);
            if (userIds != null && userIds.remove(userId)) {
                changed = true;
                // A period with no users left is dropped, and the whole key once no periods
                // remain, so a fully fired event leaves nothing in the file.
                if (userIds.size() == 0) {
                    reminder.schedules.remove(time);
                }
            }
		}
		if (changed) {
			if (reminder.schedules.size() == 0) {
				preferences.edit().remove(key).commit();
			} else {
            	preferences.edit().putString(key, gson.toJson(reminder)).commit();
			}
		}
	}

	// Gets the key of an reminder data item in format of <calendar id>-<event id>.
	private static String getKey(String calendarId, String eventId) {
		// Same key in schedule, cancel, clear and restore; restore splits it back at the first
		// hyphen.
		return String.format("%s-%s", calendarId, eventId);
	}
}
