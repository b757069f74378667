/*
 * Creates a group and returns its full info by sending two POSTs, one after the other, within a
 * single loadDataFromNetwork call. The first call, addGroup, sends the name, type, members and
 * optional description, and the second, getGroupInfo, asks for the new group by the ID the first
 * call returned. currentApi is set before each executeRequest and decides which form buildRequest
 * builds, so it, and newGroupId for the second call, must be set first. If either call returns a
 * failure result, a TokKnoxApiException naming the failing API is thrown.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.model.NeverRetryPolicy;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.gson.GsonFactory;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Locale;
import java.util.Set;

/**
 * This request will create a new group first and then query the new
 * group's full group info before returning the data.
 *
 */
public class AddGroupRequest extends TokKnoxApiRequest<Group> {
    private static final String TAG = "AddGroupReq";
    private static final String CREATE_API_NAME = "addGroup";
    private static final String GET_API_NAME = "getGroupInfo";

    private String name;
    private String description;
    private String type;
    private Set<String> memberIds;

    private String currentApi;
    private String newGroupId;

    public AddGroupRequest(@NonNull String name, @NonNull String type, @NonNull Set<String> memberIds) {
        this(name, null, type, memberIds);
    }

    public AddGroupRequest(@NonNull String name, String description, @NonNull String type, @NonNull Set<String> memberIds) {
        super(Group.class);
        // An empty member set is rejected here. A null description is allowed and is simply left
        // out of the form.
        if (memberIds.isEmpty()) {
            throw new IllegalArgumentException("Must supply at least one member ID");
        }
        this.name = name;
        this.description = description;
        this.type = type;
        this.memberIds = new StringSet(memberIds);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        // The members go into one form field as Gson JSON text, and the profile picture is always
        // sent as Group.UNDEFINED_PROFILE_PICTURE.
        if (CREATE_API_NAME.equals(currentApi)) {
            formBuilder.add("displayName", name)
                       .add("type", type)
                       .add("userIds", getGson().toJson(memberIds))
                       .add("profilePicture", Group.UNDEFINED_PROFILE_PICTURE);
            if (description != null) {
                formBuilder.add("description", description);
            }
        } else {
            // Any currentApi value other than the create call builds the info query for
            // newGroupId, without picture data.
            formBuilder.add("groupId", newGroupId)
                       .add("returnPicture", "false");
        }

        builder.url(serverBaseUrl + currentApi)
               .post(formBuilder.build());
    }

    @Override
    public Group loadDataFromNetwork() throws Exception {
        currentApi = CREATE_API_NAME;
        Response response = executeRequest();
        AddGroupResponse addResult = getGson().fromJson(response.body().charStream(), AddGroupResponse.class);

        if (!addResult.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to add new group (name: %s, type: %s)! Error code: %d, error message: %s",
                         name, type, addResult.errorCode, addResult.errorMessage);
            throw new TokKnoxApiException(currentApi, addResult.errorCode, addResult.errorMessage);
        }

        newGroupId = addResult.groupId;
        // Once the group exists, retries are turned off. A retry would rerun this method from the
        // top, send addGroup again and create a second group.
        setRetryPolicy(new NeverRetryPolicy());

        currentApi = GET_API_NAME;
        response = executeRequest();
        GetGroupApiResponse getResult = GsonFactory.obtain().fromJson(response.body().charStream(), GetGroupApiResponse.class);

        if (!getResult.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, getResult.errorCode, getResult.errorMessage);
        }

        return getResult;
    }

    /**
     * On success, groupId carries the ID of the newly created group, which the second call needs.
     */
    private static class AddGroupResponse extends ApiResponse {
        public String groupId;
    }

    /**
     * A Group extended with the API status fields, so a single parse gives both the group and the
     * call's outcome. Success means result is exactly "OK".
     */
    private static class GetGroupApiResponse extends Group {
        public int errorCode;
        public String errorMessage;
        public String result;

        public boolean isSucceeded() {
            return "OK".equals(result);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "result=%s, errorCode=%d, errorMessage=%s", result, errorCode, errorMessage);
        }
    }

}
