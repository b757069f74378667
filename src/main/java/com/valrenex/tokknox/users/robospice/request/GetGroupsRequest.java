/*
 * Lists all groups with one listAllGroup POST that has an empty body, and returns them after
 * clearing the cached avatars of groups whose last-modified time changed. For each group,
 * UserHistory is asked whether its time is newer than the one stored. If it is, the avatar is
 * removed at once, while the ID and time are collected and written back together in one
 * history.update call after the loop. A failure result throws a TokKnoxApiException. A success
 * response without a groups attribute yields an empty GroupsList instead of null.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.robospice.model.GroupsListResponse;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;

import org.joda.time.DateTime;

public class GetGroupsRequest extends TokKnoxApiRequest<GroupsList> {
    private static final String TAG = "GetGroupsReq";
    private static final String API_NAME = "listAllGroup";
    private Context context;

    public GetGroupsRequest(@NonNull Context context) {
        super(GroupsList.class);
        this.context = context.getApplicationContext();
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        builder.url(serverBaseUrl + API_NAME)
                .post(RequestBody.create(null, new byte[0]));
    }

    @Override
    public GroupsList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        GroupsListResponse result = getGson().fromJson(response.body().charStream(), GroupsListResponse.class);
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to query all groups! Error code: %d, error message: %s", result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        GroupsList groups;
        if (result.groups != null) {
            if (result.groups.size() > 0) {
                UserHistory history = UserHistory.getInstance(context);
                // The lists are created only on the first changed group, so when nothing changed
                // there is no allocation and no history write. They stay index-aligned: if g1 and
                // g3 changed, ids is [g1, g3] and time is [t1, t3].
                LinkedList<String> ids = null;
                LinkedList<DateTime> time = null;
                for (Group g : result.groups) {
                    DateTime lastModified = g.getLastModified();
                    String groupId = g.getId();
                    // Groups without a last-modified time are never treated as changed, and their
                    // avatars are kept.
                    if (lastModified != null && history.hasUpdated(groupId, lastModified)) {
                        ThumbnailUtils.removeGroupAvatarCache(context, groupId);
                        TokKnoxLog.i(TAG, "Group with ID %s has new last modified time set to %s. Removed his cached avatar.", groupId, lastModified);
                        if (ids == null) {
                            ids = new LinkedList<>();
                            time = new LinkedList<>();
                        }
                        ids.add(groupId);
                        time.add(lastModified);
                    }
                }
                if (ids != null) {
                    // One batched update after the loop records every changed group, so later
                    // calls with the same times leave those avatars alone.
                    history.update(ids, time);
                }
            }

            groups = result.groups;
        } else {
            TokKnoxLog.w(TAG, "Missing 'groups' attribute in %s response!", API_NAME);
            // A missing list is only logged, and callers get an empty result instead of an error.
            groups = new GroupsList(0);
        }
        return groups;
    }
}
