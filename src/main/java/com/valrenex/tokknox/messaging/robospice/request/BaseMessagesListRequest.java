/*
 * Base for the message list requests: a subclass supplies the API name and a form body, and this
 * class posts the form to the server base URL followed by the API name. The response body is
 * parsed as a MessagesListResponse. On success it is converted into a MessagesList; otherwise the
 * server's error code and message are logged and thrown as a TokKnoxApiException.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * Posts a form to one of the message list APIs and returns the list it answers with.
 */
abstract class BaseMessagesListRequest extends TokKnoxApiRequest<MessagesList> {
    private static final String TAG = "MessagesListReq";

    private final String apiName;

    protected BaseMessagesListRequest(String apiName) {
        super(MessagesList.class);
        this.apiName = apiName;
    }

    /**
     * The call's form body.
     */
    protected abstract RequestBody createBody();

    @Override
    protected void buildRequest(Request.Builder builder) {
        // createBody is called each time the request is built, so the form reflects the subclass's
        // state at that moment.
        builder.url(serverBaseUrl + apiName).post(createBody());
    }

    @Override
    public MessagesList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        // Gson reads from the body's character stream, so the response is not first copied into a
        // String.
        MessagesListResponse result = getGson().fromJson(response.body().charStream(), MessagesListResponse.class);
        // The error is logged before it is thrown, so it is recorded even if the caller ignores
        // the exception.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get messages from %s! Error code: %d, error message: %s",
                    apiName, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(apiName, result.errorCode, result.errorMessage);
        }
        return result.toMessagesList();
    }
}
