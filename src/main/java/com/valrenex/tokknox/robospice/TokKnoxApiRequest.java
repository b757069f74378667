/*
 * Base class for API requests. Each request captures the current Session when it is constructed.
 * createRequest adds the shared headers, a Cookie from the session's authentication parameters and
 * the User-Agent, then lets the subclass fill in the rest through buildRequest. executeRequest
 * runs the call synchronously and turns any non-2xx reply into an IOException. The base URL and
 * user agent are injected by OkHttpApiService.addRequest through package-private setters before
 * the request runs.
 */
package com.valrenex.tokknox.robospice;

import com.google.gson.Gson;
import com.octo.android.robospice.request.okhttp.OkHttpSpiceRequest;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public abstract class TokKnoxApiRequest<RESULT> extends OkHttpSpiceRequest<RESULT> {
    private static final String TAG = "TokKnoxApiRequest";

    protected boolean useCookies = true;
    protected Session session;
    protected String cookies;
    protected String userAgent;
    protected String serverBaseUrl;

    private Gson gson;

    /**
     * This constructor always requires a current session, because cookies default to on.
     */
    protected TokKnoxApiRequest(Class<RESULT> clazz) {
        super(clazz);

        session = Session.getCurrent();
        if (session == null) {
            throw new UnsupportedOperationException("Session must not be null");
        }
    }

    /**
     * With useCookies false a null session is accepted; createRequest then never reads the
     * session.
     */
    protected TokKnoxApiRequest(Class<RESULT> clazz, boolean useCookies) {
        super(clazz);

        this.useCookies = useCookies;
        session = Session.getCurrent();
        if (this.useCookies && session == null) {
            throw new UnsupportedOperationException("Session must not be null if want to use cookies");
        }
    }

    /**
     * Final so that subclasses change requests only through buildRequest. That hook runs after the
     * shared headers, so a subclass header() call can replace them.
     */
    final protected Request createRequest() {
        Request.Builder builder = new Request.Builder();

        if (useCookies) {
            String cookiesStr = session.getAuthenticationParameters();
            if (cookiesStr != null) {
                builder.addHeader("Cookie", cookiesStr);
            } else {
                TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!", session.getUsername());
            }
        }
        if (StringUtils.isNotBlank(userAgent)) {
            // header() replaces any earlier User-Agent, so at most one is sent; a blank or null
            // agent adds none.
            builder.header("User-Agent", userAgent);
        }

        buildRequest(builder);

        return builder.build();
    }

    protected void buildRequest(Request.Builder builder) {
        // Do nothing
    }

    protected Response executeRequest() throws Exception {
        Request request = createRequest();
        Response response = getOkHttpClient().newCall(request).execute();

        // isSuccessful covers 200–299. Anything else logs the body and throws, for example
        // "Unexpected HTTP GET response code 404 to URL …".
        if (!response.isSuccessful()){
            TokKnoxLog.e(TAG, "Response body: %s", response.body().string());
            throw new IOException(String.format("Unexpected HTTP %s response code %d to URL %s", request.method(), response.code(), request.urlString()));
        }

        return response;
    }

    void setCookies(String cookies) {
        this.cookies = cookies;
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    void setServerBaseUrl(String url) { this.serverBaseUrl = url; }
    Session getSession() { return session; }

    /**
     * Created on first use and reused for this request's later calls.
     */
    protected Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
