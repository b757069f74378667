/*
 * Fetches one user from the getUserInfo endpoint. The two factories choose the form field,
 * buildRequest posts that key with returnPicture set to false, and loadDataFromNetwork parses the
 * reply into UserApiResponse, which serves as both the status envelope and the returned User.
 * After a success it checks the reply's last modified time against the UserHistory singleton and
 * records the newer time there.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.joda.time.DateTime;

/**
 * Fetches a single user, by ID or by email, without the picture. It drops the user's cached avatar
 * when the server reports a newer modification time.
 */
public class GetUserRequest extends TokKnoxApiRequest<User> {
    private static final String TAG = "GetUserReq";
    private static final String API_NAME = "getUserInfo";

    private Context context;
    /**
     * Form field that identifies the user: "userId" or "email".
     */
    private String keyName;
    private String keyValue;

    /**
     * Private, so keyName can only be one of the two values the factories pass.
     */
    private GetUserRequest(@NonNull Context context, String keyName, @NonNull String keyValue) {
        super(User.class);
        // Only the application context is kept, so the request holds no reference to a passed-in
        // activity or other short-lived context.
        this.context = context.getApplicationContext();
        this.keyName = keyName;
        this.keyValue = keyValue;
    }

    public static GetUserRequest byUserId(@NonNull Context context, @NonNull String userId) {
        return new GetUserRequest(context, "userId", userId);
    }

    public static GetUserRequest byEmail(@NonNull Context context, @NonNull String email) {
        return new GetUserRequest(context, "email", email);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add(keyName, keyValue)
                .add("returnPicture", "false")
                .build();
        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public User loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        UserApiResponse result = getGson().fromJson(response.body().charStream(), UserApiResponse.class);

        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get info of user with %s %s! Error code: %d, error message: %s", keyName, keyValue, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        DateTime lastModified = result.getLastModified();
        String userId = result.getUserId();
        // A reply with no time or no ID skips the cache check. For a user with no stored time,
        // hasUpdated is true, so the first fetch also clears any cached avatar and stores the
        // time.
        if (lastModified != null && userId != null) {
            UserHistory history = UserHistory.getInstance(context);
            if (history.hasUpdated(userId, lastModified)) {
                ThumbnailUtils.removeUserAvatarCache(context, userId);
                TokKnoxLog.i(TAG, "User with ID %s has new last modified time set to %s. Removed his cached avatar.", userId, lastModified);
                // The time is stored after the cache is cleared. A later reply with the same time,
                // for example 1000 ms stored and 1000 ms received, fails the strict greater-than
                // test and leaves the avatar alone.
                history.update(userId, lastModified);
            }
        }

        return result;
    }

    /**
     * The status fields are declared next to the user fields, so one JSON object fills both.
     */
    static class UserApiResponse extends User {
        public int errorCode;
        public String errorMessage;
        public String result;

        public boolean isSucceeded() {
            // Success only when result is exactly "OK". A reply without a result field leaves it
            // null, which counts as failure.
            return "OK".equals(result);
        }
    }
}
