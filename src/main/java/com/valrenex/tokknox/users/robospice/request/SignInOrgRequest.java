/*
 * Signs the current user in to one organization through three form POSTs run in a fixed order:
 * signInToOrg, then queryOrgs for that organization's details, then getUserInfo for the user's
 * role. Each request gets the session cookie and user agent from decorateRequest. Each step throws
 * IOException on a non-2xx HTTP status and TokKnoxApiException when the JSON reply reports
 * failure, so later steps run only after earlier ones succeed. The last two steps write into the
 * inherited session object, which is then returned as the result.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.OrganizationListApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Request for signing in to the specified organization
 */
public class SignInOrgRequest extends TokKnoxApiRequest<Session> {

    /**
     * Target organization ID: sent as orgId to sign in, wrapped in a JSON array for queryOrgs, and
     * stored into the session.
     */
    private String orgId;
    private static final String SIGN_IN_ORG_API_NAME = "signInToOrg";
    private static final String QUERY_ORG_API_NAME = "queryOrgs";
    private static final String USER_INFO_API_NAME = "getUserInfo";

    private static final String TAG = "SignInOrgReq";

    public SignInOrgRequest(@NonNull String orgId) {
        super(Session.class);
        this.orgId = orgId;
    }

    @Override
    public Session loadDataFromNetwork() throws Exception {
        OkHttpClient httpClient = getOkHttpClient();

        // sign in to the organization with the specified ID
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("orgId", orgId);
        Request request = decorateRequest(new Request.Builder()
                .url(serverBaseUrl + SIGN_IN_ORG_API_NAME)
                .post(formBuilder.build())).build();
        // The call is synchronous on the calling thread. OkHttp's isSuccessful accepts only codes
        // 200 through 299, and the body is closed before throwing so the connection is released.
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                    request.method(), response, request.urlString()));
        }

        // Only the common success flag and error fields are read from this reply. The body is
        // closed right after parsing, before the next call is made.
        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        response.body().close();
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "User %s failed to sign in to organization with ID %s! Error code: %d, error message: %s",
                    session.getUsername(), orgId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(SIGN_IN_ORG_API_NAME, result.errorCode, result.errorMessage);
        }

        // queryOrgs to get the information about the newly signed in organization
        formBuilder = new FormEncodingBuilder()
                .add("orgIds", String.format("[\"%s\"]", orgId))
                .add("returnIcon", "0");
        // For orgId abc the orgIds form value is ["abc"], a one-element JSON array.
        request = decorateRequest(new Request.Builder()
                .url(serverBaseUrl + QUERY_ORG_API_NAME)
                .post(formBuilder.build())).build();
        response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                    request.method(), response, request.urlString()));
        }

        OrganizationListApiResponse orgResult = getGson().fromJson(response.body().charStream(), OrganizationListApiResponse.class);
        response.body().close();
        // A reply that reports success but has a null or empty orgs list still counts as failure,
        // because the next line reads the first entry. The exception then carries whatever error
        // code and message that reply held.
        if (!orgResult.isSucceeded() || (orgResult.orgs == null) || (orgResult.orgs.size() == 0)) {
            TokKnoxLog.e(TAG, "User %s failed to retrieve signed-in org information of org with ID %s! Error code: %d, error message: %s",
                    session.getUsername(), orgId, orgResult.errorCode, orgResult.errorMessage);
            throw new TokKnoxApiException(QUERY_ORG_API_NAME, orgResult.errorCode, orgResult.errorMessage);
        }
        // Only the first entry is used, since exactly one ID was queried. The boolean tournament
        // flag is stored as an int, so true becomes 1.
        Organization org = orgResult.orgs.get(0);
        session.setOrgInformation(orgId, org.getDisplayName(), org.getData(),
                org.getExtras().tournament ? 1 : 0, org.getLastModified());

        // get role settings for current user
        formBuilder = new FormEncodingBuilder()
                .add("email", session.getUsername())
                .add("returnPicture", "false");
        request = decorateRequest(new Request.Builder()
                        .url(serverBaseUrl + USER_INFO_API_NAME)
                        .post(formBuilder.build())).build();
        response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                    request.method(), response, request.urlString()));
        }

        GetUserInfoResponse infoResult = getGson().fromJson(response.body().charStream(), GetUserInfoResponse.class);
        response.body().close();
        if (!infoResult.isSucceeded()) {
            TokKnoxLog.e(TAG, "User %s failed to retrieve org-specific information from org with ID %s! Error code: %d, error message: %s",
                    session.getUsername(), orgId, infoResult.errorCode, infoResult.errorMessage);
            throw new TokKnoxApiException(USER_INFO_API_NAME, infoResult.errorCode, infoResult.errorMessage);
        }

        // If the reply has no role field, Gson leaves the field null and null is stored.
        session.setRole(infoResult.role);
        return session;
    }

    /**
     * A null cookie string only logs a warning, and the request still goes out without a Cookie
     * header. addHeader appends the cookie, while header replaces any earlier User-Agent. A blank
     * userAgent is skipped.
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

    /**
     * Reply shape for getUserInfo: the common ApiResponse fields plus role, which Gson fills from
     * the JSON field of the same name.
     */
    private static class GetUserInfoResponse extends ApiResponse {
        public String role;
    }
}
