package com.valrenex.tokknox.storage.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;

import java.io.File;

/**
 * Extension of the {@link OkHttpApiService TokKnox API service} that downloads attachment files.
 * Its results are the paths of the downloaded files, cached per user and organization under the
 * file names.
 */
public class AttachmentsService extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        Session session = Session.getCurrent();
        String uid = session != null ? session.getUserId() : null;
        String orgId = session != null ? session.getOrgId() : null;

        // Without the directory nothing is cached, and downloads still go ahead
        File generalCacheDir = getApiResponseCacheDirectory(this, uid, orgId);
        CacheManager cacheManager = generalCacheDir != null ? new CacheManager() : createCacheManagerWithoutCachingSupport();
        cacheManager.addPersister(new JsonObjectPersister<String>(application, String.class, generalCacheDir));

        return cacheManager;
    }
}
