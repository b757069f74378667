/*
 * Defines the contract for fetching attachments by file name. A caller registers a listener and
 * calls download, then later receives either onAttachmentDownloaded with the local path or
 * onAttachmentNotFound. getCacheCopy lets a caller check for an already stored copy first; it
 * takes the same name and media type as download, so both resolve to the same location.
 * SimpleAttachmentsSourceListener gives empty bodies for both callbacks, so a subclass overrides
 * only the one it needs.
 */
package com.valrenex.tokknox.storage.model;

import java.io.File;

/**
 * A source of downloadable and viewable attachments.
 */
public interface AttachmentsSource {

    /**
     * A listener for download completion events.
     */
    public static interface AttachmentsSourceListener {
        /**
         * Called when the download of the specified file has finished.
         *
         * @param source this source
         * @param attName the file name of the attachment that has been downloaded
         * @param pathToDownloadedFile the fully-qualified path to the downloaded file
         */
        public void onAttachmentDownloaded(AttachmentsSource source,
                                           String attName,
                                           String pathToDownloadedFile);

        /**
         * Called when the source fails to locate the attachment with the specified name in the storage used by this source.
         *
         * @param source this source
         * @param attName the file name of the attachment that this source failed to retrieve
         */
        public void onAttachmentNotFound(AttachmentsSource source, String attName);
    }

    /**
     * A simple implementation of {@link AttachmentsSourceListener}.
     */
    public static class SimpleAttachmentsSourceListener implements AttachmentsSourceListener {
        /**
         * Empty on purpose; a download completion is ignored unless a subclass overrides this.
         */
        @Override
        public void onAttachmentDownloaded(AttachmentsSource source,
                                           String attName,
                                           String pathToDownloadedFile) {
            //Override as you wish
        }

        /**
         * Also empty on purpose, so by default a failed lookup is dropped without notice.
         */
        @Override
        public void onAttachmentNotFound(AttachmentsSource source, String attName) {
            //Override as you wish
        }
    }

    /**
     * Download the attachment with specified file name from the source asynchronously.
     *
     * @param fileName name of the attachment file
     * @param mediaType the type of the media content
     */
    public void download(String fileName, String mediaType);

    /**
     * Return a cached copy of specified attachment (if any) from the underlying storage.
     *
     * @param fileName name of the attachment file
     * @param mediaType the type of the media content
     *
     * @return a locally-cached copy, or null
     */
    public File getCacheCopy(String fileName, String mediaType);

    /**
     * Add the listener to this source.
     * @param listener instance of {@link AttachmentsSourceListener}
     */
    public void addListener(AttachmentsSourceListener listener);

    /**
     * Remove the listener from this source.
     * @param listener instance of {@link AttachmentsSourceListener}
     */
    public void removeListener(AttachmentsSourceListener listener);
}
