package com.valrenex.tokknox.calendar.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a fired reminder alarm and hands it, data and extras included, to
 * {@link ReminderAlarmService} while holding a wake lock.
 */
public class ReminderAlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setClass(context, ReminderAlarmService.class));
    }
}
