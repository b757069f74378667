/*
 * Splits the given attachments into the message text and a list of files, then runs a series of
 * calls through executeRequest. The first is the send call for a group or a user, then one
 * addFileToMessage call per file. The fields currentApi, currentAttachment and messageId hold the
 * state of the step under way: loadDataFromNetwork sets them before each executeRequest, and
 * buildRequest reads them to choose the URL and body. Each reply is parsed as MessageApiResponse,
 * and a reply that is not OK ends the request with a TokKnoxApiException.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.NeverRetryPolicy;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends a message to a group or a user in one or more calls: the message with its text first, then
 * one upload per file attachment, all against the same message ID. Returns the message as the
 * server holds it after the last call.
 */
public class NewMessageRequest extends TokKnoxApiRequest<Message> {
  private static final String TAG = "NewMessageRequest";

  private static final String SEND_TO_GROUP_API_NAME = "sendMessageToGroup";
  private static final String SEND_TO_USER_API_NAME = "sendMessageToUser";
  private static final String ADD_FILE_ATTACHMENT_API_NAME = "addFileToMessage";

  private final String recipientId;
  private final boolean toGroup;
  private final String messageText;
  private final List<Attachment> files;

  /**
   * Step state written by loadDataFromNetwork and read by buildRequest. messageId is set only
   * after the send call succeeds, and currentAttachment only during file uploads.
   */
  private String currentApi;
  private Attachment currentAttachment;
  private String messageId;

  public static NewMessageRequest newMessageToGroup(@NonNull String groupId, @NonNull List<Attachment> attachments) {
    return new NewMessageRequest(groupId, true, attachments);
  }

  public static NewMessageRequest newMessageToUser(@NonNull String userId, @NonNull List<Attachment> attachments) {
    return new NewMessageRequest(userId, false, attachments);
  }

  private NewMessageRequest(String recipientId, boolean toGroup, List<Attachment> attachments) {
    super(Message.class);
    if (recipientId == null) {
      throw new IllegalArgumentException("Must supply the recipient ID");
    }
    // A text part alone is enough. In that case files stays empty and only the send call runs.
    if (attachments == null || attachments.isEmpty()) {
      throw new IllegalArgumentException("Must supply at least one attachment");
    }
    this.recipientId = recipientId;
    this.toGroup = toGroup;

    // The text part goes with the message itself; every other part is uploaded as a file
    String text = null;
    files = new LinkedList<>();
    for (Attachment att : attachments) {
      if (StringUtils.equals("text", att.getType())) {
        // Only the first text attachment is used. Later text attachments are dropped and are not
        // uploaded as files either.
        if (text == null) {
          text = att.getText();
        }
      } else {
        files.add(att);
      }
    }
    // With no text attachment, the send call carries an empty text and the files make up the
    // message.
    this.messageText = (text != null) ? text : "";
  }

  @Override
  protected void buildRequest(Request.Builder builder) {
    RequestBody body;
    // The branch follows currentApi: the upload step builds a multipart form, and the send step
    // builds a plain form.
    if (ADD_FILE_ATTACHMENT_API_NAME.equals(currentApi)) {
      final Attachment.Info attInfo = currentAttachment.getInfo();
      // finalRequest is 1 only for the last file. With three files, indexes 0 and 1 send 0 and
      // index 2 sends 1.
      MultipartBuilder mpBuilder = (new MultipartBuilder()).
          type(MultipartBuilder.FORM).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
              RequestBody.create(null, messageId)).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
              RequestBody.create(null, currentAttachment.getType())).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
              RequestBody.create(null, files.indexOf(currentAttachment) < files.size() - 1 ? "0" : "1")).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
              RequestBody.create(null, attInfo.getFormat()));
      // Width, height and duration are sent only when positive, so a zero value means the field is
      // left out.
      if (attInfo.getWidth() > 0) {
        mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"width\""),
            RequestBody.create(null, String.valueOf(attInfo.getWidth())));
      }
      if (attInfo.getHeight() > 0) {
        mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"height\""),
            RequestBody.create(null, String.valueOf(attInfo.getHeight())));
      }
      if (attInfo.getDurationMs() > 0) {
        mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"duration\""),
            RequestBody.create(null, String.valueOf(attInfo.getDurationMs())));
      }

      MediaType mediaType;
      // A thumbnail is sent with an image media type, so format png gives image/png. Other
      // attachments use their own type as the main part, so a video with format mp4 gives
      // video/mp4.
      if (StringUtils.equalsIgnoreCase("thumbnail", currentAttachment.getType())) {
        mediaType = MediaType.parse("image/" + attInfo.getFormat());
      } else {
        mediaType = MediaType.parse(currentAttachment.getType() + "/" + attInfo.getFormat());
      }
      // Only the file's base name goes in the filename header; the body is read from the full
      // path.
      File file = new File(attInfo.getFileName());
      mpBuilder.addPart(
          Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", file.getName())),
          RequestBody.create(mediaType, file));
      body = mpBuilder.build();
    } else {
      // The send call is marked final only when no file uploads follow it.
      body = (new FormEncodingBuilder()).
          add(toGroup ? "receiverGid" : "receiverUid", recipientId).
          add("messageText", messageText).
          add("finalRequest", files.isEmpty() ? "1" : "0").
          build();
    }

    builder.url(serverBaseUrl + currentApi).post(body);
  }

  @Override
  public Message loadDataFromNetwork() throws Exception {
    currentApi = toGroup ? SEND_TO_GROUP_API_NAME : SEND_TO_USER_API_NAME;
    Response response = executeRequest();
    MessageApiResponse result = getGson().fromJson(response.body().charStream(), MessageApiResponse.class);
    if (!result.isSucceeded()) {
      TokKnoxLog.e(TAG, "Failed to send message to %s! Error code: %d, error message: %s", recipientId, result.errorCode, result.errorMessage);
      throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
    }
    // The ID from the send reply ties every later upload to the same message.
    messageId = result.getId();
    // Once the message exists, a retry of the whole request would send it a second time.
    setRetryPolicy(new NeverRetryPolicy());

    currentApi = ADD_FILE_ATTACHMENT_API_NAME;
    for (Attachment att : files) {
      currentAttachment = att;
      response = executeRequest();
      // result is overwritten on each upload, so the message returned is the reply to the last
      // call, or the send reply when there are no files.
      result = getGson().fromJson(response.body().charStream(), MessageApiResponse.class);
      if (!result.isSucceeded()) {
        // A failed upload stops the loop. The message already exists on the server with the files
        // sent before this one.
        throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
      }

      final Attachment.Info attInfo = att.getInfo();
      // A temporary file is deleted only after its upload succeeds, so a failure leaves this file
      // and the later ones on disk.
      if (attInfo.isCleanupRequired()) {
        final String fn = attInfo.getFileName();
        if (new File(fn).delete()) {
          TokKnoxLog.i(TAG, "Temporary file %s deleted.", fn);
        } else {
          TokKnoxLog.e(TAG, "Failed to remove temporary file %s!", fn);
        }
      }
    }

    return result;
  }
}
