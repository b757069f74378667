package com.valrenex.tokknox.document.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.valrenex.tokknox.media.MimeTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells the main content type of a shared item ("image", "video", "audio", ...) from its MIME type:
 * the resolver's for content URIs, the extension's for file URIs. Null when it is not known.
 */
public class ContentType {

    public static String get(Context context, Uri uri) {
        String mimeType = null;
        if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        } else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_FILE, uri.getScheme())) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (null != extension) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return mimeType == null ? null : MimeTypeUtils.getMainType(mimeType);
    }
}
