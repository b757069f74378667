package com.valrenex.tokknox.alerts.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.alerts.model.Alert;
import com.valrenex.tokknox.alerts.model.AlertsList;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.io.File;

/**
 * Extension of the {@link OkHttpApiService TokKnox API service} for the alerts: its cache manager
 * keeps lists of alerts and single alerts per user and organization, and the ID sets answered by
 * the mark-read and delete calls.
 */
public class AlertsApiService extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        Session session = Session.getCurrent();
        String userId = (session != null) ? session.getUserId() : null;
        String orgId = (session != null) ? session.getOrgId() : null;

        File alertsCacheDir = null;
        File intCacheDir = getInternalUserOrgCacheDirectory(this, userId, orgId);
        if (intCacheDir != null) {
            alertsCacheDir = getSubDirectory(intCacheDir, "alerts");
        }
        File apiResponseCacheDir = getApiResponseCacheDirectory(this, userId, orgId);

        // Without both directories nothing is cached, as in MessagingApiService.
        CacheManager cacheManager;
        if (alertsCacheDir != null && apiResponseCacheDir != null) {
            cacheManager = new CacheManager();
        } else {
            cacheManager = createCacheManagerWithoutCachingSupport();
        }

        cacheManager.addPersister(new JsonObjectPersister<AlertsList>(application, AlertsList.class, alertsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<Alert>(application, Alert.class, alertsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<StringSet>(application, StringSet.class, apiResponseCacheDir));

        return cacheManager;
    }
}
