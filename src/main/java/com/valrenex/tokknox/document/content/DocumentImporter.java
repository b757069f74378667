/*
 * Builds one attachment info holding the file name and MIME subtype of a general document URI.
 * generateItemInfo picks among three readers. Document-provider URIs are queried for both the
 * display name and MIME type columns, other content URIs are queried for the display name with the
 * type taken from the resolver, and file URIs are read from the path and extension alone. Unlike
 * the media importers, any document provider is accepted and no duration or resolution is read,
 * while an unknown scheme is logged and gives null.
 */
package com.valrenex.tokknox.document.content;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class DocumentImporter implements ContentImporter {
    private static final String TAG = "DocImporter";

    private Context context;
    private ContentResolver resolver;

    public DocumentImporter(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }

        // The application context is stored so the caller's context is not kept; the resolver
        // serves both query paths.
        this.context = context.getApplicationContext();
        resolver = context.getContentResolver();
    }

    @Override
    public Attachment.Info[] importFrom(Uri dataSource) throws IOException {
        Attachment.Info info = generateItemInfo(dataSource);
        // A null from generateItemInfo is passed on as null, not as an empty array.
        return (info == null) ? null : new Attachment.Info[]{info};
    }

    @SuppressLint("NewApi")
    private Attachment.Info generateItemInfo(Uri dataSource) {
        Attachment.Info item = null;
        // This check runs before the scheme checks, so a document URI, which also has the content
        // scheme, takes the provider path that reads the MIME type from its row.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, dataSource)) {
            item = getInfoFromDocumentUri(dataSource);
        } else if(StringUtils.equalsIgnoreCase("content", dataSource.getScheme())) {
            // Queries only the display name, which every provider has; the MIME type comes from
            // the resolver.
            item = getInfoFromContentUri(dataSource);
        } else if(StringUtils.equals("file", dataSource.getScheme())) {
            item = getInfoFromFileUri(dataSource);
        } else {
            TokKnoxLog.e(TAG, "Unsupported document URI of %s", dataSource);
        }
        return item;
    }

    private Attachment.Info getInfoFromContentUri(Uri dataSource) {
        Cursor cursor = null;
        try {
            String[] projection = new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME };
            cursor = resolver.query(dataSource, projection, null, null, null);
            String fileName = null;
            String format = resolver.getType(dataSource);
            // When the query has no row, an info with a null name is still returned.
            if(cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider's row has
                // no display name column.
                fileName = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            }

            Attachment.Info info = new Attachment.Info();
            info.setFileName(fileName);
            if(format != null) {
                info.setFormat(MimeTypeUtils.getSubType(format));
            }
            return info;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * No I/O happens here: the name and format come only from the URI text, so a file that does
     * not exist still gives an info.
     */
    private Attachment.Info getInfoFromFileUri(Uri dataSource) {
        String fileName = dataSource.getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(dataSource.toString());
        String format = null;
        if(extension != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if(mimeType != null) {
                format = MimeTypeUtils.getSubType(mimeType);
            }
        }

        Attachment.Info info = new Attachment.Info();
        info.setFileName(fileName);
        if(format != null) {
            info.setFormat(format);
        }

        return info;
    }

    /**
     * Called only after generateItemInfo's API 19 check, which the TargetApi annotation relies on.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Attachment.Info getInfoFromDocumentUri(Uri dataSource) {
        String[] projection = new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE };
        Cursor cursor = null;
        try {
            cursor = resolver.query(dataSource, projection, null, null, null);
            String fileName = null;
            String format = null;
            if(cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                // Here the MIME type comes from the provider's own row, not from the resolver as
                // in getInfoFromContentUri.
                format = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE));
            }

            Attachment.Info info = new Attachment.Info();
            info.setFileName(fileName);
            if(format != null) {
                info.setFormat(MimeTypeUtils.getSubType(format));
            }
            return info;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
}
