/*
 * Posts a new alert and then its files as a chain of calls on one request object.
 * loadDataFromNetwork first calls sendMessageToGroup and keeps the new message ID, then calls
 * addFileToMessage once per attachment in list order. buildRequest is shared by all these calls:
 * it picks the form by currentApi and reads currentAttachment and alertMessageId, so these fields
 * must be set before each executeRequest. A failing reply stops the chain with an API error, and
 * the uploads after it are not attempted.
 */
package com.valrenex.tokknox.alerts.robospice.request;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.request.MessageApiResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.List;

/**
 * Sends an alert to the alert group as a message with feature "alert": the subject (and the
 * related event, if any) in its info and the text as its message, then uploads each file
 * attachment (the recorded audio, a photo or video with its preview) against the new message's ID.
 */
public class NewAlertRequest extends TokKnoxApiRequest<Message> {
    private static final String TAG = "NewAlertRequest";

    private static final String SEND_TO_GROUP_API_NAME = "sendMessageToGroup";
    private static final String ADD_FILE_ATTACHMENT_API_NAME = "addFileToMessage";

    /**
     * Call state read by buildRequest: which API the next request targets, which attachment it
     * uploads, and the message ID the uploads attach to.
     */
    private String currentApi;
    private Attachment currentAttachment;
    private String alertMessageId;

    private String groupId;
    private String subject;
    private String message;
    private String relatedEventId;
    private List<Attachment> attachments;

    public NewAlertRequest(@NonNull String groupId, @NonNull String subject, String message,
                           String relatedEventId, List<Attachment> attachments) {
        super(Message.class);
        this.groupId = groupId;
        this.subject = subject;
        this.message = message;
        this.relatedEventId = relatedEventId;
        this.attachments = attachments;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody body;
        if (SEND_TO_GROUP_API_NAME.equals(currentApi)) {
            JsonObject info = new JsonObject();
            info.addProperty("feature", Message.FEATURE_ALERT);
            info.addProperty("subject", subject);
            if (relatedEventId != null) {
                info.addProperty("eventId", relatedEventId);
            }
            // finalRequest is "1" only when no uploads will follow; a null or empty list counts as
            // none.
            final boolean hasAttachments = null != attachments && !attachments.isEmpty();
            // A null message is sent as an empty messageText. The info JSON always holds feature
            // and subject, and holds eventId only when one is given.
            body = new FormEncodingBuilder()
                    .add("receiverGid", groupId)
                    .add("messageText", message != null ? message : "")
                    .add("info", info.toString())
                    .add("finalRequest", hasAttachments ? "0" : "1")
                    .build();
        } else {
            final Attachment.Info attInfo = currentAttachment.getInfo();
            // The stored file name is a full path: the file body is read from it, while only its
            // last element goes out as the part's filename.
            final String filePath = attInfo.getFileName();
            final String fileName = new File(filePath).getName();
            // The last upload carries finalRequest "1": with three attachments, indexes 0 and 1
            // send "0" and index 2 sends "1". The content type joins type and format, so audio and
            // m4a give audio/m4a.
            body = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
                            RequestBody.create(null, alertMessageId))
                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
                            RequestBody.create(null, currentAttachment.getType()))
                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
                            RequestBody.create(null, attachments.indexOf(currentAttachment) < attachments.size() - 1 ? "0" : "1"))
                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
                            RequestBody.create(null, attInfo.getFormat()))
                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"duration\""),
                            RequestBody.create(null, String.valueOf(attInfo.getDurationMs())))
                    .addPart(Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", fileName)),
                            RequestBody.create(MediaType.parse(currentAttachment.getType() + "/" + attInfo.getFormat()), new File(filePath)))
                    .build();
        }
        builder.url(serverBaseUrl + currentApi).post(body);
    }

    /**
     * Returns the reply of the last call made.
     */
    @Override
    public Message loadDataFromNetwork() throws Exception {
        // Set before executeRequest so that buildRequest builds the group message form.
        currentApi = SEND_TO_GROUP_API_NAME;
        Response response = executeRequest();
        MessageApiResponse result = getGson().fromJson(response.body().charStream(), MessageApiResponse.class);
        if (!result.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
        }
        // Kept for every upload that follows, each of which names this ID as messageId.
        alertMessageId = result.getId();

        if (null != attachments) {
            currentApi = ADD_FILE_ATTACHMENT_API_NAME;
            for (Attachment att : attachments) {
                // Set before each call so that buildRequest uploads this attachment.
                currentAttachment = att;
                response = executeRequest();
                result = getGson().fromJson(response.body().charStream(), MessageApiResponse.class);
                if (!result.isSucceeded()) {
                    throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
                }
                TokKnoxLog.i(TAG, "Attachment %s added to alert %s.", att.getType(), alertMessageId);
            }
        }
        // With no attachments this is the send reply; otherwise it is the reply of the last
        // upload.
        return result;
    }
}
