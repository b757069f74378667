/*
 * Builds and checks the intents behind reminder alarms. create wraps a broadcast to
 * ReminderAlarmBroadcastReceiver in a PendingIntent whose data URI names the user, calendar, event
 * and reminder period. validateIntentData lets the receiving side reject a URI not in that shape
 * before the segments are read by the indices below.
 */
package com.valrenex.tokknox.calendar.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReminderAlarm {
    // The extra data item in EventJson format of the ongoing event.
    public static final String EXTRA_EVENT_JSON = "Extras.eventJson";
	
	public static final int URI_SEGMENT_INDEX_USER_ID = 0;
	public static final int URI_SEGMENT_INDEX_CALENDAR_ID = 1;
	public static final int URI_SEGMENT_INDEX_EVENT_ID = 2;
	public static final int URI_SEGMENT_INDEX_TIME = 3;
	
	private static final int REQUEST_CODE = 8001;
	
	public static boolean validateIntentData(Uri data) {
		if (data == null) {
			return false;
		}
		if (!StringUtils.equals("tokknox", data.getScheme())) {
			return false;
		}
		if (!StringUtils.equals("reminder", data.getHost())) {
			return false;
		}
		List<String> segments = data.getPathSegments();
		// Exactly four segments, matching the four placeholders in create, so reading index 3
		// stays in range.
		if (segments == null || 4 != segments.size()) {
			return false;
		}
		for (String part : segments) {
			if (StringUtils.isBlank(part)) {
				return false;
			}
		}
		return true;
	}

	// Gets an instance of PendingIntent wrapping a ReminderAlarm broadcaster created by right
	// parameters.
	static PendingIntent create(Context context, String userId, String calendarId, String eventId, String timeBefore, String eventJson) {
		String action = context.getPackageName() + ".calendar.ReminderAlarm";
		// The URI, not the extra, keeps alarms apart: PendingIntent matching ignores extras, so
		// under the one request code each user, calendar, event and period gets its own alarm.
		Uri intentData = Uri.parse(String.format("tokknox://reminder/%s/%s/%s/%s", userId, calendarId, eventId, timeBefore));
		Intent intent = new Intent()
			.setAction(action)
			.setClass(context, ReminderAlarmBroadcastReceiver.class)
			.setData(intentData);
		if (eventJson != null) {
			intent.putExtra(EXTRA_EVENT_JSON, eventJson);
		}
		// An existing matching PendingIntent takes this intent's event extra.
		return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
