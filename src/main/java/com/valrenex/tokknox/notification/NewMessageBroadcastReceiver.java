/*
 * Hands each message-received broadcast to NewMessageHandlerService under a wake lock, but only
 * while the current session has an org. Otherwise it logs a warning and leaves the broadcast's
 * result code untouched.
 */
package com.valrenex.tokknox.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

public class NewMessageBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "NewMsgBcReceiver";

    public NewMessageBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        Session session = Session.getCurrent();
        if (session != null && session.getOrgId() != null) {
            ComponentName comp = new ComponentName(context, NewMessageHandlerService.class.getName());
            // startWakefulService holds a wake lock until the service calls completeWakefulIntent
            // with this same intent. Retargeting the received intent at the service keeps all its
            // extras.
            startWakefulService(context, intent.setComponent(comp));
            setResultCode(Activity.RESULT_OK);
        } else {
            TokKnoxLog.w(TAG, "Why do I receive new message broadcast when there is no signed-in org?");
        }
    }
}
