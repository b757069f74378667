/*
 * Fetches one group's info through getGroupInfo, without picture data, and returns it. Before
 * returning, it clears the group's cached avatar if its last-modified time has changed. The JSON
 * is parsed into GroupApiResponse, a Group that also carries the API status fields, so the same
 * object is checked and then returned. UserHistory keeps the last-modified time seen for each
 * group ID. When hasUpdated reports a newer time, the cached avatar is removed and the new time is
 * stored, so a later load with the same time leaves the avatar alone.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Locale;

import org.joda.time.DateTime;

public class GetGroupRequest extends TokKnoxApiRequest<Group> {
    private static final String TAG = "GetGroupReq";
    private static final String API_NAME = "getGroupInfo";
    private String groupId;
    private Context context;

    public GetGroupRequest(Context context, String groupId) {
        super(Group.class);

        if (context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }
        if (groupId == null) {
            throw new IllegalArgumentException("Must supply the ID of the group");
        }

        // The application context is kept because the request runs in the background and only
        // needs it for UserHistory and the avatar cache.
        this.context = context.getApplicationContext();
        this.groupId = groupId;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("groupId", groupId)
                .add("returnPicture", "false")
                .build();

        builder.url(serverBaseUrl + API_NAME)
               .post(formBody);
    }

    @Override
    public Group loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        GroupApiResponse result = getGson().fromJson(response.body().charStream(), GroupApiResponse.class);

        // A failure result is thrown as a TokKnoxApiException carrying the server's code and
        // message, which RoboSpice passes to the listener.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get info of group with ID %s! Error code: %d, error message: %s", groupId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        DateTime lastModified = result.getLastModified();
        // A group whose response has no last-modified time skips the avatar check entirely.
        if (lastModified != null) {
            UserHistory history = UserHistory.getInstance(context);
            if (history.hasUpdated(groupId, lastModified)) {
                ThumbnailUtils.removeGroupAvatarCache(context, groupId);
                TokKnoxLog.i(TAG, "Group with ID %s has new last modified time set to %s. Removed his cached avatar.", groupId, lastModified);
                // Storing the new time means the next load reporting that same time won't remove
                // the avatar again.
                history.update(groupId, lastModified);
            }
        }

        return result;
    }

    public class GroupApiResponse extends Group {
        public int errorCode;
        public String errorMessage;
        public String result;

        /**
         * Any result other than exactly "OK", including a missing one, counts as a failure.
         */
        public boolean isSucceeded() {
            return "OK".equals(result);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "result=%s, errorCode=%d, errorMessage=%s", result, errorCode, errorMessage);
        }
    }

}
