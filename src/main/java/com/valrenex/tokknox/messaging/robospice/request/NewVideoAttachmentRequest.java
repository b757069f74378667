/*
 * Does its work on the device despite the method name loadDataFromNetwork. It copies the video
 * behind the URI to a new temporary file and works out its format. It then builds an
 * AttachmentsList holding an optional thumbnail attachment first and the video attachment last.
 * Both attachments are marked for cleanup, so NewMessageRequest deletes each file once its upload
 * succeeds.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Creates the attachments for a video URI: a PNG still of the video as its preview (left out when
 * no still can be made) and a copy of the video, both as files in the temporary files directory.
 */
public class NewVideoAttachmentRequest extends SpiceRequest<AttachmentsList> {

    private static final String TAG = "NewVideoAttReq";

    private Uri videoUri;
    private Context context;

    public NewVideoAttachmentRequest(@NonNull Context context, @NonNull Uri videoUri) {
        super(AttachmentsList.class);
        // The application context is kept so that the request does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.videoUri = videoUri;
    }

    @Override
    public AttachmentsList loadDataFromNetwork() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        TokKnoxLog.i(TAG, "Attachment URI: %s", videoUri);

        File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
        // Without a temporary directory nothing can be written, so the request fails before the
        // video is read.
        if (tempDir == null) {
            throw new IOException("Failed to access temporary directory!");
        }
        // The temp file name starts with the UTC year, month, day, a T, hour, minute, second and a
        // hyphen, followed by the random part createTempFile adds. The null suffix gives the file
        // a .tmp extension.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss-", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        File videoFile = File.createTempFile(df.format(new Date()), null, tempDir);

        // Both streams are closed in finally whether or not the copy succeeds.
        InputStream ins = resolver.openInputStream(videoUri);
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(videoFile));
            IOUtils.copy(ins, os);
        } finally {
            IOUtils.closeQuietly(ins);
            IOUtils.closeQuietly(os);
        }

        // The format is the MIME subtype, from the resolver or else from the file extension
        String mimeType = resolver.getType(videoUri);
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(videoUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // substringAfter keeps the subtype, so video/3gpp gives 3gpp. When the type is null or has
        // no slash the result is blank, and mp4 is used instead.
        String format = StringUtils.defaultIfBlank(StringUtils.substringAfter(mimeType, "/"), "mp4");

        // Capacity two fits the thumbnail and the video.
        AttachmentsList result = new AttachmentsList(2);

        // The still is made from the copied file's path because this helper takes a file path, not
        // a URI.
        Bitmap still = android.media.ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                MediaStore.Video.Thumbnails.MINI_KIND);
        if (still != null) {
            // The preview lies next to the video under the same name plus .small, in the same
            // temporary directory.
            File previewFile = new File(videoFile.getAbsolutePath() + ".small");
            BufferedOutputStream previewOs = null;
            try {
                previewOs = new BufferedOutputStream(new FileOutputStream(previewFile));
                // PNG is lossless, so the quality argument 100 has no effect.
                still.compress(Bitmap.CompressFormat.PNG, 100, previewOs);
            } finally {
                IOUtils.closeQuietly(previewOs);
            }
            Attachment.Info info = new Attachment.Info();
            info.setFormat("png");
            info.setWidth(still.getWidth());
            info.setHeight(still.getHeight());
            info.setFileName(previewFile.getAbsolutePath());
            info.setCleanupRequired(true);
            Attachment thumbnail = new Attachment();
            thumbnail.setType("thumbnail");
            thumbnail.setInfo(info);
            result.add(thumbnail);
            // The bitmap's pixels are released once its size has been read and the file written.
            still.recycle();
        } else {
            TokKnoxLog.w(TAG, "No still could be made of video %s", videoUri);
        }

        Attachment.Info info = new Attachment.Info();
        info.setFormat(format);
        info.setFileName(videoFile.getAbsolutePath());
        // No width, height or duration is set for the video, so NewMessageRequest sends none of
        // those fields for it.
        info.setCleanupRequired(true);
        Attachment video = new Attachment();
        video.setType("video");
        video.setInfo(info);
        result.add(video);
        return result;
    }
}
