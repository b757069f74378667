/*
 * Restores the scheduled reminder alarms through ReminderAlarmScheduler whenever any broadcast
 * reaches this receiver, whatever the intent carries.
 */
package com.valrenex.campustouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrenex.tokknox.calendar.notification.ReminderAlarmScheduler;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderAlarmScheduler.restore(context);
    }
}
