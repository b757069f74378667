/*
 * Removes the listed members from one group with a single deleteGroupUser POST and returns the
 * parsed status when the call succeeds. The constructor rejects a null group ID and a null or
 * empty member list. A failure result is logged with the group ID and thrown as a
 * TokKnoxApiException, which RoboSpice passes to the request listener's onRequestFailure.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.google.gson.Gson;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.List;

public class DeleteGroupMembersRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String TAG = "DelGroupMemberReq";

    private static final String API_NAME = "deleteGroupUser";
    private String groupId;
    private List<String> memberIds;

    public DeleteGroupMembersRequest(String groupId, List<String> memberIds) {
        super(ApiResponse.class);

        if (groupId == null) {
            throw new IllegalArgumentException("Must supply the group ID");
        }

        if (memberIds == null || memberIds.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one member Id");
        }

        this.groupId = groupId;
        // The caller's list is stored by reference, so changing it before the request runs changes
        // what gets sent.
        this.memberIds = memberIds;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("groupId", groupId)
                .add("userIds", new Gson().toJson(memberIds))
                .build();

        builder.url(serverBaseUrl + API_NAME)
               .post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);

        // A parsed response that isn't marked successful throws, so the returned value always
        // describes a successful call.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to delete members from group with ID %s! Error code: %d, error message: %s",
                         groupId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        return result;
    }
}
