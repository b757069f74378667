package com.valrenex.tokknox.messaging.robospice.request;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ImageUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

/**
 * <p>
 * This class is used for creating a pair of attachments based on an image URI.
 * The resulting pair are:
 * <ol>
 *     <li>A smaller image, used as a preview/thumbnail of the original image</li>
 *     <li>A copy of the original image</li>
 * </ol>
 * Both of the images are created as files in the temporary files directory
 * and are described as PNG attachments.
 * <p>
 * When the request is fulfilled, both attachment instances are filled with
 * the file information and put into a list of length 2.
 */
public class NewImageAttachmentRequest extends SpiceRequest<AttachmentsList> {

    /**
     * Longest edge in pixels above which a scaled preview is made. For example, a 100x80 image is
     * used as its own preview.
     */
    private static final int DESIRED_PREVIEW_SIZE = 128;

    private static final String TAG = "NewImageAttReq";

    private Uri imageUri;
    private Context context;

    public NewImageAttachmentRequest(@NonNull Context context, @NonNull Uri imageUri) {
        super(AttachmentsList.class);
        // Only the application context is kept, because the request can run longer than the
        // caller.
        this.context = context.getApplicationContext();
        this.imageUri = imageUri;
    }

    @Override
    public AttachmentsList loadDataFromNetwork() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        TokKnoxLog.i(TAG, "Attachment URI: %s", imageUri);

        // We first save the image from the URI into a temporary file
        File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
        if (tempDir == null) {
            throw new IOException("Failed to access temporary directory!");
        }
        // Construct the path for the temporary file
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss-", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String prefix = df.format(new Date());
        File imageFile = File.createTempFile(prefix, null, tempDir);

        // If the content cannot be read, the temp file has already been created and is left in
        // place.
        InputStream ins = resolver.openInputStream(imageUri);
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(imageFile));
            IOUtils.copy(ins, os);
        } finally {
            IOUtils.closeQuietly(ins);
            IOUtils.closeQuietly(os);
        }

        // Check the image's size
        BufferedInputStream bins = null;
        BitmapFactory.Options options;
        try {
            bins = new BufferedInputStream(new FileInputStream(imageFile));
            options = new BitmapFactory.Options();
            // Reads only the dimensions, without decoding pixels. If the format is not recognised,
            // the width and height are -1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bins, null, options);
        } finally {
            IOUtils.closeQuietly(bins);
        }
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        if (imageWidth <= 0 || imageHeight <= 0) {
            // Not a decodable image: the copy is removed before failing
            imageFile.delete();
            throw new IOException("Failed to decode bounds of the image!");
        }

        // Create the preview file, either as the original image itself,
        // or a scaled PNG version of it...
        File previewFile;
        boolean previewNeedCleanup = false;
        int previewWidth;
        int previewHeight;
        // If either side is larger than the limit, a preview is made. A 300x100 image gets one.
        if (imageWidth > DESIRED_PREVIEW_SIZE || imageHeight > DESIRED_PREVIEW_SIZE) {
            // Create the scaled version from the original image
            previewFile = new File(imageFile.getAbsolutePath() + ".small");
            Uri previewUri = Uri.fromFile(imageFile);
            // Decode a downscaled bitmap through the file's URI
            Bitmap bm = ImageUtils.decodeFromUri(resolver, previewUri, DESIRED_PREVIEW_SIZE);
            if (bm != null) {
                previewWidth = bm.getWidth();
                previewHeight = bm.getHeight();
                BufferedOutputStream previewOs = null;
                try {
                    previewOs = new BufferedOutputStream(new FileOutputStream(previewFile));
                    bm.compress(Bitmap.CompressFormat.PNG, 100, previewOs);
                    // Cleanup is marked only after compress has run, so a failed write leaves the
                    // flag false.
                    previewNeedCleanup = true;
                } finally {
                    IOUtils.closeQuietly(previewOs);
                    bm.recycle();
                }
            } else {
                // If the bitmap cannot be decoded, the copied file is removed before failing, so
                // nothing is left behind.
                imageFile.delete();
                throw new IOException("Failed to decode bitmap from its resized version!");
            }
        } else {
            // A small image is used as its own preview. Cleanup stays false here because the copy
            // is already marked for cleanup, which avoids deleting the same file twice.
            previewFile = imageFile;
            previewWidth = imageWidth;
            previewHeight = imageHeight;
        }

        // We return as a result the pair for the files
        AttachmentsList result = new AttachmentsList(2);
        Attachment.Info info = new Attachment.Info();
        // Create the preview/thumbnail attachment
        info.setFormat("png");
        info.setWidth(previewWidth);
        info.setHeight(previewHeight);
        info.setFileName(previewFile.getAbsolutePath());
        info.setCleanupRequired(previewNeedCleanup);
        Attachment thumbnail = new Attachment();
        thumbnail.setType("thumbnail");
        thumbnail.setInfo(info);
        result.add(thumbnail);

        info = new Attachment.Info();
        info.setFormat("png");
        info.setWidth(imageWidth);
        info.setHeight(imageHeight);
        // The full image is a raw copy that is never resized, despite what the log line below
        // says. Its dimensions are the original ones.
        info.setFileName(imageFile.getAbsolutePath());
        info.setCleanupRequired(true);
        Attachment img = new Attachment();
        img.setType("image");
        img.setInfo(info);
        result.add(img);
        TokKnoxLog.i(TAG, "Preview %dx%d created at %s", previewWidth, previewHeight, previewFile.getAbsolutePath());
        TokKnoxLog.i(TAG, "Resized image %dx%d created at %s", imageWidth, imageHeight, imageFile.getAbsolutePath());
        return result;
    }


}
