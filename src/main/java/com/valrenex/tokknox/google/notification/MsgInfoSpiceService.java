package com.valrenex.tokknox.google.notification;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;

/**
 * API service for the message requests made while handling push messages. Those requests run
 * without a cache key, so nothing is cached.
 */
public class MsgInfoSpiceService extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        return createCacheManagerWithoutCachingSupport();
    }
}
