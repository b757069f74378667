/*
 * Updates a group's name, description and avatar, then optionally adds and removes members,
 * through up to three form POSTs in that order: updateGroupInfo, addGroupUser, deleteGroupUser.
 * The constructor validates its inputs and keeps only the application context, which avatar
 * encoding and avatar cache removal use. Each request carries the session cookie and user agent
 * via decorateRequest. A non-2xx status throws IOException and an API-level failure throws
 * TokKnoxApiException. Earlier steps are not undone, so a failure while adding members leaves the
 * name and description update in place.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.utils.ImageUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UpdateGroupRequest extends TokKnoxApiRequest<ApiResponse> {
    private String groupId;
    private String name;
    private String desc;
    /**
     * Member IDs to add and to remove. A null or empty set skips the matching call.
     */
    private Set<String> toAdd;
    private Set<String> toDelete;
    /**
     * Avatar change: null leaves the avatar alone, Uri.EMPTY removes it, and any other URI is read
     * and uploaded.
     */
    private Uri avatarUri;
    private Context context;
    private static final String UPDATE_GROUP_API_NAME = "updateGroupInfo";
    private static final String ADD_GROUP_MEMBERS_API_NAME = "addGroupUser";
    private static final String REMOVE_GROUP_MEMBERS_API_NAME = "deleteGroupUser";

    private static final String TAG = "UpdateGroupReq";

    public UpdateGroupRequest(Context context, String groupId, String name, String desc, Uri avatarUri, Set<String> toAdd, Set<String> toDelete) {
        super(ApiResponse.class);

        // name and desc are required because updateGroupInfo always sends both fields, even when
        // only the avatar or the membership changes.
        if (groupId == null) {
            throw new IllegalArgumentException("Must supply the group ID");
        } else if (name == null) {
            throw new IllegalArgumentException("Must supply the new name");
        } else if (desc == null) {
            throw new IllegalArgumentException("Must supply the new description");
        } else if (avatarUri != null) {
            String scheme = avatarUri.getScheme();
            if ((StringUtils.equalsIgnoreCase(scheme, "content") || StringUtils.equalsIgnoreCase(scheme, "file"))
                    && (context == null)) {
                throw new IllegalArgumentException("Must supply the context instance to resolve the newAvatar URI");
            }
        }

        this.groupId = groupId;
        this.name = name;
        this.desc = desc;
        this.avatarUri = avatarUri;
        this.toAdd = toAdd;
        this.toDelete = toDelete;
        // Keeps the application context rather than the caller's own context, or null when none
        // was given.
        this.context = (context != null) ? context.getApplicationContext() : null;
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        // Call updateGroupInfo to update name, desc and/or avatar first
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("groupId", groupId)
                .add("displayName", name)
                .add("description", desc);
        if (avatarUri != null) {
            // Uri.EMPTY means removal, so Group.UNDEFINED_PROFILE_PICTURE is sent instead of image
            // data.
            if (!Uri.EMPTY.equals(avatarUri)) {
                // set new avatar
                String base64Avatar = ImageUtils.getBase64Avatar(context, avatarUri);
                // If encoding returns null, profilePicture is left out and the call still updates
                // name and description.
                if (base64Avatar != null) {
                    formBuilder.add("profilePicture", base64Avatar);
                }
            } else {
                // remove current avatar
                formBuilder.add("profilePicture", Group.UNDEFINED_PROFILE_PICTURE);
            }
        }

        OkHttpClient httpClient = getOkHttpClient();
        Gson gson = getGson();
        Request request = decorateRequest(new Request.Builder()
                        .url(serverBaseUrl + UPDATE_GROUP_API_NAME)
                        .post(formBuilder.build())).build();
        Response response = getOkHttpClient().newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                    request.method(), response, request.urlString()));
        }

        ApiResponse result = gson.fromJson(response.body().charStream(), ApiResponse.class);
        response.body().close();
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to update info of group with ID %s! Error code: %d, error message: %s",
                    groupId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(UPDATE_GROUP_API_NAME, result.errorCode, result.errorMessage);
        } else {
            // The cached avatar is cleared whenever avatarUri was non-null. This includes the
            // removal case and the case where encoding returned null and no picture was sent.
            if (avatarUri != null) {
                // current avatar changed, remove old avatar file from cache
                ThumbnailUtils.removeGroupAvatarCache(context, groupId);
            }
        }

        // The set goes out as a JSON array built by Gson in the set's iteration order. For
        // example, members u1 and u2 become ["u1","u2"].
        if ((toAdd != null) && (toAdd.size() > 0)) {
            // Call addGroupUser to add new group members
            formBuilder = new FormEncodingBuilder()
                    .add("groupId", groupId)
                    .add("userIds", gson.toJson(toAdd));
            request = decorateRequest(new Request.Builder()
                            .url(serverBaseUrl + ADD_GROUP_MEMBERS_API_NAME)
                            .post(formBuilder.build())).build();
            response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                        request.method(), response, request.urlString()));
            }
            result = gson.fromJson(response.body().charStream(), ApiResponse.class);
            if (!result.isSucceeded()) {
                TokKnoxLog.e(TAG, "Failed to add new members to group with ID %s! Error code: %d, error message: %s",
                        groupId, result.errorCode, result.errorMessage);
                throw new TokKnoxApiException(ADD_GROUP_MEMBERS_API_NAME, result.errorCode, result.errorMessage);
            }
        }

        // Runs after the add call, so an ID present in both sets is first added and then removed.
        if ((toDelete != null) && (toDelete.size() > 0)) {
            // Call deleteGroupUser to remove obsolete group members
            formBuilder = new FormEncodingBuilder()
                    .add("groupId", groupId)
                    .add("userIds", gson.toJson(toDelete));
            request = decorateRequest(new Request.Builder()
                    .url(serverBaseUrl + REMOVE_GROUP_MEMBERS_API_NAME)
                    .post(formBuilder.build())).build();
            response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                        request.method(), response, request.urlString()));
            }
            result = gson.fromJson(response.body().charStream(), ApiResponse.class);
            if (!result.isSucceeded()) {
                TokKnoxLog.e(TAG, "Failed to remove old members from group with ID %s! Error code: %d, error message: %s",
                        groupId, result.errorCode, result.errorMessage);
                throw new TokKnoxApiException(REMOVE_GROUP_MEMBERS_API_NAME, result.errorCode, result.errorMessage);
            }
        }

        // Holds the reply of the last call made: deleteGroupUser if it ran, else addGroupUser,
        // else updateGroupInfo.
        return result;
    }

    /**
     * Adds a Cookie header from the session's authentication parameters, or only logs a warning
     * when they are null. Sets a User-Agent that replaces any earlier one, unless userAgent is
     * blank.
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
