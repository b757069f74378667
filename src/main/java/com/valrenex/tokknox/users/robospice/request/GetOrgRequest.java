/*
 * Fetches one organization by ID from the queryOrgs API and keeps the local icon cache in step
 * with it. buildRequest supplies a form-encoded POST body, and loadDataFromNetwork runs the
 * request and parses the JSON reply with Gson into OrganizationListApiResponse. The result is the
 * first organization in the reply. If the reply's last-modified time is newer than the one
 * recorded in OrgHistory, the cached icon is deleted first and the new time is recorded after. A
 * server error, a missing orgs field or an empty list each ends in a TokKnoxApiException.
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
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.HttpURLConnection;

import org.joda.time.DateTime;

/**
 * 用公司ID查询公司详细信息
 */
public class GetOrgRequest extends TokKnoxApiRequest<Organization>
{
    private static final String API_NAME = "queryOrgs";
    private static final String TAG = "GetOrgRequest";

    private Context context;

    private String id;

    public GetOrgRequest(@NonNull Context context, @NonNull String id)
    {
        super(Organization.class);

        this.id = id;
        // Only the application context is kept, so a request that outlives its caller does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
    }
    @Override
    protected void buildRequest(Request.Builder builder) {
        // The API takes a JSON array of IDs as a single form field; for id abc the value sent is
        // ["abc"].
        RequestBody body = new FormEncodingBuilder()
                .add("orgIds", String.format("[\"%s\"]", id))
                .build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public Organization loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        // 解析响应
        OrganizationListApiResponse data = getGson().fromJson(response.body().charStream(), OrganizationListApiResponse.class);
        if (data.isSucceeded() == false) {
            // 有错误
            TokKnoxLog.e(TAG, "Failed to get info of organization with ID %s! Error code: %d, error message: %s", id, data.errorCode, data.errorMessage);
            // The failure is rethrown with the server's own error code and message, so callers can
            // tell API errors apart.
            throw new TokKnoxApiException(API_NAME, data.errorCode, data.errorMessage);
        }

        OrganizationList orgs = data.orgs;
        if (orgs == null) {
            // 没有orgs字段
            String errMsg = "Missing \"orgs\" field in API response!";
            TokKnoxLog.e(TAG, errMsg);
            // A reply without the field is reported with HTTP 500 as its code, because the server
            // broke the reply format.
            throw new TokKnoxApiException(API_NAME, HttpURLConnection.HTTP_INTERNAL_ERROR, errMsg);
        }

        if (orgs.size() == 0) {
            // orgs字段指向一个空的list
            TokKnoxLog.e(TAG, "Organization with ID %s not found.", id);
            // An empty list is reported with HTTP 404 as its code and a null message.
            throw new TokKnoxApiException(API_NAME, HttpURLConnection.HTTP_NOT_FOUND, null);
        }

        // Only the first entry is used; any further entries in the list are ignored.
        Organization o = orgs.get(0);

        // 检查公司的最后修改时间，看看图标是否要更新
        DateTime lastModified = o.getLastModified();
        OrgHistory history = OrgHistory.getInstance(context);
        // The cached icon is removed before the new time is recorded, so the icon is fetched again
        // on its next use.
        if (history.hasUpdated(id, lastModified)) {
            // 最后修改时间比已经记录的新，标识公司资料已经有修改，
            // 需要更新图标。
            // 删除本地缓存中的旧图标。
            ThumbnailUtils.removeOrgIconCache(context, id);

            TokKnoxLog.i(TAG, "Organization with ID %s has new last modified time set to %s. Removed its cached icon.", id, lastModified);

            // 记录最后修改时间
            history.update(id, lastModified);
        }

        // 返回给调用者
        return o;
    }

}
