/*
 * Stores the listeners and gives subclasses one protected notify method for each
 * UsersSourceListener callback. Each notify method walks a snapshot of the listeners and passes
 * this source as the first argument. Loading and choosing which outcome to report are left to
 * subclasses. The list has no synchronization, so adds, removes and notifications share it
 * unguarded.
 */
package com.valrenex.tokknox.users.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base for {@link UsersSource} implementations: keeps the listeners, and a subclass calls
 * the notify methods when a result arrives.
 */
public abstract class BaseUsersSource implements UsersSource {

    /**
     * Created on the first add; the notify and remove methods tolerate null.
     */
    private List<UsersSourceListener> listeners;

    @Override
    public void addListener(UsersSourceListener listener) {
        // Null is rejected rather than stored, so notify loops never receive a null entry.
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        if (listeners == null)
            listeners = new LinkedList<>();

        // Adding the same listener twice is ignored, so each listener is called once per event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(UsersSourceListener listener) {
        // Null is rejected here too; removing a listener that was never added, or removing before
        // any add, does nothing.
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        if (listeners != null)
            listeners.remove(listener);
    }

    /**
     * A copy is walked, so a listener may remove itself while being called.
     */
    private List<UsersSourceListener> copyListeners() {
        // Returns an empty list when nothing was registered, so the notify loops simply run zero
        // times.
        return (listeners != null) ? new LinkedList<>(listeners) : new LinkedList<UsersSourceListener>();
    }

    /**
     * This and every following notify method call listeners in registration order. An exception
     * thrown by one listener propagates and skips the listeners after it.
     */
    protected void notifyUsersLoaded(UsersList users) {
        for (UsersSourceListener listener : copyListeners())
            listener.onUsersLoaded(this, users);
    }

    protected void notifyUsersNotFoundInCache() {
        for (UsersSourceListener listener : copyListeners())
            listener.onUsersNotFoundInCache(this);
    }

    /**
     * The error is passed through unchanged and may be null.
     */
    protected void notifyUsersFailedToLoad(Exception error) {
        for (UsersSourceListener listener : copyListeners())
            listener.onUsersFailedToLoad(this, error);
    }

    protected void notifyUserLoaded(User user) {
        for (UsersSourceListener listener : copyListeners())
            listener.onUserLoaded(this, user);
    }

    /**
     * Reports a miss by ID; the email variants below report a miss for a lookup by address.
     */
    protected void notifyUserNotFound(String userId) {
        for (UsersSourceListener listener : copyListeners())
            listener.onUserNotFound(this, userId);
    }

    /**
     * The "InCache" variants report a cache-only lookup that found nothing.
     */
    protected void notifyUserNotFoundInCache(String userId) {
        for (UsersSourceListener listener : copyListeners())
            listener.onUserNotFoundInCache(this, userId);
    }

    protected void notifyUserNotFoundByEmail(String email) {
        for (UsersSourceListener listener : copyListeners())
            listener.onUserNotFoundByEmail(this, email);
    }

    protected void notifyUserNotFoundInCacheByEmail(String email) {
        for (UsersSourceListener listener : copyListeners())
            listener.onUserNotFoundInCacheByEmail(this, email);
    }

    /**
     * The group methods mirror the user methods, with the same copying and ordering.
     */
    protected void notifyGroupsLoaded(GroupsList groups) {
        for (UsersSourceListener listener : copyListeners())
            listener.onGroupsLoaded(this, groups);
    }

    protected void notifyGroupsNotFoundInCache() {
        for (UsersSourceListener listener : copyListeners())
            listener.onGroupsNotFoundInCache(this);
    }

    protected void notifyGroupsFailedToLoad(Exception error) {
        for (UsersSourceListener listener : copyListeners())
            listener.onGroupsFailedToLoad(this, error);
    }

    protected void notifyGroupLoaded(Group group) {
        for (UsersSourceListener listener : copyListeners())
            listener.onGroupLoaded(this, group);
    }

    protected void notifyGroupNotFound(String groupId) {
        for (UsersSourceListener listener : copyListeners())
            listener.onGroupNotFound(this, groupId);
    }

    /**
     * Cache miss for a single group, keyed by the ID that was requested.
     */
    protected void notifyGroupNotFoundInCache(String groupId) {
        for (UsersSourceListener listener : copyListeners())
            listener.onGroupNotFoundInCache(this, groupId);
    }
}
