package com.valrenex.tokknox.google.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.request.GetMessageRequest;
import com.valrenex.tokknox.notification.MessageDeletedBroadcast;
import com.valrenex.tokknox.notification.MessageUpdateBroadcast;
import com.valrenex.tokknox.notification.NewMessageBroadcast;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link android.app.IntentService} that handles GCM messages received by the
 * {@link com.valrenex.tokknox.google.notification.GcmBroadcastReceiver}.
 */

public class BroadcastService extends IntentService {

    private static final String TAG = "PushService";

    /**
     * GCM spice manager instance used to serialization of GCM message content related
     * message requests.
     */
    private final SpiceManager msgSpiceMgr = new SpiceManager(MsgInfoSpiceService.class);

    public BroadcastService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Start message info spice manager service
        msgSpiceMgr.start(this);
    }

    @Override
    public void onDestroy() {
        // Stop message info spice manager service
        msgSpiceMgr.shouldStop();
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// The intent's extras are read without a null check, so an intent with no extras would
		// fail here.
		Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // Check if message intent is ok to be processed
        if (!extras.isEmpty()) {

            // Get message type based on GMS intent
            String msgType = gcm.getMessageType(intent);

            if (null != msgType) {

                // Every path through this switch falls through to completeWakefulIntent below, so
                // the wake lock is always released once handling ends.
                switch (msgType) {

                    case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:

                        // Private message received?
                        if (extras.containsKey("message-received")) {

                            final String msgId = getMessageId(extras.getString("message-received"));

                            if (StringUtils.isBlank(msgId)) {
                                TokKnoxLog.e(TAG, "Missing message ID in message received notification content!");
                                break;
                            }

                            // Received messages are dropped when nobody is logged in; updates and
                            // deletions do not make this check.
                            if (null == Session.getCurrent()) {

                                // User is logged out so ignore the message
                                TokKnoxLog.w(TAG, "Session is null when receiving message received notification. Skipped handling.");
                                break;
                            }

                            // Create countdown latch
                            final CountDownLatch latch = new CountDownLatch(1);

                            // Fetch new message info using spice service and refer to
                            // the latch state to ensure request is either successfully
                            // processed or otherwise completed.
                            msgSpiceMgr.execute(new GetMessageRequest(msgId), new RequestListener<Message>() {
                                @Override
                                public void onRequestFailure(SpiceException e) {
                                    if (null != e) {
                                        e.printStackTrace();
                                    }
                                    TokKnoxLog.e(TAG, "Failed to retrieve new message with ID %s", msgId);
                                    // Both callbacks count down, so await returns on success or
                                    // failure; a request that never calls back would block this
                                    // thread.
                                    latch.countDown();
                                }
                                @Override
                                public void onRequestSuccess(Message message) {
                                    // Broadcast the message info
                                    NewMessageBroadcast.send(BroadcastService.this, message);
                                    latch.countDown();
                                }
                            });

                            try {
                                // Make GCM intent wait for Message Info spice service request to be completed
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                        // Private message updated?
                        if (extras.containsKey("message-updated")) {

                            // Same fetch-and-wait pattern as above, but it sends an update
                            // broadcast instead of a new-message one.
                            final String msgId = getMessageId(extras.getString("message-updated"));

                            if (StringUtils.isNotBlank(msgId)) {

                                // Create countdown latch
                                final CountDownLatch latch = new CountDownLatch(1);

                                // Fetch new message info using spice service and refer to
                                // the latch state to ensure request is either successfully
                                // processed or otherwise completed.
                                msgSpiceMgr.execute(new GetMessageRequest(msgId), new RequestListener<Message>() {
                                    @Override
                                    public void onRequestFailure(SpiceException e) {
                                        if (null != e) {
                                            e.printStackTrace();
                                        }
                                        TokKnoxLog.e(TAG, "Failed to retrieve new message with ID %s", msgId);
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onRequestSuccess(Message message) {
                                        // Broadcast the message info
                                        MessageUpdateBroadcast.send(BroadcastService.this, message);
                                        latch.countDown();
                                    }
                                });

                                try {
                                    // Make GCM intent wait for Message Info spice service request
                                    // to be completed
                                    latch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                TokKnoxLog.e(TAG, "Missing message ID in message updated notification content!");
                            }
                            break;
                        }

                        // Private message deleted?
                        if (extras.containsKey("message-deleted")) {

                            final String msgId = getMessageId(extras.getString("message-deleted"));

                            // Deletion needs no fetch; only the ID is broadcast, so no latch is
                            // used.
                            if (StringUtils.isNotBlank(msgId)) {

                                // Broadcast the ID of the deleted message
                                MessageDeletedBroadcast.send(this, msgId);

                            } else {
                                TokKnoxLog.e(TAG, "Missing message ID in message deleted notification content!");
                            }
                            break;
                        }

                        // A message with none of the known keys is silently ignored.
                        break;

                    case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:

                        // This type means the server dropped pending messages; it is only logged.
                        TokKnoxLog.i(TAG, "Too many GCM messages accumulated on GCM server!");

                        break;

                    default:

                        TokKnoxLog.w(TAG, "Ignored GCM message type: %s", msgType);

                        break;
                }

            } else {

                TokKnoxLog.e(TAG, "Received intent is not a GCM intent!");
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

    /**
     * Parses Message ID from JSON string provided in GCM message content.
     *
     * @param  content GCM message JSON content
     * @return Message ID or null if deserialization fails
     */
    private String getMessageId(String content) {

        String messageId = null;

        try {
            // Returns null when "mid" is absent; a null content string reaches the JSONObject
            // constructor and is only caught if it throws JSONException.
            messageId = new JSONObject(content).optString("mid", null);

        } catch (JSONException e) {
            TokKnoxLog.e(TAG, "Failed to deserialize JSON message notification content: %s", content);
        }

        return messageId;
    }
}
