package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * Ends the signed-in user's server session. The device ID registered at login is sent along, so
 * the server stops pushing notifications to this device.
 */
public class LogOutRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String API_NAME = "logout";
    private static final String TAG = "LogOutReq";

    private DeviceTokenStore deviceTokenStore;

    public LogOutRequest(@NonNull DeviceTokenStore deviceTokenStore) {
        super(ApiResponse.class);
        this.deviceTokenStore = deviceTokenStore;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The token is optional, as at login: without one nothing was registered.
        String deviceId = null;
        try {
            deviceId = deviceTokenStore.getToken();
        } catch (Exception e) {
            TokKnoxLog.w(TAG, "Failed to obtain device token: %s", e);
        }

        RequestBody body;
        if (deviceId != null) {
            body = new FormEncodingBuilder()
                    .add("deviceType", "android")
                    .add("deviceId", deviceId)
                    .build();
        } else {
            // OkHttp does not allow POST without a body.
            body = RequestBody.create(null, new byte[0]);
        }
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        // An API failure is logged and returned, not thrown. The caller checks isSucceeded.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to log out user %s! Error code: %d, error message: %s",
                    session.getUsername(), result.errorCode, result.errorMessage);
        }

        return result;
    }
}
