/*
 * Sets the read or unread flag on a set of messages, one request per id, and returns the ids that
 * succeeded. loadDataFromNetwork stores each id in msgId before calling executeRequest, and
 * buildRequest reads msgId to form that call's body. Failures for single ids are logged and
 * collected instead of thrown, so one bad id does not stop the rest.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.gson.GsonFactory;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;
import java.util.Set;

public class UpdateReadStatusRequest extends TokKnoxApiRequest<StringSet> {
  private static final String TAG = "UpdateReadStatusReq";

  private static final String API_NAME = "updateMessageStatus";

  private StringSet ids;
  private boolean read;
  private String msgId;

  public UpdateReadStatusRequest(@NonNull Set<String> ids, boolean read) {
    super(StringSet.class);

    // An empty set is rejected here, so the loop always makes at least one call.
    if (ids.size() == 0) {
      throw new IllegalArgumentException("Must supply the list of message IDs");
    }

    this.ids = new StringSet(ids);
    this.read = read;
  }

  @Override
  public StringSet loadDataFromNetwork() throws Exception {
    LinkedList<String> failed = null;
    for (String id : ids) {
      // buildRequest reads msgId, so it must be set before executeRequest.
      msgId = id;
      Response response = null;
      try {
        response = executeRequest();
        ApiResponse result = GsonFactory.obtain().fromJson(response.body().charStream(), ApiResponse.class);
        if (!result.isSucceeded()) {
          TokKnoxLog.e(TAG, "Failed to mark read status of the message with ID %s to %s! Error code: %d, error message: %s",
              id, read, result.errorCode, result.errorMessage);
          // The list is created lazily and stays null when every call succeeds.
          if (null == failed) {
            failed = new LinkedList<>();
          }
          failed.add(id);
        }
      } catch (Exception err) {
        err.printStackTrace();
        TokKnoxLog.e(TAG, "Failed to mark read status of the message with ID %s to %s!", id, read);
        if (null == failed) {
          failed = new LinkedList<>();
        }
        failed.add(id);
      } finally {
        // response stays null when executeRequest threw, so only a received body is closed.
        if (response != null) {
          response.body().close();
        }
      }
    }

    // Exceptions from the above for loop are swallowed on this request. However, failed calls are
    // removed from the set before returning the result.
    if (null != failed) {
      // For ids {a, b, c} where b fails, {a, c} is returned. If every id fails, the set comes back
      // empty.
      ids.removeAll(failed);
    }

    return ids;
  }

  @Override
  protected void buildRequest(Request.Builder builder) {
    RequestBody formBody = (new FormEncodingBuilder()).
        add("messageId", msgId).
        add("isRead", read ? "true" : "false").
        build();

    builder.url(serverBaseUrl + API_NAME).post(formBody);
  }
}
