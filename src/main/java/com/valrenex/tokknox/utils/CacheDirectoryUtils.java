package com.valrenex.tokknox.utils;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Provides utility functionality for obtaining all the different types of cache directories
 * used by the TokKnox client.
 */
@SuppressWarnings({"StringConcatenation", "MagicCharacter"})
public class CacheDirectoryUtils
{
    //region private constant
    private static final String TAG = "CacheDirectoryUtils";
    // Shared by the internal and external lookups and by clearCache, so renaming it leaves the old
    // folder behind and uncleared.
    private static final String SPICE_CACHE_DIR = "robospice-cache";
    //endregion

    //region private method
    private static void createNoMediaFile(File parentDir)
    {
        // To prevent image files from being accidentally picked up by the gallery, create
        // an empty file called .nomedia so the Android media scanner ignores the folder.
        File noMediaFile = new File(parentDir, ".nomedia");
        // createNewFile returns false without throwing when the file already exists, so the
        // branches below tell an existing file apart from a name taken by something else, such as
        // a directory.
        try
        {
            if (noMediaFile.createNewFile())
            {
                TokKnoxLog.i(TAG, "Created .nomedia file at %s", noMediaFile.getAbsolutePath());
            }
            else if (noMediaFile.isFile())
            {
                TokKnoxLog.d(TAG, ".nomedia file already exists at %s", noMediaFile.getAbsolutePath());
            }
            else
            {
                // Reached when a non-file entry already holds the name; the folder is still
                // returned to callers, only without the media scanner marker.
                TokKnoxLog.w(TAG, "Failed to create .nomedia file at %s", noMediaFile.getAbsolutePath());
            }
        }
        catch (IOException e)
        {
            // A failed marker is logged and swallowed so that callers still get their cache
            // directory.
            e.printStackTrace();
            TokKnoxLog.w(TAG, "Failed to create .nomedia file at %s", noMediaFile.getAbsolutePath());
        }
    }
    //endregion

    //region public method
    /**
     * Gets a cache directory internally for media aggregates downloaded by RoboSpice.
     * @param context The Android context to use.
     * @param sid The session ID.
     * @return The java.io.File representing the cache directory location or null if failed.
     */
    public static File getInternalSpiceUserCacheDirectory(@NonNull Context context, String sid)
    {
        File spiceUserCache = null;
        // Unlike getExternalCacheDir, this is not null-checked before the path is built.
        File cacheRoot = context.getCacheDir();
        File spiceCacheDir = new File(cacheRoot, SPICE_CACHE_DIR);

        // mkdirs returns false when the directory already exists, so isDirectory is checked as
        // well; together they mean "exists as a directory now".
        if (spiceCacheDir.mkdirs() || spiceCacheDir.isDirectory())
        {
            // The marker sits in the shared parent, so it covers every per-session subfolder.
            createNoMediaFile(spiceCacheDir);

            // Always return an internal storage option.
            if (sid == null)
            {
                // A null session ID maps to a fixed "anonymous" folder, so all signed-out use
                // shares one cache.
                spiceUserCache = new File(spiceCacheDir, "anonymous");
            }
            else
            {
                // The session ID is used verbatim as a single path segment; an empty ID resolves
                // to the parent folder itself.
                spiceUserCache = new File(spiceCacheDir, sid);
            }

            if (!spiceUserCache.mkdirs() && !spiceUserCache.isDirectory())
            {
                TokKnoxLog.e(TAG, "Failed to create spice user cache directory at %s!",
                             spiceUserCache.getAbsolutePath());
                // Callers get null rather than a path that cannot be written to.
                spiceUserCache = null;
            }
        }
        else
        {
            TokKnoxLog.e(TAG, "Failed to create spice cache directory at %s!",
                         spiceCacheDir.getAbsolutePath());
        }

        return spiceUserCache;
    }

    /**
     * Gets a cache directory externally for media aggregates downloaded by RoboSpice.
     * @param context The Android context to use.
     * @param sid The session ID.
     * @return The java.io.File representing the cache directory location or null if failed.
     */
    public static File getExternalSpiceUserCacheDirectory(@NonNull Context context, String sid)
    {
        File spiceUserCache = null;
        // Null when external storage is not mounted; unlike the temporary, thumbnail and import
        // folders, there is no fallback to internal storage here.
        File cacheRoot = context.getExternalCacheDir();

        if (cacheRoot != null)
        {
            File spiceCacheDir = new File(cacheRoot, SPICE_CACHE_DIR);
            if (spiceCacheDir.mkdirs() || spiceCacheDir.isDirectory())
            {
                createNoMediaFile(spiceCacheDir);

                if (sid == null)
                {
                    spiceUserCache = new File(spiceCacheDir, "anonymous");
                }
                else
                {
                    spiceUserCache = new File(spiceCacheDir, sid);
                }

                // Failure here is not logged, unlike the internal variant.
                if (!spiceUserCache.mkdirs() && !spiceUserCache.isDirectory())
                {
                    spiceUserCache = null;
                }
            }
        }

        return spiceUserCache;
    }

