/*
 * Fetches the user list from the queryOrgUsers API and clears cached avatars for users whose data
 * has changed. The request is an empty POST. The reply is parsed with Gson into UsersListResponse,
 * and a server error becomes a TokKnoxApiException. A user counts as changed when UserHistory
 * reports a newer last-modified time than the one it holds. For each changed user the cached
 * avatar is removed at once, while the ID and time are collected and written to UserHistory in one
 * batch after the loop. A reply with no users field gives an empty list, not an error.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.model.UsersListResponse;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;

import org.joda.time.DateTime;

public class GetOrgUsersRequest extends TokKnoxApiRequest<UsersList>
{
    private static final String API_NAME = "queryOrgUsers";
    private static final String TAG = "GetOrgUsersReq";

    private Context context;

    public GetOrgUsersRequest(@NonNull Context context)
    {
        super(UsersList.class);
        this.context = context.getApplicationContext();
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The API takes no parameters, so the POST has an empty body with no media type.
        RequestBody body = RequestBody.create(null, new byte[0]);
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public UsersList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        UsersListResponse data = getGson().fromJson(response.body().charStream(), UsersListResponse.class);
        if (data.isSucceeded() == false) {
            // 有错误
            TokKnoxLog.e(TAG, "Failed to query org users! Error code: %d, error message: %s", data.errorCode, data.errorMessage);
            throw new TokKnoxApiException(API_NAME, data.errorCode, data.errorMessage);
        }

        UsersList users = null;
        if (data.users != null) {
            // 没有错误，记录用户资料在本地的历史副本。
            // 查找头像是否有修改。
            if (data.users.size() > 0) {
                // 用于收集有更新头像的用户的ID和最后修改时间
                LinkedList<String> updatedUserIds = null;
                LinkedList<DateTime> updatedTimes  = null;

                UserHistory history = UserHistory.getInstance(context);
                for (User u: data.users) {
                    // 检查用户头像最后修改时间
                    DateTime lastModified = u.getLastModified();
                    String userId = u.getUserId();
                    // Users with no last-modified time are skipped, so they never clear an avatar
                    // or add an entry to the history.
                    if (lastModified != null && history.hasUpdated(userId, lastModified)) {
                        // 头像有新的修改。

                        // 删除本地缓存的头像，如果有的话。
                        ThumbnailUtils.removeUserAvatarCache(context, userId);

                        TokKnoxLog.i(TAG, "User with ID %s has new last modified time set to %s. Removed his cached avatar.", userId, lastModified);

                        // 记录更新的数据
                        if (updatedUserIds == null) {
                            // Both lists are created only when the first changed user turns up, so
                            // nothing is allocated when nothing changed. They are always filled
                            // together, so the same index pairs a user ID with its time.
                            updatedUserIds = new LinkedList<>();
                            updatedTimes   = new LinkedList<>();
                        }

                        updatedUserIds.add(userId);
                        updatedTimes.add(lastModified);
                    }
                }

                // 更新头像的本地历史记录
                if (updatedUserIds != null) {
                    // All changed users are written to the history in one call after the loop, not
                    // once per user.
                    history.update(updatedUserIds, updatedTimes);
                }
            }
            users = data.users;
        } else {
            // 本不应该发生
            TokKnoxLog.w(TAG, "Missing 'users' attribute in query org users response!");
            // Callers always get a non-null list when no exception is thrown, even if the field is
            // missing.
            users = new UsersList(0); // 空的list
        }

        // 返回给调用者
        return users;
    }
}
