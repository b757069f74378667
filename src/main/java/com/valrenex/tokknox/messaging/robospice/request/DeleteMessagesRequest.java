/*
 * For each message ID, sends one form call carrying that ID and reads the reply as an ApiResponse.
 * The msgId field links the two methods: loadDataFromNetwork sets it, then executeRequest has
 * buildRequest read it to fill the form. A failed reply and an exception during a call are handled
 * the same way: that ID is marked failed and the loop moves on to the next ID.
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

/**
 * Deletes messages one call at a time and returns the IDs whose deletion succeeded.
 */
public class DeleteMessagesRequest extends TokKnoxApiRequest<StringSet> {
  private static final String TAG = "DeleteMessagesReq";

  private static final String API_NAME = "deleteMessage";

  private StringSet ids;
  private String msgId;

  public DeleteMessagesRequest(@NonNull Set<String> ids) {
    super(StringSet.class);

    // An empty set is rejected up front, so an empty result can only mean that every call failed.
    if (ids.size() == 0) {
      throw new IllegalArgumentException("Must supply the list of message IDs");
    }

    this.ids = new StringSet(ids);
  }

  @Override
  public StringSet loadDataFromNetwork() throws Exception {
    // The list is created only on the first failure, so a run where every call succeeds allocates
    // nothing and skips removeAll.
    LinkedList<String> failed = null;
    for (String id : ids) {
      // buildRequest reads msgId, so it must be set before executeRequest. With ids {a, b}, the
      // first call posts messageId=a and the second posts messageId=b.
      msgId = id;
      try {
        Response response = executeRequest();
        ApiResponse result = GsonFactory.obtain().fromJson(response.body().charStream(), ApiResponse.class);
        if (!result.isSucceeded()) {
          TokKnoxLog.e(TAG, "Failed to delete the message with ID %s! Error code: %d, error message: %s",
              id, result.errorCode, result.errorMessage);
          if (null == failed) {
            failed = new LinkedList<>();
          }
          failed.add(id);
        }
      } catch (Exception err) {
        err.printStackTrace();
        TokKnoxLog.e(TAG, "Failed to delete the message with ID %s!", id);
        if (null == failed) {
          failed = new LinkedList<>();
        }
        failed.add(id);
      }
    }

    // Failed calls are left out of the result, so the caller removes only what was deleted.
    if (null != failed) {
      ids.removeAll(failed);
    }

    return ids;
  }

  @Override
  protected void buildRequest(Request.Builder builder) {
    RequestBody formBody = (new FormEncodingBuilder()).
        add("messageId", msgId).
        build();

    builder.url(serverBaseUrl + API_NAME).post(formBody);
  }
}
