package com.valrenex.tokknox.messaging.robospice.request;

import android.content.Context;
import android.net.Uri;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ExternalStorageHelper;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This request is used for downloading an attachment file from the server.
 * We set up the request so it downloads the file to a temporary file and
 * afterwards we rename this temporary file to its correct file name (we don't
 * want to mess with anyone looking for the attachment file in its proper
 * location and finding the file still downloading).
 */
public class DownloadAttachmentRequest extends TokKnoxApiRequest<String> {

    private static final String URL_FORMAT = "%sgetFile?fileName=%s";

    private static final String TAG = "DownloadAttachReq";

    private File attachmentFile;
    private Context context;

    /**
     * Any mediaType other than image, audio or video, including null, goes to the generic file
     * location. Case is ignored.
     */
    public static File getDestinationFile(Context context, String fileName, String mediaType) {
        File attachmentFile;

        if (StringUtils.equalsIgnoreCase(mediaType, "image")) {
            attachmentFile = ExternalStorageHelper.getImageFile(context, fileName);
        } else if (StringUtils.equalsIgnoreCase(mediaType, "audio")) {
            attachmentFile = ExternalStorageHelper.getAudioFile(context, fileName);
        } else if (StringUtils.equalsIgnoreCase(mediaType, "video")) {
            attachmentFile = ExternalStorageHelper.getVideoFile(context, fileName);
        } else {
            attachmentFile = ExternalStorageHelper.getFile(context, fileName);
        }
        return attachmentFile;
    }

    public DownloadAttachmentRequest(Context context, String fileName, String mediaType) {
        super(String.class);
        if (context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }
        if (fileName == null) {
            throw new IllegalArgumentException("Must supply the name of the file");
        }
        // Only the application context is kept, so the request does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.attachmentFile = getDestinationFile(context, fileName, mediaType);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // Only the last path part of the destination file is sent as fileName, URL encoded.
        builder.url(String.format(URL_FORMAT, serverBaseUrl, Uri.encode(attachmentFile.getName())));
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        String path = null;

        File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
        if (tempDir == null) {
            throw new IOException("Unable to access temporary files directory");
        }
        // Each download gets its own temp file, so two downloads of the same name do not share one.
        File tempFile = File.createTempFile("download", null, tempDir);
        BufferedOutputStream os = null;
        InputStream ins = null;
        try {
            ins = response.body().byteStream();
            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            IOUtils.copy(ins, os);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            if (!tempFile.delete()) {
                TokKnoxLog.e(TAG, "Failed to clean up temporary file %s after write failure!", tempFile.getAbsolutePath());
            }
            throw ioe;
        } finally {
            IOUtils.closeQuietly(ins);
            IOUtils.closeQuietly(os);
        }

        // If we're here, it means the attachment has been stored as temporary file
        // and we now need to rename it to the attachment file name, so that the
        // attachment file only appears once it is complete
        if (tempFile.renameTo(attachmentFile)) {
            path = attachmentFile.getAbsolutePath();
        } else {
            TokKnoxLog.e(TAG, "Failed to rename temporary file %s to attachment file %s!", tempFile.getAbsolutePath(), attachmentFile.getAbsolutePath());
        }

        return path;
    }

}
