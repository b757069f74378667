/*
 * Reads the file name, MIME subtype and duration of one audio item from a URI and returns them in
 * a one-element Attachment.Info array. importFrom passes the URI to generateItemInfo, which picks
 * a reader by URI kind. Media-provider document URIs are rewritten to MediaStore audio rows, other
 * content URIs are queried directly through the resolver, and file URIs are read with the
 * extension map and MediaMetadataRetriever. Any other document provider, a non-audio media
 * document or an unknown scheme is logged and gives null.
 */
package com.valrenex.tokknox.document.content;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class AudioImporter implements ContentImporter {
    private static final String TAG = "AudioImporter";

    private Context context;
    private ContentResolver resolver;

    public AudioImporter(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }

        // The application context is stored so that a caller's activity is not kept. The resolver
        // is taken once and reused for every query.
        this.context = context.getApplicationContext();
        resolver = context.getContentResolver();
    }

    @Override
    public Attachment.Info[] importFrom(Uri dataSource) throws IOException {
        Attachment.Info info = generateItemInfo(dataSource);
        // Returns null rather than an empty array when the URI is unsupported, so callers must
        // check for null.
        return (info == null) ? null : new Attachment.Info[]{info};
    }

    @SuppressLint("NewApi")
    private Attachment.Info generateItemInfo(Uri dataSource) throws IOException {
        // Document URIs need API 19. Below that level, or for a URI that is not a document, the
        // scheme alone decides the path, and the SuppressLint rests on this version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, dataSource)) {
            if (StringUtils.equalsIgnoreCase("com.android.providers.media.documents", dataSource.getAuthority())) {
                String documentId = DocumentsContract.getDocumentId(dataSource);
                // A media document id has the form type:rowId. For example, "audio:42" gives the
                // type "audio" and row 42, which ContentUris turns into the external audio content
                // URI ending in /42.
                String[] parts = documentId.split(":");
                String type = parts[0];
                if (StringUtils.equalsIgnoreCase("audio", type)) {
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            Long.parseLong(parts[1]));
                    return getInfoFromContentUri(contentUri);
                } else {
                    TokKnoxLog.e(TAG, "Expecting an audio URI but its type is %s, URI: %s", type, dataSource);
                    return null;
                }
            } else {
                TokKnoxLog.e(TAG, "Unsupported document provider content URI of %s", dataSource);
                return null;
            }
        } else if(StringUtils.equalsIgnoreCase("content", dataSource.getScheme())) {
            return getInfoFromContentUri(dataSource);
        } else if(StringUtils.equals("file", dataSource.getScheme())) {
            return getInfoFromFileUri(dataSource);
        } else {
            TokKnoxLog.e(TAG, "Unsupported video URI of %s", dataSource);
            return null;
        }
    }

    private Attachment.Info getInfoFromContentUri(Uri dataSource) {
        Cursor cursor = null;
        try {
            // The Video column constants are used to read the audio row; the display name and
            // duration column names match for both tables. The mime type comes from the resolver,
            // as a file-sharing provider may have only the name and size columns.
            String[] projection = new String[] { MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION };
            cursor = resolver.query(dataSource, projection, null, null, null);
            String fileName = null;
            String format = null;
            // Stays 0 when the query returns no row or no duration column, and the info is still
            // returned with a null file name when there is no row.
            long duration = 0;
            if(cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                format = resolver.getType(dataSource);
                int durationColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
                duration = (durationColumn < 0) ? 0 : cursor.getLong(durationColumn);
            }

            Attachment.Info info = new Attachment.Info();
            info.setFileName(fileName);
            info.setDurationMs(duration);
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
     * File URIs are not queried. The name is the last path segment, the format is looked up from
     * the extension, and the duration is read from the file itself.
     */
    private Attachment.Info getInfoFromFileUri(Uri dataSource) throws IOException {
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

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource takes a filesystem path, so only the URI's path part is passed. If it
            // throws on a file it cannot open, the finally block still releases the retriever.
            retriever.setDataSource(dataSource.getPath());
            String audio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // The duration is read only when the file reports an audio track; otherwise the info
            // keeps its default duration.
            if(audio != null) {
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // isNumeric is false for null and for any sign or decimal point, so only plain
                // digit strings reach parseLong. A digit string too long for a long still throws
                // and is caught just below.
                if(StringUtils.isNumeric(durationStr)) {
                    try {
                        info.setDurationMs(Long.parseLong(durationStr));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            // The retriever holds native resources, so it is released whether or not reading
            // succeeded.
            retriever.release();
        }

        return info;
    }
}
