/*
 * Runs on the IntentService worker thread for each intent the receiver forwards. It reads the
 * event JSON and the reminder period from the intent's extras, then builds a notification whose
 * text comes from getNotificationDescription. Tapping the notification opens
 * ViewEventDetailsActivity, with that activity's parent back stack. Each return path calls
 * completeWakefulIntent so the receiver's wake lock is released.
 */
package com.valrenex.campustouch.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.valrenex.campustouch.R;
import com.valrenex.campustouch.calendar.ViewEventDetailsActivity;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.utils.TimeUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;

/**
 * Posts an event reminder notification for a broadcast handed over by {@link ReminderBroadcastReceiver}.
 */
public class ReminderHandlerService extends IntentService {
    private static final String TAG = "ReminderHandlerService";

    /**
     * Every reminder is posted under this one id, so a new reminder replaces any earlier one still
     * on screen.
     */
    public static final int NOTIFICATION_ID = 8001;
    /**
     * A static array, created on first use and then shared by all later notifications.
     */
    private static long[] VIBRATION_PATTERN;

    public ReminderHandlerService() {
        super("ReminderHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        EventImpl event = null;
        String json = intent.getStringExtra("Extras.EventJson");
        if (json != null) {
            event = new Gson().fromJson(json, EventImpl.class);
        }

        if (event == null) {
            TokKnoxLog.e(TAG, "Missing event in broadcast intent!");
            // Releases the wake lock before the early return; otherwise it would stay held.
            ReminderBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        Period timeBefore = null;
        String timeStr = intent.getStringExtra("Extras.ReminderTime");
        if (timeStr != null) {
            // Period.parse expects an ISO-8601 period such as "PT15M" and throws on malformed text
            // instead of returning null.
            timeBefore = Period.parse(timeStr);
        }

        // Testing timeStr instead of timeBefore gives the same result, because parse either
        // returns a period or throws.
        if (timeStr == null) {
            TokKnoxLog.e(TAG, "Missing reminder time in broadcast intent!");
            ReminderBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }
        if (VIBRATION_PATTERN == null) {
            VIBRATION_PATTERN = new long[]{100, 200, 100, 500};
        }

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);
        notifBuilder.setSmallIcon(R.drawable.ic_stat_notify_event_reminder)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getResources().getString(R.string.appconfig_app_name))
                .setContentText(getNotificationDescription(event, timeBefore))
                .setAutoCancel(true)
                .setVibrate(VIBRATION_PATTERN)
        ;

        // No sound is set when the device has no default notification sound.
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (ringtoneUri != null) {
            notifBuilder.setSound(ringtoneUri);
        }

        Intent resultIntent = new Intent(this, ViewEventDetailsActivity.class)
                .putExtra("FragArgKeys.EventId", event.getId());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the parent activities declared for the details screen, so pressing back leaves the
        // details screen to its parent instead of closing the app.
        stackBuilder.addParentStack(ViewEventDetailsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras, so a tap opens the latest reminder's event.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);
        notifBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notifMgr.notify(NOTIFICATION_ID, notifBuilder.build());

        ReminderBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds the text as the summary, an optional "vs opponent" part, a space, then the time. For
     * example, summary "Chapter Meeting" with no opponent and Period.ZERO gives "Chapter Meeting "
     * followed by the immediate-time string.
     */
    private String getNotificationDescription(EventImpl event, Period timeBefore) {
        StringBuilder sb = new StringBuilder();
        Resources res = getResources();

        String summary = event.getSummary();
        if (StringUtils.isBlank(summary)) {
            // A blank summary falls back to a fixed placeholder string.
            sb.append(res.getString(R.string.reminder_notification_description_no_summary));
        }
        else {
            sb.append(summary);
        }

        // The cast assumes the extra, when present, is a String.
        String opponent = (String) event.getExtra("X-PGN-OPPOSINGTEAM");
        if (StringUtils.isNotBlank(opponent)) {
            sb.append(" ").append(res.getString(R.string.vs)).append(" ").append(opponent);
        }
        sb.append(" ");

        if (Period.ZERO.equals(timeBefore)) {
            sb.append(res.getString(R.string.reminder_notification_description_time_immediate));
        }
        else {
            // The period is turned into localized text, such as "15 minutes", and placed into the
            // format string.
            sb.append(String.format(res.getString(R.string.reminder_notification_description_time_format),
                    TimeUtils.getPeriodFormatter(this).print(timeBefore)));
        }

        return sb.toString();
    }
}
