/*
 * Supplies the listener bookkeeping shared by attachment sources, so a subclass only implements
 * download and getCacheCopy and calls the notify methods when a result arrives.
 */
package com.valrenex.tokknox.storage.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base for {@link AttachmentsSource} implementations.
 */
public abstract class BaseAttachmentsSource implements AttachmentsSource {

    /**
     * Created lazily on the first add; it stays null for a source that never had a listener, and
     * both the notify and remove methods tolerate that.
     */
    private List<AttachmentsSourceListener> listeners;

    @Override
    public void addListener(AttachmentsSourceListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        if (listeners == null)
            listeners = new LinkedList<>();

        // Adding the same listener twice is ignored, so each listener is called at most once per
        // event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(AttachmentsSourceListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        if (listeners != null)
            listeners.remove(listener);
    }

    protected void notifyDownloadSuccess(String fileName, String pathToDownloadedFile) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        // Listeners are called in the order they were added, synchronously on the thread that
        // calls notify. A copy is walked, so a listener may remove itself from its callback.
        for (AttachmentsSourceListener listener : new ArrayList<>(listeners))
            listener.onAttachmentDownloaded(this, fileName, pathToDownloadedFile);
    }

    protected void notifyNotFound(String fileName) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (AttachmentsSourceListener listener : new ArrayList<>(listeners))
            listener.onAttachmentNotFound(this, fileName);
    }
}
