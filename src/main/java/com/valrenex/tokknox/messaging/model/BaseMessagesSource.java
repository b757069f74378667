/*
 * Base for message sources that keeps the listeners and sends each result to them; subclasses do
 * the loading and call the protected notify methods. Each notify method iterates over a snapshot
 * of the list, so a listener may add or remove listeners from inside a callback. A listener added
 * during a notification first hears the next event, and one removed during it still receives the
 * current event.
 */
package com.valrenex.tokknox.messaging.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base for {@link MessagesSource} implementations: keeps the listeners and notifies them.
 */
public abstract class BaseMessagesSource implements MessagesSource {

    /**
     * Null until the first addListener; removeListener and copyOfListeners both treat null as an
     * empty list.
     */
    private List<MessagesSourceListener> listeners;

    @Override
    public void addListener(MessagesSourceListener listener) {
        // A null listener is rejected here and in removeListener, so the list never holds null.
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        if (listeners == null)
            listeners = new LinkedList<>();

        // contains compares by equals, so registering the same listener twice keeps one entry and
        // it is called once per event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(MessagesSourceListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        // Removing a listener that was never added, or removing before any were added, does
        // nothing.
        if (listeners != null)
            listeners.remove(listener);
    }

    /**
     * With no listeners an empty list comes back and the notify loops simply run zero times; each
     * call copies the whole list.
     */
    private List<MessagesSourceListener> copyOfListeners() {
        // A listener may remove itself while being notified
        return listeners == null ? new LinkedList<MessagesSourceListener>() : new LinkedList<>(listeners);
    }

    /**
     * Passes this as the source so that a listener shared by several sources can tell which one
     * reported.
     */
    protected void notifyUserMessagesListLoaded(String userId, MessagesList messages) {
        for (MessagesSourceListener listener : copyOfListeners())
            listener.onUserMessagesListLoaded(this, userId, messages);
    }

    protected void notifyUserMessagesListNotInCache(String userId) {
        for (MessagesSourceListener listener : copyOfListeners())
            listener.onUserMessagesListNotFoundInCache(this, userId);
    }

    protected void notifyGroupMessagesListLoaded(String groupId, MessagesList messages) {
        for (MessagesSourceListener listener : copyOfListeners())
            listener.onGroupMessagesListLoaded(this, groupId, messages);
    }

    protected void notifyGroupMessagesListNotInCache(String groupId) {
        for (MessagesSourceListener listener : copyOfListeners())
            listener.onGroupMessagesListNotFoundInCache(this, groupId);
    }

    protected void notifyMessagesListFailedToLoad(String otherId, Exception error) {
        for (MessagesSourceListener listener : copyOfListeners())
            listener.onMessagesListFailedToLoad(this, otherId, error);
    }

    protected void notifyUnreadMessages(MessagesList messages) {
        for (MessagesSourceListener listener : copyOfListeners())
            listener.onUnreadMessagesLoaded(this, messages);
    }

    protected void notifyUnreadMessagesNotInCache() {
        for (MessagesSourceListener listener : copyOfListeners())
            listener.onUnreadMessagesNotFoundInCache(this);
    }

    protected void notifyRecentMessages(MessagesList messages) {
        for (MessagesSourceListener listener : copyOfListeners())
            listener.onRecentMessagesLoaded(this, messages);
    }

    protected void notifyRecentMessagesNotInCache() {
        for (MessagesSourceListener listener : copyOfListeners())
            listener.onRecentMessagesNotFoundInCache(this);
    }
}
