/*
 * Changes the signed-in user's password with a single form POST to updateUserPassword.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class UpdatePasswordRequest extends TokKnoxApiRequest<ApiResponse> {
    private String newPwd;
    private static final String API_NAME = "updateUserPassword";

    private static final String TAG = "UpdatePwdReq";

    /**
     * A null password is rejected here, but an empty string is accepted.
     */
    public UpdatePasswordRequest(String newPwd) {
        super(ApiResponse.class);

        if (newPwd == null) {
            throw new IllegalArgumentException("Must supply the new password");
        }

        this.newPwd = newPwd;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("password", newPwd)
                .build();
        builder.url(serverBaseUrl + API_NAME)
                .post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        // executeRequest comes from the base class. The parsed reply is returned whether or not it
        // reports success, and a failure is only logged.
        Response response = executeRequest();

        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to update password of user %s! Error code: %d, error message: %s",
                    session.getUsername(), result.errorCode, result.errorMessage);
        }

        return result;
    }
}
