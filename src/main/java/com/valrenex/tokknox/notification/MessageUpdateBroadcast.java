package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;

/**
 * Builds and sends the in-app broadcast for a message that changed on the server (a poll voted on
 * or ended, a read status set); the updated message rides along under EXTRA_MESSAGE.
 */
public class MessageUpdateBroadcast {
    /**
     * The receivers read the updated Message itself under this key.
     */
    public static final String EXTRA_MESSAGE = "Extras.messageId";

    public static String getIntentAction(@NonNull Context context) {
        return context.getPackageName() + ".messaging.MessageUpdated";
    }

    public static void send(@NonNull Context context, @NonNull Message msg) {
        Intent intent = new Intent()
                .setAction(getIntentAction(context))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_MESSAGE, msg);
        context.sendOrderedBroadcast(intent, null);
    }
}
