/*
 * Deletes one group by ID through a single deleteGroup POST whose form carries only groupId. The
 * constructor rejects a null ID. A successful status result is returned as parsed, and a failure
 * result is logged with the ID and thrown as a TokKnoxApiException naming the API.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class DeleteGroupRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String TAG = "DeleteGroupReq";

    private static final String API_NAME = "deleteGroup";
    private String groupId;

    public DeleteGroupRequest(String groupId) {
        super(ApiResponse.class);

        if (groupId == null) {
            throw new IllegalArgumentException("Must supply the group ID");
        }

        this.groupId = groupId;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder().add("groupId", groupId).build();
        builder.url(serverBaseUrl + API_NAME)
               .post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);

        // Throwing here means callers only ever receive a status that reports success.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to delete group with ID %s! Error code: %d, error message: %s", groupId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        return result;
    }

}
