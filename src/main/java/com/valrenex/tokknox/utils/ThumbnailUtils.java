package com.valrenex.tokknox.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valrenex.tokknox.R;

import java.io.File;

/**
 * Loads avatars, org icons and thumbnails into image views. Server images have tokknox:// URIs
 * that the application's ThumbnailDownloader fetches; the image loader itself is set up by the
 * application.
 */
public class ThumbnailUtils {
    private static final String TAG = "ThumbnailUtils";

    private static final String URI_THUMBNAIL = "tokknox://thumbnail/";
    private static final String URI_USER = "tokknox://user/";
    private static final String URI_GROUP = "tokknox://group/";
    private static final String URI_ORG = "tokknox://org/";
    private static final String URI_FILE = "file://";

    private ThumbnailUtils() {}

    public static ImageLoader getImageLoader(Context context) {
        return ImageLoader.getInstance();
    }

    /**
     * Options for every image: cached in memory and on disk, faded in when shown.
     */
    public static DisplayImageOptions.Builder getDefaultOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300));
    }

    public static void loadUserAvatar(Context context, String userId, ImageView imageView) {
        loadUserAvatar(context, userId, imageView, null);
    }

    public static void loadUserAvatar(Context context, String userId, ImageView imageView, ImageLoadingListener listener) {
        DisplayImageOptions options = getDefaultOptions()
                .showImageOnLoading(R.drawable.default_user_avatar_large)
                .showImageForEmptyUri(R.drawable.default_user_avatar_large)
                .showImageOnFail(R.drawable.default_user_avatar_large)
                .build();
        getImageLoader(context).displayImage(URI_USER + userId, imageView, options, listener);
    }

    /**
     * Returns the user's avatar file in the disk cache, or null when it has not been loaded.
     */
    public static File getCachedUserAvatar(Context context, String userId) {
        return DiskCacheUtils.findInCache(URI_USER + userId, getImageLoader(context).getDiskCache());
    }

    public static void loadGroupAvatar(Context context, String groupId, ImageView imageView) {
        DisplayImageOptions options = getDefaultOptions()
                .showImageOnLoading(R.drawable.default_group_avatar_large)
                .showImageForEmptyUri(R.drawable.default_group_avatar_large)
                .showImageOnFail(R.drawable.default_group_avatar_large)
                .build();
        getImageLoader(context).displayImage(URI_GROUP + groupId, imageView, options);
    }

    /**
     * Loads the server's thumbnail of a file.
     */
    public static void loadPreview(Context context, String fileName, ImageView imageView, ImageLoadingListener listener) {
        loadPreview(context, fileName, imageView, getDefaultOptions().build(), listener);
    }

    public static void loadPreview(Context context, String fileName, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        getImageLoader(context).displayImage(URI_THUMBNAIL + fileName, imageView, options, listener);
    }

    public static void loadLocalImage(Context context, String absolutePath, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        getImageLoader(context).displayImage(URI_FILE + absolutePath, imageView, options, listener);
    }

    /**
     * The remove methods drop an image from the memory and disk caches after it changed on the
     * server, so that it is fetched again next time. They may run on any thread.
     */
    public static void removeUserAvatarCache(Context context, String userId) {
        removeFromCache(context, URI_USER + userId);
    }

    public static void removeGroupAvatarCache(Context context, String groupId) {
        removeFromCache(context, URI_GROUP + groupId);
    }

    public static void removeOrgIconCache(Context context, String orgId) {
        removeFromCache(context, URI_ORG + orgId);
    }

    private static void removeFromCache(Context context, String uri) {
        ImageLoader loader = getImageLoader(context);
        MemoryCacheUtils.removeFromCache(uri, loader.getMemoryCache());
        if (DiskCacheUtils.removeFromCache(uri, loader.getDiskCache())) {
            TokKnoxLog.i(TAG, "Cached image %s removed.", uri);
        }
    }
}
