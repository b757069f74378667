/*
 * Imports one image URI as two attachment info entries, the preview first and the full item
 * second. generateItemInfo resolves the URI by kind, and each reader then calls
 * fillInImageResolution, which opens the stream and decodes only the bounds to get the width and
 * height. generatePreviewInfo uses those sizes. An image that fits the preview box is reused as
 * its own preview, while a larger one is scaled down and saved as a PNG in the temporary files
 * directory. If decoding or saving fails, the preview entry is null but the item entry is still
 * returned.
 */
package com.valrenex.tokknox.document.content;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ImageUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ImageImporter implements ContentImporter {
    private static final String TAG = "ImageImporter";

    private Context context;
    private ContentResolver resolver;
    /**
     * Directory for the generated preview files, found once from the context when the importer is
     * built.
     */
    private File tempDir;

    public ImageImporter(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }

        this.context = context.getApplicationContext();
        resolver = context.getContentResolver();
        tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
    }

    @Override
    public Attachment.Info[] importFrom(Uri dataSource) throws IOException {
        Attachment.Info itemInfo = generateItemInfo(dataSource);
        if(itemInfo == null) {
            return null;
        }
        // The width and height from the item's bounds decode decide whether the image is reused or
        // a scaled preview is made; a reused preview also copies the item's format.
        Attachment.Info previewInfo = generatePreviewInfo(dataSource, itemInfo.getFormat(), itemInfo.getWidth(), itemInfo.getHeight());
        // Callers depend on this order: index 0 is the preview, which may be null, and index 1 is
        // the full item.
        return new Attachment.Info[]{previewInfo, itemInfo};
    }

    @SuppressLint("NewApi")
    private Attachment.Info generateItemInfo(Uri dataSource) throws FileNotFoundException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, dataSource)) {
            if (StringUtils.equals("com.android.providers.media.documents", dataSource.getAuthority())) {
                String documentId = DocumentsContract.getDocumentId(dataSource);
                // For example, the document id "image:17" gives the type "image" and row 17, which
                // becomes the external images content URI ending in /17.
                String[] parts = documentId.split(":");
                String type = parts[0];
                if (StringUtils.equalsIgnoreCase("image", type)) {
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            Long.parseLong(parts[1]));
                    return getInfoFromContentUri(contentUri);
                } else {
                    TokKnoxLog.e(TAG, "Expecting a URI of an image but its type is %s, URI: %s", type, dataSource);
                    return null;
                }
            } else {
                TokKnoxLog.e(TAG, "Unsupported document provider content URI of %s", dataSource);
                return null;
            }
        } else if(StringUtils.equals("content", dataSource.getScheme())) {
            return getInfoFromContentUri(dataSource);
        } else if(StringUtils.equals("file", dataSource.getScheme())) {
            return getInfoFromFileUri(dataSource);
        } else {
            TokKnoxLog.e(TAG, "Unsupported image URI of %s", dataSource);
            return null;
        }
    }

    private Attachment.Info getInfoFromContentUri(Uri dataSource) throws FileNotFoundException {
        Cursor cursor = null;
        try {
            // Only the display name is queried, as a file-sharing provider may have no MIME type
            // column; the MIME type comes from the resolver.
            String[] projection = new String[] { MediaStore.Images.ImageColumns.DISPLAY_NAME };
            cursor = resolver.query(dataSource, projection, null, null, null);
            String fileName = null;
            String format = null;
            if(cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                String mimeType = resolver.getType(dataSource);
                if(mimeType != null) {
                    format = MimeTypeUtils.getSubType(mimeType);
                }
            }

            Attachment.Info info = new Attachment.Info();
            info.setFileName(fileName);
            info.setFormat(format);
            // Opening the stream can throw FileNotFoundException, which reaches importFrom's
            // caller; the finally block still closes the cursor.
            fillInImageResolution(info, dataSource);
            return info;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    private Attachment.Info getInfoFromFileUri(Uri dataSource)  throws FileNotFoundException {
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
        info.setFormat(format);
        fillInImageResolution(info, dataSource);
        return info;
    }

    /**
     * Decodes with inJustDecodeBounds, so only the image header is parsed, no pixel memory is
     * allocated, and the sizes arrive in the options object.
     */
    private void fillInImageResolution(Attachment.Info info, Uri imageUri) throws FileNotFoundException {
        // Obtain the image resolution
        BufferedInputStream bins = null;
        try {
            bins = new BufferedInputStream(resolver.openInputStream(imageUri));
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bins, null, bmOptions);
            // If the stream cannot be decoded, BitmapFactory sets outWidth and outHeight to -1,
            // and those values are stored as they are.
            info.setWidth(bmOptions.outWidth);
            info.setHeight(bmOptions.outHeight);
        } finally {
            IOUtils.closeQuietly(bins);
        }
    }

    private Attachment.Info generatePreviewInfo(Uri imageUri, String format, int width, int height) {
        Resources res = context.getResources();
        // The preview limit in pixels comes from a dimension resource, so it follows screen
        // density.
        int boundingBox = res.getDimensionPixelSize(R.dimen.appconfig_message_preview_size);
        // With a box of 240 pixels, a 200x150 image passes both checks and is reused as its own
        // preview. A 300x150 image fails the width check and is scaled down.
        if(width <= boundingBox && height <= boundingBox) {
            // Use the same image for preview
            Attachment.Info info = new Attachment.Info();
            info.setFormat(format);
            info.setWidth(width);
            info.setHeight(height);
            return info;
        }

        // Generate the preview
        Bitmap preview;
        try {
            // Any decode exception is treated the same as a null bitmap: the preview entry becomes
            // null while the import goes on.
            preview = ImageUtils.decodeFromUri(resolver, imageUri, boundingBox);
        } catch (Exception ex) {
            ex.printStackTrace();
            preview = null;
        }
        if(preview == null) {
            TokKnoxLog.e(TAG, "Failed to decode bitmap from %s", imageUri);
            return null;
        }

        // Save the bitmap
        BufferedOutputStream ous = null;
        try {
            // The file is named from the current time in milliseconds, inside tempDir.
            File tmpFile = new File(tempDir, String.format("image-%d.png", System.currentTimeMillis()));
            ous = new BufferedOutputStream(new FileOutputStream(tmpFile));
            // PNG is lossless, so the encoder ignores the quality argument of 100.
            preview.compress(Bitmap.CompressFormat.PNG, 100, ous);

            // Prepare the extended data
            Attachment.Info info = new Attachment.Info();
            info.setWidth(preview.getWidth());
            info.setHeight(preview.getHeight());
            info.setFileName(tmpFile.getAbsolutePath());
            info.setFormat("png");
            // Marks this entry as a generated file that needs cleanup, unlike the reused-image
            // case.
            info.setCleanupRequired(true);
            return info;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(ous);
            // The stream is closed and the bitmap memory freed on every exit. The returned info
            // holds only sizes copied before recycle, so it does not depend on the bitmap.
            preview.recycle();
        }
    }
}
