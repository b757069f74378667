/*
 * Asks the sendResetCode API to send a password reset code to the given email and returns the
 * parsed ApiResponse. A failure reported by the server is logged and not thrown, so the caller
 * must check isSucceeded.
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
 * 向用户的邮箱发送重置密码用的验证码
 */
public class SendPasswordResetCodeRequest extends TokKnoxApiRequest<ApiResponse>
{
    private static final String API_NAME = "sendResetCode";
    private static final String TAG = "SendPwdResetCodeReq";

    private String email;

    public SendPasswordResetCodeRequest(String email)
    {
        super(ApiResponse.class, false);

        // Only null is rejected at construction; an empty address is still sent.
        if (email == null) {
            throw new IllegalArgumentException("Must supply the email address");
        }

        this.email = email;
    }
    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody body = new FormEncodingBuilder()
            .add("email", this.email)
            .build();

        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        ApiResponse data = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        // On failure the reply is still returned below, with the server's error code and message.
        if (data.isSucceeded() == false) {
            // 有错误
            TokKnoxLog.e(TAG, "Failed to send password reset code to email %s! Error code: %d, error message: %s", this.email, data.errorCode, data.errorMessage);
        }

        return data;
    }

}
