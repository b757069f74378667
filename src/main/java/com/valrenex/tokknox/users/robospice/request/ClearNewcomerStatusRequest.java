/*
 * Sends the newcomer-clearing call as a form POST of a single userId field to the
 * clearNewcomerStatus endpoint under serverBaseUrl. The constructor rejects a null ID,
 * buildRequest sets the URL and the form body, and loadDataFromNetwork runs the inherited
 * executeRequest and reads the reply with Gson.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Clears the newcomer status of one user of the current organization. Any non-success reply
 * becomes a TokKnoxApiException carrying the server's error code and message.
 */
public class ClearNewcomerStatusRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String TAG = "ClearNewcomerReq";

    /**
     * Appended to serverBaseUrl to form the endpoint URL, and passed to TokKnoxApiException to
     * name the call that failed.
     */
    private static final String API_NAME = "clearNewcomerStatus";
    private String userId;

    public ClearNewcomerStatusRequest(String userId) {
        super(ApiResponse.class);

        // A null ID fails here, when the request is created, rather than later when the form body
        // is built.
        if (userId == null) {
            throw new IllegalArgumentException("Must supply the user ID");
        }

        this.userId = userId;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        builder.url(serverBaseUrl + API_NAME)
               .post(new FormEncodingBuilder().add("userId", userId).build());
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        // The whole reply body is parsed as an ApiResponse, and only its success flag, error code
        // and message are read here.
        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);

        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to clear the newcomer status of user with ID %s! Error code: %d, error message: %s", userId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        return result;
    }
}
