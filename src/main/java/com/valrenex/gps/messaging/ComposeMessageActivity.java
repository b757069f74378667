/*
 * Abstract base for screens that host a message composer. It acts as the composer's outbox, keeps
 * the added and sent listener lists, and routes picker results by request code to the composer.
 * Subclasses supply the composer fragment and the addNewMessage logic, and they call
 * notifyNewMessageAdded and notifyNewMessageSent to fan events out to the listeners.
 */
package com.valrenex.gps.messaging;

import android.app.Activity;
import android.content.Intent;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.OutBox;
import com.valrenex.tokknox.messaging.ui.MessageComposerFragment;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for screens that compose messages with a {@link MessageComposerFragment}: it is the
 * composer's OutBox, keeps the OutBox listeners and hands the attachments picked in other apps to
 * the composer.
 */
public abstract class ComposeMessageActivity extends TokKnoxActivity implements OutBox {

    /**
     * Request codes of the pickers started for the composer's attachments.
     */
    public static final int ACTIVITY_REQ_PICK_IMAGE = 101;
    public static final int ACTIVITY_REQ_PICK_VIDEO = 102;

    /**
     * Listeners are kept in registration order; the add methods skip a listener that is already
     * present, so each one is notified at most once per event.
     */
    private final List<OnNewMessageAddedListener> addedListeners = new LinkedList<>();
    private final List<OnNewMessageSentListener> sentListeners = new LinkedList<>();

    protected abstract MessageComposerFragment getMessageComposerFragment();

    @Override
    public abstract boolean addNewMessage(List<Attachment> attachments);

    @Override
    public void addOnNewMessageAddedListener(OnNewMessageAddedListener listener) {
        if (!addedListeners.contains(listener)) {
            addedListeners.add(listener);
        }
    }

    @Override
    public void removeOnNewMessageAddedListener(OnNewMessageAddedListener listener) {
        addedListeners.remove(listener);
    }

    @Override
    public void addOnNewMessageSentListener(OnNewMessageSentListener listener) {
        if (!sentListeners.contains(listener)) {
            sentListeners.add(listener);
        }
    }

    @Override
    public void removeOnNewMessageSentListener(OnNewMessageSentListener listener) {
        sentListeners.remove(listener);
    }

    protected void notifyNewMessageAdded(Message message) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException on the live list.
        for (OnNewMessageAddedListener listener : new LinkedList<>(addedListeners)) {
            listener.onNewMessageAdded(this, message);
        }
    }

    protected void notifyNewMessageSent(String messageId, Message message) {
        for (OnNewMessageSentListener listener : new LinkedList<>(sentListeners)) {
            listener.onNewMessageSent(this, messageId, message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MessageComposerFragment composer = getMessageComposerFragment();
        // A pick counts only when the result is OK, it carries a Uri and a composer exists. A
        // cancelled pick for these codes is still consumed here and never reaches the superclass.
        boolean picked = Activity.RESULT_OK == resultCode && data != null && data.getData() != null && composer != null;

        if (ACTIVITY_REQ_PICK_IMAGE == requestCode) {
            if (picked) {
                composer.addImageAttachment(data.getData());
            }
        } else if (ACTIVITY_REQ_PICK_VIDEO == requestCode) {
            if (picked) {
                composer.addVideoAttachment(data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
