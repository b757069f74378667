/*
 * Builds and sends the app's own "message received" broadcast for one Message. The action is the
 * package name plus ".messaging.MessageReceived", the same string NotificationKeys builds. The
 * org, id, sender, recipient and feature go in as separate extras next to the whole Message
 * parcel, so a receiver can route on those fields without unpacking the message.
 */
package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;

public class NewMessageBroadcast {
    public static final String EXTRA_ORG_ID = "Extras.orgId";
    public static final String EXTRA_MESSAGE = "Extras.message";
    public static final String EXTRA_MSG_ID = "Extras.messageId";
    public static final String EXTRA_MSG_SENDER_ID = "Extras.senderId";
    public static final String EXTRA_MSG_RECIPIENT_ID = "Extras.recipientId";
    public static final String EXTRA_MESSAGE_FEATURE = "Extras.feature";

    public static String getIntentAction(@NonNull Context context) {
        return context.getPackageName() + ".messaging.MessageReceived";
    }

    public static void send(@NonNull Context context, @NonNull Message msg) {
        Intent intent = new Intent()
                .setAction(getIntentAction(context))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_ORG_ID, msg.getOrgId())
                .putExtra(EXTRA_MSG_ID, msg.getId())
                .putExtra(EXTRA_MSG_SENDER_ID, msg.getSenderId())
                .putExtra(EXTRA_MSG_RECIPIENT_ID, msg.getRecipientId())
                .putExtra(EXTRA_MESSAGE_FEATURE, msg.getFeature());
        intent.putExtra(EXTRA_MESSAGE, msg);
        // Sent as an ordered broadcast with no required permission. setPackage keeps delivery
        // inside this app, and receivers run one after another, so each one can set a result code.
        context.sendOrderedBroadcast(intent, null);
    }

}
