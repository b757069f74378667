/*
 * Reads the installed version code from the package manager and sends it, with the package name,
 * as a form POST. The JSON reply is parsed into AppNotice and compared with the installed version,
 * and the result is passed to every listener registered when the reply arrives. A failed package
 * lookup, a failed request and a server reply that reports failure all end in onError.
 * start(Context) must run before checkAppUpdate so the SpiceManager processes the request, and
 * stop() ends it.
 */
package com.valrenex.tokknox.update.robospice;

import android.content.Context;
import android.content.pm.PackageManager;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.update.AppNoticeSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks the server for the latest and the minimum supported version of this app and compares them
 * with the installed version code: below the minimum the update is mandatory, below the latest it
 * is optional. Requests run only between start and stop.
 */
public class SpiceAppNoticeSource implements AppNoticeSource {
    private static final String TAG = "SpiceAppNoticeSource";

    /**
     * Bound to UserApiService, so the request runs through that service's HTTP setup.
     */
    private final SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    /**
     * A HashSet keeps one entry for a listener added twice, and its notification order is
     * unspecified.
     */
    private final Set<AppNoticeListener> listeners = new HashSet<>();

    public void start(Context context) {
        spiceMgr.start(context);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    @Override
    public void addListener(AppNoticeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(AppNoticeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void checkAppUpdate(Context context) {
        final int installedVersion;
        try {
            // Flag 0 asks for no extra package details, since only versionCode is read.
            installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            notifyError(ex);
            // Without an installed version there is nothing to compare, so no request is sent.
            return;
        }

        // The request is executed with no cache key, so the answer always comes from the network.
        spiceMgr.execute(new GetAppNoticeRequest(context.getPackageName(), installedVersion), new RequestListener<AppNotice>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                notifyError(e);
            }

            @Override
            public void onRequestSuccess(AppNotice notice) {
                TokKnoxLog.i(TAG, "Installed version %d, latest %d, minimum %d", installedVersion, notice.latestVersion, notice.minimumVersion);
                // Walks a copy so a listener may remove itself. The minimum is checked first. With
                // minimum 6 and latest 8, installed 5 is mandatory, installed 7 is optional, and
                // installed 8 or higher finds no update.
                for (AppNoticeListener listener : new HashSet<>(listeners)) {
                    if (installedVersion < notice.minimumVersion) {
                        listener.onMandatoryUpdateAvailable(SpiceAppNoticeSource.this);
                    } else if (installedVersion < notice.latestVersion) {
                        listener.onOptionalUpdateAvailable(SpiceAppNoticeSource.this);
                    } else {
                        listener.onUpdateNotFound(SpiceAppNoticeSource.this);
                    }
                }
            }
        });
    }

    /**
     * Walks a copy for the same reason as the success path.
     */
    private void notifyError(Exception ex) {
        for (AppNoticeListener listener : new HashSet<>(listeners)) {
            listener.onError(ex);
        }
    }

    /**
     * The server's answer for one app.
     */
    public static class AppNotice extends ApiResponse {
        /**
         * Both fields stay 0 when the reply omits them, and then an installed version of 0 or more
         * counts as up to date.
         */
        public int latestVersion;
        public int minimumVersion;
    }

    /**
     * Asks for the app notice; it needs no session.
     */
    static class GetAppNoticeRequest extends TokKnoxApiRequest<AppNotice> {
        private static final String API_NAME = "getAppNotice";

        private final String appId;
        private final int appVersion;

        GetAppNoticeRequest(String appId, int appVersion) {
            super(AppNotice.class, false);
            this.appId = appId;
            this.appVersion = appVersion;
        }

        @Override
        protected void buildRequest(Request.Builder builder) {
            // The version goes as a decimal string and deviceType is fixed, so the server answers
            // for this package on this platform.
            builder.url(serverBaseUrl + API_NAME).post(new FormEncodingBuilder()
                    .add("appId", appId)
                    .add("deviceType", "android")
                    .add("appVersion", String.valueOf(appVersion))
                    .build());
        }

        @Override
        public AppNotice loadDataFromNetwork() throws Exception {
            Response response = executeRequest();
            // Parsed with the request's Gson. A reply that reports failure becomes a
            // TokKnoxApiException, which reaches onRequestFailure and then onError.
            AppNotice notice = getGson().fromJson(response.body().charStream(), AppNotice.class);
            if (!notice.isSucceeded()) {
                throw new TokKnoxApiException(API_NAME, notice.errorCode, notice.errorMessage);
            }
            return notice;
        }
    }
}
