/*
 * Sends the email, the new password and the reset code to the resetUserPassword API and returns
 * the parsed ApiResponse. A failure reported by the server is only logged and not thrown, so the
 * caller must check isSucceeded on the result.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * 将用户的密码设置为指定的新密码。
 */
public class ResetPasswordRequest extends TokKnoxApiRequest<ApiResponse>
{
    private static final String API_NAME = "resetUserPassword";
    private static final String TAG = "ResetPwdReq";

    private String code;
    private String email;
    private String password;

    public ResetPasswordRequest(String email, String password, String code)
    {
        super(ApiResponse.class, false);

        // A null argument fails here at construction, before the request runs. Empty strings are
        // not rejected.
        if (email == null) {
            throw new IllegalArgumentException("Must supply the email");
        }

        if (password == null) {
            throw new IllegalArgumentException("Must supply the new password");
        }

        if (code == null) {
            throw new IllegalArgumentException("Must supply the reset code");
        }

        this.email = email;
        this.password = password;
        this.code  = code;
    }
    @Override
    protected void buildRequest(Request.Builder builder) {
        // All three values go into one form-encoded POST body.
        RequestBody body = new FormEncodingBuilder()
                .add("email",    email)
                .add("password", password)
                .add("code",     code)
                .build();

        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        ApiResponse data = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        // The reply is returned even on failure, so the caller can read errorCode and
        // errorMessage.
        if (data.isSucceeded() == false) {
            // 有错误
            TokKnoxLog.e(TAG, "Failed to reset password of email %s! Error code: %d, error message: %s", this.email, data.errorCode, data.errorMessage);
        }

        return data;
    }

}
