/*
 * Holds string constants named as notification intent-extra keys, short content keys and
 * change-event type names, plus two builders for message-received intents. Both builders use the
 * same action string that NewMessageBroadcast sends, so an intent made here matches a receiver
 * filtered on that action. The second builder also attaches a per-message data URI.
 */
package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class NotificationKeys {
    public static final String INTENT_KEY_NOTIFICATION_INFO = "Notification.Info";
    public static final String INTENT_KEY_NOTIFICATION_ICON_RES_ID = "Notification.IconResId";
    public static final String INTENT_KEY_NOTIFICATION_TITLE = "Notification.Title";
    public static final String INTENT_KEY_NOTIFICATION_TEXT = "Notification.Text";
    public static final String INTENT_KEY_NOTIFICATION_RESULT_INTENT_CLASS = "Notification.ResultIntentClass";

    public static final String CONTENT_KEY_USER_ID = "uid";
    public static final String CONTENT_KEY_GROUP_ID = "gid";
    public static final String CONTENT_KEY_EVENT_ID = "eid";
    public static final String CONTENT_KEY_MESSAGE_ID = "mid";
    public static final String CONTENT_KEY_ALERT_ID = "mid";

    public static final String TYPE_USER_UPDATED = "user-updated";
    public static final String TYPE_GROUP_ADDED = "group-added";
    public static final String TYPE_GROUP_UPDATED = "group-updated";
    public static final String TYPE_GROUP_DELETED = "group-deleted";
    public static final String TYPE_EVENT_ADDED = "event-added";
    public static final String TYPE_EVENT_UPDATED = "event-updated";
    public static final String TYPE_EVENT_DELETED = "event-deleted";
    public static final String TYPE_MESSAGE_RECEIVED = "message-received";
    public static final String TYPE_MESSAGE_UPDATED = "message-updated";
    public static final String TYPE_MESSAGE_DELETED = "message-deleted";
    public static final String TYPE_ALERT_RECEIVED = "alert-received";


    /**
     * Gives the same package-prefixed string as NewMessageBroadcast.getIntentAction; the two must
     * stay equal for intents from either class to be treated alike.
     */
    public static String getMessageReceivedIntentAction(Context context) {
        return context.getPackageName() + ".messaging.MessageReceived";
    }

    public static Intent createMessageReceivedIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(NotificationKeys.getMessageReceivedIntentAction(context));
        return intent;
    }

    public static Intent createMessageReceivedIntent(Context context, String msgId, String senderId, String rcptId) {
        Intent intent = new Intent();
        intent.setAction(NotificationKeys.getMessageReceivedIntentAction(context));
        intent.setData(Uri.parse(String.format("tokknox://%s/notifications/messages/%s", context.getPackageName(), msgId)));
        return intent;
    }
}
