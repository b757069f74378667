package com.valrenex.tokknox.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded attachments are saved: in an app-named folder of the matching public
 * directory (pictures, music, movies or downloads). Each method returns the file to write, which
 * may not exist yet, or null when external storage is unavailable.
 */
public class ExternalStorageHelper {

    private ExternalStorageHelper() {}

    public static File getImageFile(Context context, String fileName) {
        return getFile(context, Environment.DIRECTORY_PICTURES, fileName);
    }

    public static File getAudioFile(Context context, String fileName) {
        return getFile(context, Environment.DIRECTORY_MUSIC, fileName);
    }

    public static File getVideoFile(Context context, String fileName) {
        return getFile(context, Environment.DIRECTORY_MOVIES, fileName);
    }

    public static File getFile(Context context, String fileName) {
        return getFile(context, Environment.DIRECTORY_DOWNLOADS, fileName);
    }

    private static File getFile(Context context, String type, String fileName) {
        File dir = CacheDirectoryUtils.getAttachmentsDirectory(context, type);
        return dir != null ? new File(dir, fileName) : null;
    }
}