    /**
     * Get the directory where image attachments will be saved after user downloads.
     * @param context The Android context to use.
     * @param type The type of attachment to save.
     * @return A File representing the directory.
     */
    public static File getAttachmentsDirectory(@NonNull Context context, @NonNull String type)
    {
        File attachmentsDir = null;
        // type is a public directory constant such as Environment.DIRECTORY_PICTURES; the
        // app-named subfolder below keeps saved attachments grouped.
        File dataRoot = Environment.getExternalStoragePublicDirectory(type);

        // No .nomedia marker is created here, so saved attachments stay visible to the gallery.
        if (dataRoot.mkdirs() || dataRoot.isDirectory())
        {
            attachmentsDir = new File(dataRoot, context.getString(R.string.appconfig_app_name));

            if (!attachmentsDir.mkdirs() && !attachmentsDir.isDirectory())
            {
                TokKnoxLog.e(TAG, "Failed to create subdirectory at %s",
                             attachmentsDir.getAbsolutePath());
                attachmentsDir = null;
            }
        }
        else
        {
            TokKnoxLog.e(TAG, "External storage public directory for type %s is not accessible!", type);
        }

        return attachmentsDir;
    }

    /**
     * Get the temporary files directory.
     * @param context The Android context to use.
     * @return A File representing the directory.
     */
    public static File getTemporaryFilesDirectory(@NonNull Context context)
    {
        File thisCacheDirectory = context.getExternalCacheDir();
        File tempFilesDir = null;

        if (thisCacheDirectory == null)
        {
            TokKnoxLog.w(TAG, "External storage is unavailable. Using internal storage for temporary files.");
            // Falls back so that a directory can still be returned while external storage is
            // unmounted.
            thisCacheDirectory = context.getCacheDir();
        }

        tempFilesDir = new File(thisCacheDirectory, "temporaryFiles");
        if (!tempFilesDir.mkdirs() && !tempFilesDir.isDirectory())
        {
            TokKnoxLog.e(TAG, "Failed to create temporary files directory at %s!",
                         tempFilesDir.getAbsolutePath());
            tempFilesDir = null;
        }
        else
        {
            // The marker is created only after the directory is known to exist.
            createNoMediaFile(tempFilesDir);
        }

        return tempFilesDir;
    }

    /**
     * Get the thumbnails cache directory where thumbnails should be kept.
     * @param context The Android context to use.
     * @return A File representing the directory.
     */
    public static File getThumbnailsCacheDirectory(@NonNull Context context)
    {
        File thisCacheDirectory = context.getExternalCacheDir();
        File thumbnailsCacheDir = null;

        if (thisCacheDirectory == null)
        {
            // Same fallback as for temporary files; the log text says spice cache although this is
            // the thumbnails folder.
            TokKnoxLog.w(TAG, "External storage is unavailable. Using internal storage for spice cache.");
            thisCacheDirectory = context.getCacheDir();
        }

        thumbnailsCacheDir = new File(thisCacheDirectory, "thumbnails");
        if (thumbnailsCacheDir.mkdirs() || thumbnailsCacheDir.isDirectory())
        {
            createNoMediaFile(thumbnailsCacheDir);
        }
        else
        {
            thumbnailsCacheDir = null;
        }

        return thumbnailsCacheDir;
    }

    /**
     * Get the import files directory.
     * @param context The Android context to use.
     * @return A File representing the directory.
     */
    public static File getImportDirectory(@NonNull Context context)
    {
        File thisCacheDirectory = context.getExternalCacheDir();
        File importsDir = null;

        if (thisCacheDirectory == null)
        {
            // Same internal-storage fallback as the thumbnails folder.
            TokKnoxLog.w(TAG, "External storage is unavailable. Using internal storage for spice cache.");
            thisCacheDirectory = context.getCacheDir();
        }

        importsDir = new File(thisCacheDirectory, "imports");
        if (importsDir.mkdirs() || importsDir.isDirectory())
        {
            createNoMediaFile(importsDir);
        }
        else
        {
            importsDir = null;
        }

        return importsDir;
    }

    /**
     * Clears the RoboSpice cache, the temporary files and the thumbnails.
     * @param context The Android context to use.
     * @return A value indicating whether the cache was successfully cleared.
     */
    public static boolean clearCache(@NonNull Context context)
    {
        boolean success = false;

        try
        {
            File cacheDir = context.getCacheDir();

            if (cacheDir != null)
            {
                // Deleting all of the contents of the spice-cache directory will ensure that we clean up all cache files.
                File spiceCacheDir = new File(cacheDir, SPICE_CACHE_DIR);
                if (spiceCacheDir.exists() && spiceCacheDir.isDirectory())
                {
                    // cleanDirectory empties the folder but keeps it, so the per-session
                    // subfolders and the .nomedia marker are deleted too and get recreated on next
                    // lookup.
                    FileUtils.cleanDirectory(spiceCacheDir);
                }
            }

            // Both the internal and external spice caches are cleared, because the directory
            // lookups may have placed data in either one.
            cacheDir = context.getExternalCacheDir();

            if (cacheDir != null)
            {
                // Deleting all of the contents of the spice-cache directory will ensure that we clean up all cache files.
                File spiceCacheDir = new File(cacheDir, SPICE_CACHE_DIR);
                if (spiceCacheDir.exists() && spiceCacheDir.isDirectory())
                {
                    FileUtils.cleanDirectory(spiceCacheDir);
                }
            }

            // These getters create the folders when missing, so clearing can make empty
            // directories; a null result means the folder could not be created and is skipped.
            cacheDir = getTemporaryFilesDirectory(context);

            if (cacheDir != null)
            {
                FileUtils.cleanDirectory(cacheDir);
            }

            cacheDir = getThumbnailsCacheDirectory(context);

            if (cacheDir != null)
            {
                FileUtils.cleanDirectory(cacheDir);
            }

            // Any IOException from an earlier step leaves the remaining folders uncleared and
            // returns false.
            success = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return success;
    }
    //endregion
}
