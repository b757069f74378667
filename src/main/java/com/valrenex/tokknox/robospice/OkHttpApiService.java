/*
 * Base RoboSpice service for the API. It reads the server base URL once in onCreate and takes its
 * OkHttp client from HttpClientFactory. Before queueing any TokKnoxApiRequest it stamps the
 * request with that URL and a generated user agent. Static helpers create per-user, per-org cache
 * directories, returning null instead of throwing when a directory can't be used, so callers can
 * run without caching.
 */
package com.valrenex.tokknox.robospice;

import android.content.Context;

import com.octo.android.robospice.okhttp.OkHttpSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.network.HttpClientFactory;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.UserAgentGenerator;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.Set;

abstract public class OkHttpApiService extends OkHttpSpiceService {
    private static final String TAG = "OkHttpApiService";
    /**
     * Null until onCreate runs; requests queued before then would receive a null base URL.
     */
    private String serverBaseUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        serverBaseUrl = getApplicationContext().getString(R.string.appconfig_server_base_url);
    }

    @Override
    protected OkHttpClient createOkHttpClient() {
        // Returns HttpClientFactory.get() in place of the library's default client.
        return HttpClientFactory.get();
    }

    @Override
    public void addRequest(CachedSpiceRequest<?> request, Set<RequestListener<?>> listRequestListener) {
        // Only TokKnoxApiRequest instances are stamped; other requests pass through unchanged. The
        // stamping happens before super.addRequest, so the values are set before the request can
        // execute.
        if (request.getSpiceRequest() instanceof TokKnoxApiRequest) {
            TokKnoxApiRequest apiReq = (TokKnoxApiRequest) request.getSpiceRequest();
            apiReq.setServerBaseUrl(serverBaseUrl);
            apiReq.setUserAgent(UserAgentGenerator.generate(this));
        }
        super.addRequest(request, listRequestListener);
    }

    /**
     * A CacheManager with no persisters whose save just returns the data it is given, so results
     * reach listeners but are never stored.
     */
    protected static CacheManager createCacheManagerWithoutCachingSupport() {
        return new CacheManager() {
            @Override
            public <T> T saveDataToCacheAndReturnData(T data, Object cacheKey) throws CacheSavingException, CacheCreationException {
                return data;
            }
        };
    }

    /**
     * Returns <internal user cache dir>/<orgId>, using "unknown-org" when orgId is null, or null
     * when the user directory is missing or the org directory can't be created.
     */
    static protected File getInternalUserOrgCacheDirectory(Context appContext, String userId, String orgId) {
        File intOrgDir;
        File intUserCacheDir = CacheDirectoryUtils.getInternalSpiceUserCacheDirectory(appContext, userId);
        if (intUserCacheDir == null) {
            TokKnoxLog.w(TAG, "Internal spcie user cache directory unavailable. Proceed without caching capability.");
            intOrgDir = null;
        } else {
            if (orgId == null) {
                TokKnoxLog.w(TAG, "Current user has not signed in to any org. Using default org directory.");
                intOrgDir = new File(intUserCacheDir, "unknown-org");
            } else {
                intOrgDir = new File(intUserCacheDir, orgId);
            }
            // mkdirs also returns false when the directory already exists, so isDirectory
            // separates "already there" from a real failure, such as a plain file at that path.
            if (!intOrgDir.mkdirs() && !intOrgDir.isDirectory()) {
                TokKnoxLog.w(TAG, "Internal org cache directory %s unavailable!", intOrgDir.getAbsolutePath());
                intOrgDir = null;
            }
        }

        return intOrgDir;
    }

    /**
     * Same rules as the internal variant, but rooted in the external user cache directory.
     */
    static protected File getExternalUserOrgCacheDirectory(Context context, String userId, String orgId) {
        File extOrgDir;
        File extUserCacheDir = CacheDirectoryUtils.getExternalSpiceUserCacheDirectory(context, userId);
        if (extUserCacheDir == null) {
            TokKnoxLog.w(TAG, "External user cache directory unavailable. Proceed without caching capability.");
            extOrgDir = null;
        } else {
            if (orgId == null) {
                TokKnoxLog.w(TAG, "Current user has not signed in to any org. Using default org directory.");
                extOrgDir = new File(extUserCacheDir, "unknown-org");
            } else {
                extOrgDir = new File(extUserCacheDir, orgId);
            }
            if (!extOrgDir.mkdirs() && !extOrgDir.isDirectory()) {
                TokKnoxLog.w(TAG, "External org cache directory %s unavailable!", extOrgDir.getAbsolutePath());
                extOrgDir = null;
            }
        }

        return extOrgDir;
    }

    /**
     * Creates or reuses parent/subDirName, with the same mkdirs-then-isDirectory check, and
     * returns null when the path can't be used as a directory.
     */
    static protected File getSubDirectory(File parent, String subDirName) {
        File dir = new File(parent, subDirName);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            TokKnoxLog.w(TAG, "%s cache directory at %s unavailable!", subDirName, dir.getAbsolutePath());
            dir = null;
        }
        return dir;
    }

    /**
     * For user "u1" in org "o1" this yields <internal user dir>/o1/api. A null at either level
     * makes the result null.
     */
    static protected File getApiResponseCacheDirectory(Context appContext, String userId, String orgId) {
        File apiCacheDir = null;
        File intOrgDir = getInternalUserOrgCacheDirectory(appContext, userId, orgId);
        if (intOrgDir != null) {
            apiCacheDir = getSubDirectory(intOrgDir, "api");
        }

        return apiCacheDir;
    }
}
