package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Builds and sends the in-app broadcast for a message deleted on the server; only its ID is sent.
 */
public class MessageDeletedBroadcast {
    public static final String EXTRA_MSG_ID = "Extras.messageId";

    public static String getIntentAction(@NonNull Context context) {
        return context.getPackageName() + ".messaging.MessageDeleted";
    }

    public static void send(@NonNull Context context, @NonNull String messageId) {
        Intent intent = new Intent()
                .setAction(getIntentAction(context))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_MSG_ID, messageId);
        context.sendOrderedBroadcast(intent, null);
    }
}
