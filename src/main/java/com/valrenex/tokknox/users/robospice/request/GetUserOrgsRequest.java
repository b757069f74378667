/*
 * Fetches the organizations of the current user from the queryUserOrgs API and clears cached icons
 * for organizations whose data has changed. The request is an empty POST. The reply is parsed with
 * Gson into OrganizationListApiResponse, and a server error becomes a TokKnoxApiException. An
 * organization counts as changed when OrgHistory reports a newer last-modified time than the one
 * it holds. Its cached icon is removed at once, and its ID and time are collected and written to
 * OrgHistory in one batch after the loop. A reply with no orgs field gives an empty list, not an
 * error.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.robospice.model.OrganizationListApiResponse;
import com.valrenex.tokknox.users.utils.OrgHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;

import org.joda.time.DateTime;

/**
 * 查询用户所属的组织。
 */
public class GetUserOrgsRequest extends TokKnoxApiRequest<OrganizationList>
{
    private static final String API_NAME = "queryUserOrgs";
    private static final String TAG = "GetUserOrgsReq";

    private Context context;

    public GetUserOrgsRequest(@NonNull Context context)
    {
        super(OrganizationList.class);
        this.context = context.getApplicationContext();
    }
    @Override
    protected void buildRequest(Request.Builder builder) {
        // The API takes no parameters, so the POST has an empty body with no media type.
        RequestBody body = RequestBody.create(null, new byte[0]);
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public OrganizationList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        OrganizationListApiResponse data = getGson().fromJson(response.body().charStream(), OrganizationListApiResponse.class);
        if (data.isSucceeded() == false) {
            // 有错误
            TokKnoxLog.e(TAG, "Failed to get user's organizations! Error code: %d, error message: %s", data.errorCode, data.errorMessage);
            throw new TokKnoxApiException(API_NAME, data.errorCode, data.errorMessage);
        }

        OrganizationList orgs = null;
        if (data.orgs != null) {
            // 没有错误，更新公司信息的本地历史记录。
            // 如果公司图标是后来修改过的，将删除本地缓存的图标。
            if (data.orgs.size() > 0) {
                // 用于收集有更新图标的公司的ID和最后修改时间
                LinkedList<String>   updatedOrgIds = null;
                LinkedList<DateTime> updatedTimes  = null;

                OrgHistory history = OrgHistory.getInstance(context);
                for (Organization o: data.orgs) {
                    DateTime lastModified = o.getLastModified();
                    String orgId = o.getId();
                    // The last-modified time goes to hasUpdated as it is, with no null check,
                    // unlike the user list request.
                    if (history.hasUpdated(orgId, lastModified)) {
                        // 图标需要更新

                        // 删除图标的本地缓存
                        ThumbnailUtils.removeOrgIconCache(context, orgId);

                        TokKnoxLog.i(TAG, "Organization with ID %s has new last modified time set to %s. Removed its cached logo.", orgId, lastModified);

                        // 记录更新的数据
                        if (updatedOrgIds == null) {
                            // Both lists are created only on the first change and always grow
                            // together, so the same index pairs an organization ID with its time.
                            updatedOrgIds = new LinkedList<>();
                            updatedTimes  = new LinkedList<>();
                        }

                        updatedOrgIds.add(orgId);
                        updatedTimes.add(lastModified);
                    }
                }

                // 更新图标的本地历史记录
                if (updatedOrgIds != null) {
                    // One batch update after the loop records every changed organization at once.
                    history.update(updatedOrgIds, updatedTimes);
                }
            }

            orgs = data.orgs;
        } else {
            // 本不应该发生
            TokKnoxLog.w(TAG, "orgs field is missing from the response!");
            // Callers get a non-null list when no exception is thrown, even if the field is
            // missing.
            orgs = new OrganizationList(0); // 空的list
        }

        // 返回给调用者
        return orgs;
    }
}
