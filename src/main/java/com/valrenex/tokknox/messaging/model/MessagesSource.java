/*
 * Contract of a source of message lists that reports its results only through registered
 * listeners; every load method returns void. Conversation history with a user or a group, unread
 * messages and recent messages each have a loaded callback and a not-found-in-cache callback.
 * History failures share one callback that carries the user or group ID. Each load also comes with
 * an overload that adds a fromCache flag.
 */
package com.valrenex.tokknox.messaging.model;

/**
 * Source of message lists: conversation history with a user or a group, unread and recent
 * messages. Results are reported to the listeners.
 */
public interface MessagesSource {

    /**
     * Each callback receives the source first, so one listener can serve several sources.
     */
    interface MessagesSourceListener {
        void onUserMessagesListLoaded(MessagesSource source, String otherId, MessagesList messages);

        /**
         * Reported instead of onUserMessagesListLoaded, with the same user ID.
         */
        void onUserMessagesListNotFoundInCache(MessagesSource source, String otherId);

        void onGroupMessagesListLoaded(MessagesSource source, String groupId, MessagesList messages);

        void onGroupMessagesListNotFoundInCache(MessagesSource source, String groupId);

        /**
         * @param otherId the user or group ID of the history that failed to load
         * @param error   the cause, or null when unknown
         */
        void onMessagesListFailedToLoad(MessagesSource source, String otherId, Exception error);

        void onUnreadMessagesLoaded(MessagesSource source, MessagesList messages);

        void onUnreadMessagesNotFoundInCache(MessagesSource source);

        void onRecentMessagesLoaded(MessagesSource source, MessagesList messages);

        void onRecentMessagesNotFoundInCache(MessagesSource source);
    }

    /**
     * Listener with empty callbacks, for subclasses that override only what they need.
     */
    class SimpleMessagesSourceListener implements MessagesSourceListener {
        @Override
        public void onUserMessagesListLoaded(MessagesSource source, String otherId, MessagesList messages) {
        }

        @Override
        public void onUserMessagesListNotFoundInCache(MessagesSource source, String otherId) {
        }

        @Override
        public void onGroupMessagesListLoaded(MessagesSource source, String groupId, MessagesList messages) {
        }

        @Override
        public void onGroupMessagesListNotFoundInCache(MessagesSource source, String groupId) {
        }

        @Override
        public void onMessagesListFailedToLoad(MessagesSource source, String otherId, Exception error) {
        }

        @Override
        public void onUnreadMessagesLoaded(MessagesSource source, MessagesList messages) {
        }

        @Override
        public void onUnreadMessagesNotFoundInCache(MessagesSource source) {
        }

        @Override
        public void onRecentMessagesLoaded(MessagesSource source, MessagesList messages) {
        }

        @Override
        public void onRecentMessagesNotFoundInCache(MessagesSource source) {
        }
    }

    void addListener(MessagesSourceListener listener);

    void removeListener(MessagesSourceListener listener);

    /**
     * start and count pick the page of history; the MessagesList passed to the callback carries
     * the server's grand total, which allows the next page to be asked for.
     */
    void loadUserMessagesList(String userId, int start, int count);

    void loadUserMessagesList(String userId, int start, int count, boolean fromCache);

    void loadGroupMessagesList(String groupId, int start, int count);

    void loadGroupMessagesList(String groupId, int start, int count, boolean fromCache);

    /**
     * The result arrives through onUnreadMessagesLoaded or onUnreadMessagesNotFoundInCache.
     */
    void getUnreadMessages();

    void getUnreadMessages(boolean fromCache);

    void getRecentMessages();

    void getRecentMessages(boolean fromCache);
}
