/*
 * Fetches attachments by running a DownloadAttachmentRequest through a SpiceManager bound to
 * AttachmentsService, and reports each outcome to listeners through the base class. start and stop
 * bracket the period in which that manager is running. getCacheCopy does not touch the network: it
 * maps the media type to a storage location and reports whether a file is already there.
 */
package com.valrenex.tokknox.storage.robospice.model;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.messaging.robospice.request.DownloadAttachmentRequest;
import com.valrenex.tokknox.storage.model.BaseAttachmentsSource;
import com.valrenex.tokknox.storage.robospice.AttachmentsService;
import com.valrenex.tokknox.utils.ExternalStorageHelper;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * An attachments source that retrieves files through {@link AttachmentsService}.
 */
public class SpiceAttachmentsSource extends BaseAttachmentsSource {

    private SpiceManager spiceMgr = new SpiceManager(AttachmentsService.class);

    private Context context;

    public SpiceAttachmentsSource(Context ctx) {
        // Keeps only the application context, so the source does not hold on to a short-lived
        // activity.
        this.context = ctx.getApplicationContext();
    }

    /**
     * Start this source and should be called when the context that references this source also starts.
     */
    public void start() {
        spiceMgr.start(context);
    }

    /**
     * Stop this source, which may be called when the context that references this source also stops.
     */
    public void stop() {
        spiceMgr.shouldStop();
    }

    @Override
    public void download(String fileName, String mediaType) {
        if (fileName == null) {
            throw new IllegalArgumentException("Must supply the name of the attachment");
        }

        DownloadAttachmentRequest request =
                new DownloadAttachmentRequest(context, fileName, mediaType);
        // The file name doubles as the request cache key, and a new listener instance carries that
        // name to the callbacks.
        spiceMgr.execute(request, fileName, DurationInMillis.ALWAYS_EXPIRED,
                new AttachmentRequestListener(fileName));
    }

    @Override
    public File getCacheCopy(String fileName, String mediaType) {
        if (fileName == null) {
            throw new IllegalArgumentException("Must supply the name of the attachment");
        }

        File toFile;
        // Media type is matched without regard to case, so "IMAGE" selects the image location,
        // while null or any other value falls through to the generic getFile location.
        if (StringUtils.equalsIgnoreCase("image", mediaType)) {
            toFile = ExternalStorageHelper.getImageFile(context, fileName);
        } else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
            toFile = ExternalStorageHelper.getVideoFile(context, fileName);
        } else if (StringUtils.equalsIgnoreCase("audio", mediaType)) {
            toFile = ExternalStorageHelper.getAudioFile(context, fileName);
        } else {
            toFile = ExternalStorageHelper.getFile(context, fileName);
        }

        // The result is null either when the helper yields no location or when nothing has been
        // stored there yet.
        return (toFile == null || !toFile.exists())? null: toFile;
    }

    /**
     * Bridges RoboSpice callbacks to the base class notifications; it holds the file name because
     * neither callback receives it.
     */
    private class AttachmentRequestListener implements RequestListener<String> {

        private String fileName;

        public AttachmentRequestListener(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            // Every failure, whatever its cause, is reported as not found.
            notifyNotFound(this.fileName);
        }

        @Override
        public void onRequestSuccess(String filePath) {
            notifyDownloadSuccess(this.fileName, filePath);
        }
    }
}
