package com.valrenex.tokknox;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valrenex.tokknox.media.ThumbnailDownloader;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base application class: holds the named services (e.g. "Analytics") and the device token store
 * that subclasses provide, restores the signed-in session and sets up the image loader.
 */
public class TokKnoxApplication extends Application {
    private static final String TAG = "TokKnoxApplication";

    /**
     * Set by subclasses in their constructor, so it exists before onCreate runs.
     */
    protected DeviceTokenStore deviceTokenStore;

    private final Map<String, Object> services = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Screens read Session.getCurrent() at launch, so the stored session is loaded first.
        if (Session.restore(this)) {
            TokKnoxLog.i(TAG, "Session of %s restored.", Session.getCurrent().getUsername());
        }

        // Avatars, org icons and thumbnails are fetched by the app's own downloader and kept in
        // the thumbnails cache directory.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new ThumbnailDownloader(this))
                .defaultDisplayImageOptions(ThumbnailUtils.getDefaultOptions().build());
        File thumbnailsDir = CacheDirectoryUtils.getThumbnailsCacheDirectory(this);
        if (thumbnailsDir != null) {
            config.diskCache(new UnlimitedDiskCache(thumbnailsDir));
        }
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Returns the service registered under the name, or null when there is none.
     */
    public Object getService(String name) {
        synchronized (services) {
            return services.get(name);
        }
    }

    public void addService(String name, Object service) {
        synchronized (services) {
            services.put(name, service);
        }
    }

    public DeviceTokenStore getDeviceTokenStore() {
        return deviceTokenStore;
    }
}
