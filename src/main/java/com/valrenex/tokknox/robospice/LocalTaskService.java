package com.valrenex.tokknox.robospice;

import android.app.Application;
import android.net.Uri;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.memory.CacheItem;
import com.octo.android.robospice.persistence.memory.LruCache;
import com.octo.android.robospice.persistence.memory.LruCacheObjectPersister;

/**
 * RoboSpice service for work done on the device, such as resizing a chosen photo. Results are
 * Uris of local files, kept in memory so that a screen coming back can still pick them up.
 */
public class LocalTaskService extends SpiceService {
    private static final int URI_CACHE_SIZE = 16;

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(new LruCacheObjectPersister<Uri>(Uri.class, new LruCache<Object, CacheItem<Uri>>(URI_CACHE_SIZE)) {
            @Override
            public boolean canHandleClass(Class<?> clazz) {
                // Results are concrete subclasses of Uri.
                return Uri.class.isAssignableFrom(clazz);
            }
        });
        return cacheManager;
    }
}
