/*
 * Saves the signed-in user's profile edits. The first call, updateUserInfo, sends the name,
 * contact fields and an optional new avatar. If that call succeeds and the user has extras, a
 * second call, updateUserOrgInfo, sends those extras together with the session's current role.
 * HTTP errors throw IOException, but API-level failures are only logged and the failed reply is
 * returned. A failure in the first call skips the second. Both requests get the session cookie and
 * user agent through decorateRequest.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.ImageUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateMyInfoRequest extends TokKnoxApiRequest<ApiResponse> {
    /**
     * Source of every value sent. Its user ID also keys the avatar cache entry that is cleared
     * after an upload.
     */
    private User newInfo;
    private Context context;
    private Uri newAvatarUri;

    private static final String UPDATE_USER_INFO_API_NAME = "updateUserInfo";
    private static final String UPDATE_USER_ORG_INFO_API_NAME = "updateUserOrgInfo";

    private static final String TAG = "UpdateMyInfoReq";

    /**
     * newAvatar may be null, meaning no avatar change. content and file URIs need a context to be
     * read, so they are rejected without one.
     */
    public UpdateMyInfoRequest(Context context, @NonNull User newInfo, Uri newAvatar) {
        super(ApiResponse.class);

        if (newAvatar != null) {
            String scheme = newAvatar.getScheme();
            if ((StringUtils.equalsIgnoreCase(scheme, "content") || StringUtils.equalsIgnoreCase(scheme, "file"))
                && (context == null)) {
                throw new IllegalArgumentException("Must supply the context instance to resolve the newAvatar URI");
            }
        }

        this.newInfo = newInfo;
        this.newAvatarUri = newAvatar;
        this.context = (context != null) ? context.getApplicationContext() : null;
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        // Call updateUserInfo to update basic user info
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("firstName", newInfo.getFirstName())
                .add("lastName", newInfo.getLastName());
        // Optional fields are sent only when not blank. A null, empty or whitespace-only value
        // such as " " leaves that form field out entirely.
        String s = newInfo.getDisplayName();
        if (StringUtils.isNotBlank(s)) {
            formBuilder.add("displayName", s);
        }
        s = newInfo.getMobilePhoneNumber();
        if (StringUtils.isNotBlank(s)) {
            formBuilder.add("phoneNumber", s);
        }
        s = newInfo.getHomePhoneNumber();
        if (StringUtils.isNotBlank(s)) {
            formBuilder.add("homePhoneNumber", s);
        }
        s = newInfo.getWorkPhoneNumber();
        if (StringUtils.isNotBlank(s)) {
            formBuilder.add("workPhoneNumber", s);
        }
        s = newInfo.getAddress();
        if (StringUtils.isNotBlank(s)) {
            formBuilder.add("address", s);
        }
        // Set only when image data was actually added to the form. The avatar cache is cleared
        // only after a real upload, not when encoding returned null.
        boolean newAvatarUploaded = false;
        if (newAvatarUri != null) {
            String base64Avatar = ImageUtils.getBase64Avatar(context, newAvatarUri);
            if (base64Avatar != null) {
                formBuilder.add("profilePicture", base64Avatar);
                newAvatarUploaded = true;
            }
        }

        OkHttpClient httpClient = getOkHttpClient();
        Request request = decorateRequest(new Request.Builder()
                .url(serverBaseUrl + UPDATE_USER_INFO_API_NAME)
                .post(formBuilder.build())).build();
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                    request.method(), response, request.urlString()));
        }

        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        response.body().close();
        // A failed first call is logged and its reply returned, and the extras call is skipped.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to update information of user with ID %s! Error code: %d, error message: %s",
                    session.getUserId(), result.errorCode, result.errorMessage);
        } else {
            if (newAvatarUploaded) {
                // current avatar changed, remove old avatar file from cache
                ThumbnailUtils.removeUserAvatarCache(context, newInfo.getUserId());
            }

            // A null extras map skips the second call. An empty map is still sent, as the JSON {}.
            Map<String, Object> allExtras = newInfo.getAllExtras();
            if (allExtras != null) {
                // call updateUserOrgInfo to update customized extras
                formBuilder = new FormEncodingBuilder()
                        .add("extras", getGson().toJson(allExtras));
                // role is always sent: the session's role when it is not blank, otherwise an empty
                // string.
                String currentRole = session.getRole();
                if (StringUtils.isNotBlank(currentRole)) {
                    formBuilder.add("role", currentRole);
                } else {
                    formBuilder.add("role", "");
                }
                request = decorateRequest(new Request.Builder()
                        .url(serverBaseUrl + UPDATE_USER_ORG_INFO_API_NAME)
                        .post(formBuilder.build())).build();
                response = httpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                            request.method(), response, request.urlString()));
                }

                result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
                response.body().close();
                if (!result.isSucceeded()) {
                    TokKnoxLog.e(TAG, "Failed to update organization specific information of user with ID %s! Error code: %d, error message: %s",
                            session.getUserId(), result.errorCode, result.errorMessage);
                }
            }
        }

        // The reply of updateUserOrgInfo when that call ran, otherwise the reply of
        // updateUserInfo.
        return result;
    }

    /**
     * Adds the session's cookie string, or only logs a warning when it is null. Sets User-Agent
     * when the inherited userAgent is not blank.
     */
    private Request.Builder decorateRequest(Request.Builder builder) {
        String cookiesStr = session.getAuthenticationParameters();
        if (cookiesStr != null) {
            builder.addHeader("Cookie", cookiesStr);
        } else {
            TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!",
                    session.getUsername());
        }

        if (StringUtils.isNotBlank(userAgent)) {
            builder.header("User-Agent", userAgent);
        }

        return builder;
    }
}
