/*
 * Handles a fired reminder alarm on a worker thread. It checks the URI shape and that the alarm's
 * user is the current session's user, then sends the in-app reminder broadcast with the event JSON
 * and period and removes the fired entry from storage. completeWakefulIntent is called on every
 * return path.
 */
package com.valrenex.tokknox.calendar.notification;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReminderAlarmService extends IntentService {
	private static final String TAG = "ReminderAlarmService";
	
	public ReminderAlarmService() {
		super("ReminderAlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri data = intent.getData();
		if (!ReminderAlarm.validateIntentData(data)) {
			TokKnoxLog.e(TAG, "Invalid broadcast data. Broadcast ignored.");
			ReminderAlarmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		// An alarm ignored here for lack of a session or for another user is not cleared, so it
		// stays stored for restore.
		Session session = Session.getCurrent();
		if (session == null) {
			TokKnoxLog.w(TAG, "No current session. Reminder ignored.");
			ReminderAlarmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		List<String> segments = data.getPathSegments();
		String userId = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_USER_ID);
		if (!StringUtils.equals(session.getUserId(), userId)) {
			TokKnoxLog.w(TAG, "Ignored reminder which is not intended for this session.");
			ReminderAlarmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
        // The broadcast goes out before clear; if send throws on a missing event JSON extra, clear
        // is not reached.
        ReminderBroadcast.send(this, intent.getStringExtra(ReminderAlarm.EXTRA_EVENT_JSON), segments.get(ReminderAlarm.URI_SEGMENT_INDEX_TIME));
		ReminderAlarmScheduler.clear(this, intent);
		ReminderAlarmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
