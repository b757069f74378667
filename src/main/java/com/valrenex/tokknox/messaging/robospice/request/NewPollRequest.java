/*
 * Sends a poll to a group as a message, then uploads each option attachment to that message, and
 * returns the server's reply to the last call made. loadDataFromNetwork drives the sequence.
 * Before each executeRequest it sets currentApi, and where needed pollMessageId and
 * currentAttachment. buildRequest reads those fields to choose the endpoint and body, so they must
 * be set before each request is built. The reply to the first call supplies the message id that
 * every later upload refers to.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.model.PollOption;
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

import org.apache.commons.lang3.StringUtils;

public class NewPollRequest extends TokKnoxApiRequest<Message> {
  private static final String TAG = "NewPollRequest";

  private static final String SEND_TO_GROUP_API_NAME = "sendMessageToGroup";
  private static final String ADD_FILE_ATTACHMENT_API_NAME = "addFileToMessage";

  private Gson gson;

  /**
   * Per-call state written by loadDataFromNetwork and read by buildRequest. currentAttachment and
   * pollMessageId are meaningful only during the upload phase.
   */
  private String currentApi;
  private Attachment currentAttachment;
  private String pollMessageId;

  private String groupId;
  private Poll poll;
  private List<Attachment> attachments;
  private String compatibilityMessageText;

  public NewPollRequest(@NonNull String groupId,
                        @NonNull Poll poll, List<Attachment> optionAttachments,
                        @NonNull String compatibilityMessageText) {
    super(Message.class);
    this.groupId = groupId;
    this.poll = poll;
    this.attachments = optionAttachments;
    this.compatibilityMessageText = compatibilityMessageText;
  }

  @Override
  protected void buildRequest(Request.Builder builder) {
    // Gson is created only here, with the PollOption adapter registered. loadDataFromNetwork
    // parses replies with this same instance, so it relies on a request having been built first.
    if (null == gson) {
      gson = (new GsonBuilder()).registerTypeAdapter(PollOption.class, new PollOption.TypeAdapter()).create();
    }

    RequestBody body;
    switch (currentApi) {
      case SEND_TO_GROUP_API_NAME:
        Message.Info msgInfo = new Message.Info();
        // A null or empty list means the poll is sent on its own, in a single call.
        final boolean hasOptionAttachments = null != attachments && !attachments.isEmpty();
        // When attachments follow, each non-negative option index is incremented in place on the
        // caller's Poll. For example, thumbnail index 0 becomes 1 and image index 2 becomes 3.
        // Negative indexes are left unchanged.
        if (hasOptionAttachments) {
          for (PollOption op : poll.getOptions()) {
            int index = op.getThumbnailAttachmentIndex();
            if (index >= 0) {
              op.setThumbnailAttachmentIndex(index+1);
            }
            index = op.getImageAttachmentIndex();
            if (index >= 0) {
              op.setImageAttachmentIndex(index+1);
            }
          }
        }
        msgInfo.setPoll(poll);

        body = (new FormEncodingBuilder()).
            add("receiverGid", groupId).
            add("messageText", compatibilityMessageText).
            add("info", gson.toJson(msgInfo)).
            add("finalRequest", hasOptionAttachments ? "0" : "1").
            build();
        break;
      case ADD_FILE_ATTACHMENT_API_NAME:
        MultipartBuilder mpBuilder = (new MultipartBuilder()).
            type(MultipartBuilder.FORM).
            addPart(Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
                RequestBody.create(null, pollMessageId)).
            addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
                RequestBody.create(null, currentAttachment.getType())).
            addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
                RequestBody.create(null, attachments.indexOf(currentAttachment) < attachments.size() - 1 ? "0" : "1"));

        final Attachment.Info attInfo = currentAttachment.getInfo();
        mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
            RequestBody.create(null, attInfo.getFormat()));

        if (attInfo.getWidth() > 0) {
          mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"width\""),
              RequestBody.create(null, String.valueOf(attInfo.getWidth())));
        }
        if (attInfo.getHeight() > 0) {
          mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"height\""),
              RequestBody.create(null, String.valueOf(attInfo.getHeight())));
        }

        MediaType mediaType;
        // A "thumbnail" is always sent as an image, e.g. format "jpeg" gives image/jpeg. Other
        // types combine type and format, e.g. "video" and "mp4" give video/mp4.
        if (StringUtils.equalsIgnoreCase("thumbnail", currentAttachment.getType())) {
          mediaType = MediaType.parse("image/" + attInfo.getFormat());
        } else {
          mediaType = MediaType.parse(currentAttachment.getType() + "/" + attInfo.getFormat());
        }

        String filePath = attInfo.getFileName();
        int pos = filePath.lastIndexOf('/');
        // Keeps the text after the last slash, so "/a/b/c.jpg" becomes "c.jpg". With no slash, or
        // a trailing slash, the whole path is used.
        final String fileName = -1 == pos || pos >= filePath.length() - 1 ? filePath : filePath.substring(pos + 1);
        mpBuilder.addPart(
            Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", fileName)),
            RequestBody.create(mediaType, new File(filePath)));

        body = mpBuilder.build();

        break;
      default:
        throw new UnsupportedOperationException("Unknown current API: " + currentApi);
    }

    // The endpoint URL is the base URL plus the current API name.
    builder.url(serverBaseUrl + currentApi).post(body);
  }

  @Override
  public Message loadDataFromNetwork() throws Exception {
    currentApi = SEND_TO_GROUP_API_NAME;
    Response response = executeRequest();

    MessageApiResponse result = gson.fromJson(response.body().charStream(), MessageApiResponse.class);
    response.body().close();
    if (!result.isSucceeded()) {
      throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
    }
    // Every following upload attaches to the message with this id.
    pollMessageId = result.getId();

    // A null list skips uploads. An empty list loops zero times and returns the first reply.
    if (null != attachments) {
      currentApi = ADD_FILE_ATTACHMENT_API_NAME;
      for (Attachment att : attachments) {
        currentAttachment = att;

        response = executeRequest();

        result = gson.fromJson(response.body().charStream(), MessageApiResponse.class);
        response.body().close();
        // A failed upload throws at once, so the remaining attachments are never sent and this
        // attachment's file is not removed.
        if (!result.isSucceeded()) {
          throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
        }

        final Attachment.Info attInfo = currentAttachment.getInfo();
        // A temporary file is deleted only after its own upload succeeded. A failed delete is only
        // logged.
        if (null != attInfo && attInfo.isCleanupRequired()) {
          final String fn = attInfo.getFileName();
          if (new File(fn).delete()) {
            TokKnoxLog.i(TAG, "Temporary file %s deleted.", fn);
          } else {
            TokKnoxLog.e(TAG, "Failed to remove temporary file %s!", fn);
          }
        }
      }
    }

    // This is the last upload's reply when any upload ran, otherwise the reply from sending the
    // poll.
    return result;
  }
}
