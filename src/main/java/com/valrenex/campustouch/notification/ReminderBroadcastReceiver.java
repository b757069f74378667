/*
 * Receives reminder broadcasts and hands them to ReminderHandlerService while holding a wake lock.
 * It does this by pointing the same intent at the service. When there is no current session, or
 * the session has no organization id, it logs a warning and drops the broadcast. The service
 * releases the wake lock through completeWakefulIntent.
 */
package com.valrenex.campustouch.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

public class ReminderBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "ReminderBcReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only hand the reminder to the service while an organization is signed in.

        Session current = Session.getCurrent();
        if (current == null || current.getOrgId() == null) {
            TokKnoxLog.w(TAG, "Why do I receive reminder broadcast when there is no signed-in org?");
            return;
        }

        ComponentName comp = new ComponentName(context, ReminderHandlerService.class.getName());
        // setComponent changes and returns the received intent itself, so all of the broadcast's
        // extras reach the service unchanged.
        startWakefulService(context, intent.setComponent(comp));
        // The result code is set only when the broadcast is forwarded.
        setResultCode(Activity.RESULT_OK);
    }
}
