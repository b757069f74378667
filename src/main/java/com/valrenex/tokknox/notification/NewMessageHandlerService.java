/*
 * Turns each forwarded message-received intent into one status-bar notification, on the
 * IntentService worker thread. It first picks an icon, body text and target activity class: a
 * generic notice for another org, an alert, a gallery message, or an ordinary message or poll. For
 * the current org it then asks the shared usersSource for the sender and waits on a latch, so the
 * sender's formatted name becomes the title. usersSource is started in onCreate and stopped in
 * onDestroy, around every onHandleIntent call. Each path ends by releasing the receiver's wake
 * lock.
 */
package com.valrenex.tokknox.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.location.MessageProtocol;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;

public class NewMessageHandlerService extends IntentService {
    private static final String TAG = "NewMsgHandlerServ";
    /**
     * Filled lazily on the first handled intent and shared by every later notification through
     * publishNotification.
     */
    private static long[] VIBRATION_PATTERN = null;
    /**
     * Every notification is posted with this one id, so each new message replaces the one still
     * showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 8000;

    /**
     * Created and started in onCreate and stopped in onDestroy; the casts assume it is always a
     * SpiceUsersSource.
     */
    private UsersSource usersSource;

    public NewMessageHandlerService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        usersSource = new SpiceUsersSource(this);
        ((SpiceUsersSource) usersSource).start();
    }

    @Override
    public void onDestroy() {
        ((SpiceUsersSource) usersSource).stop();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Session session = Session.getCurrent();
        if (session != null && session.getOrgId() != null) {
            if (VIBRATION_PATTERN == null) {
                // In Android's vibrate pattern the first value is the delay before starting, then
                // on and off times alternate: wait 100 ms, buzz 200, pause 100, buzz 500.
                VIBRATION_PATTERN = new long[]{100, 200, 100, 500};
            }

            int smallIconResId;
            final String title;
            final String text;
            final String resultIntentClass;

            // Compares the broadcast's org extra with the session's org: extra "o2" against
            // session "o1", or a missing extra against "o1", both land here and show only the
            // generic notice.
            if (!StringUtils.equals(intent.getStringExtra(NewMessageBroadcast.EXTRA_ORG_ID), session.getOrgId())) {
                // Only notify the user that there is some message for him and some other org
                smallIconResId = R.drawable.ic_stat_notify_msg_received;
                title = getString(R.string.appconfig_app_name);
                text = getString(R.string.notification_message_on_another_org);
                resultIntentClass = getString(R.string.appconfig_home_activity_class);
                publishNotification(smallIconResId, title, text, resultIntentClass);
            } else {
                final String recipientId = intent.getStringExtra(NewMessageBroadcast.EXTRA_MSG_RECIPIENT_ID);
                String feature = intent.getStringExtra(NewMessageBroadcast.EXTRA_MESSAGE_FEATURE);
                // Checked before the group test, so an alert addressed to the video or document
                // group still gets the alert icon and target.
                if (StringUtils.equals(feature, "alert")) {
                    smallIconResId = R.drawable.ic_stat_notify_alert_msg_received;
                    text = getString(R.string.notification_alert_message_received_text);
                    resultIntentClass = getString(R.string.appconfig_notification_alert_message_received_result_intent_class);
                } else if (StringUtils.equals(session.getVideoGroupId(), recipientId)
                        || StringUtils.equals(session.getDocumentGroupId(), recipientId)) {
                    smallIconResId = R.drawable.ic_stat_notify_gallery_msg_received;
                    text = getString(R.string.notification_gallery_message_received_text);
                    resultIntentClass = getString(R.string.appconfig_notification_gallery_message_received_result_intent_class);
                } else {
                    resultIntentClass = getString(R.string.appconfig_notification_message_received_result_intent_class);
                    // Only the ordinary-message branch unpacks the parcelled Message; the branches
                    // above use only the string extras.
                    Message msg = intent.getParcelableExtra(NewMessageBroadcast.EXTRA_MESSAGE);
                    String msgText = null;
                    Poll poll = msg.getPoll();
                    if (poll == null) {
                        smallIconResId = R.drawable.ic_stat_notify_msg_received;
                        // Takes the first attachment whose type is "text" (any case) with
                        // non-blank text that is not a location message. For example, [image,
                        // location text, "Hi"] gives "Hi".
                        for (Attachment attachment: msg.getAttachments()) {
                            if (StringUtils.equalsIgnoreCase("text", attachment.getType())) {
                                String attachmentText = attachment.getText();
                                if (!MessageProtocol.isLocationMessage(attachmentText) && StringUtils.isNotBlank(attachmentText)) {
                                    msgText = attachmentText;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Polls use the question as the body, or the untitled-poll string when the
                        // question is blank.
                        smallIconResId = R.drawable.ic_poll_white_24dp;
                        msgText = poll.getQuestion();
                        if (StringUtils.isBlank(msgText)) {
                            msgText = getString(R.string.untitled_poll);
                        }
                    }

                    // Falls back to the stock "message received" text when no usable attachment
                    // text was found.
                    if (StringUtils.isNotBlank(msgText)) {
                        text = msgText;
                    } else {
                        text = getString(R.string.notification_message_received_text);
                    }
                }
                // The listener below is an anonymous class, so it can capture only final locals;
                // these copies carry the chosen values into it.
                final int iconResId = smallIconResId;
                final String contentText = text;
                final String resultClassName = resultIntentClass;

                // Released exactly once by whichever callback fires, found or not found, which
                // lets the worker thread move on.
                final CountDownLatch latch = new CountDownLatch(1);
                final String senderId = intent.getStringExtra(NewMessageBroadcast.EXTRA_MSG_SENDER_ID);
                UsersSource.UsersSourceListener usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
                    @Override
                    public void onUserLoaded(UsersSource usersSource, User user) {
                        publishNotification(iconResId, UserFormatter.formatName(user), contentText, resultClassName);
                        latch.countDown();
                    }

                    @Override
                    public void onUserNotFound(UsersSource usersSource, String userId) {
                        // An unknown sender only produces this log line: no notification is posted
                        // for the message.
                        TokKnoxLog.e(TAG, "Sender (ID: %s) of message with ID %s is not found!", senderId, intent.getStringExtra(NewMessageBroadcast.EXTRA_MSG_ID));
                        latch.countDown();
                    }
                };

                // Load the sender's info and wait for it
                try {
                    // The listener is registered before load so that a callback fired while
                    // loading is not missed.
                    usersSource.addListener(usersSourceListener);
                    usersSource.load(senderId);
                    latch.await();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs after the try block whether the wait finished or threw, so the listener is
                // never left on the shared source.
                usersSource.removeListener(usersSourceListener);
            }
        } else {
            TokKnoxLog.w(TAG, "Why do I receive new message intent when there is no signed-in org?");
        }
        // Runs whether or not an org is signed in, releasing the wake lock taken by the receiver.
        NewMessageBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Posts the notification under NOTIFICATION_ID. When resultIntentClassName is non-null,
     * tapping the notification opens that activity on top of its parent stack; a null name posts
     * it with no tap action.
     */
    private void publishNotification(int smallIconResId, String title, String text, String resultIntentClassName) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(smallIconResId)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_notification_64dp))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setVibrate(VIBRATION_PATTERN);

        // Set notification sound
        Uri datasource = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // getDefaultUri can return null when no default notification sound is set; the
        // notification is then posted silent apart from vibration.
        if (datasource != null) {
            mBuilder.setSound(datasource);
        }

        // Creates an Intent for the Activity
        if (resultIntentClassName == null) {
            // Do nothing
        } else {
            Class resultClassType;
            try {
                // A name that resolves to no class logs and returns here, so nothing is posted at
                // all.
                resultClassType = Class.forName(resultIntentClassName);
            } catch (ClassNotFoundException ex) {
                TokKnoxLog.e(TAG, "Unrecognized class, exception: %s", ex);
                return;
            }
            Intent notifyIntent =
                    new Intent(this, resultClassType);
            // Creates the PendingIntent
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Adds the parent activities declared for the target, so Back from the opened activity
            // walks up through them instead of leaving the app.
            stackBuilder.addParentStack(resultClassType);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(notifyIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // notifications and updates it in place each time.
            PendingIntent notifyPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(notifyPendingIntent);
        }

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
