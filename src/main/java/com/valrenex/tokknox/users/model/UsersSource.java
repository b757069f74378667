package com.valrenex.tokknox.users.model;

/**
 * A source of the organization's users and groups. Every load is asynchronous; its outcome is
 * reported to the registered listeners.
 */
public interface UsersSource {

    /**
     * Receives the outcomes of the loads.
     */
    interface UsersSourceListener {
        void onUsersLoaded(UsersSource source, UsersList users);

        void onUsersNotFoundInCache(UsersSource source);

        /**
         * @param error the cause, or null when unknown
         */
        void onUsersFailedToLoad(UsersSource source, Exception error);

        void onUserLoaded(UsersSource source, User user);

        void onUserNotFound(UsersSource source, String userId);

        void onUserNotFoundInCache(UsersSource source, String userId);

        void onUserNotFoundByEmail(UsersSource source, String email);

        void onUserNotFoundInCacheByEmail(UsersSource source, String email);

        void onGroupsLoaded(UsersSource source, GroupsList groups);

        void onGroupsNotFoundInCache(UsersSource source);

        /**
         * @param error the cause, or null when unknown
         */
        void onGroupsFailedToLoad(UsersSource source, Exception error);

        void onGroupLoaded(UsersSource source, Group group);

        void onGroupNotFound(UsersSource source, String groupId);

        void onGroupNotFoundInCache(UsersSource source, String groupId);
    }

    /**
     * Ignores every outcome, so a subclass overrides only the callbacks it needs.
     */
    class SimpleUsersSourceListener implements UsersSourceListener {
        @Override
        public void onUsersLoaded(UsersSource source, UsersList users) {
        }

        @Override
        public void onUsersNotFoundInCache(UsersSource source) {
        }

        @Override
        public void onUsersFailedToLoad(UsersSource source, Exception error) {
        }

        @Override
        public void onUserLoaded(UsersSource source, User user) {
        }

        @Override
        public void onUserNotFound(UsersSource source, String userId) {
        }

        @Override
        public void onUserNotFoundInCache(UsersSource source, String userId) {
        }

        @Override
        public void onUserNotFoundByEmail(UsersSource source, String email) {
        }

        @Override
        public void onUserNotFoundInCacheByEmail(UsersSource source, String email) {
        }

        @Override
        public void onGroupsLoaded(UsersSource source, GroupsList groups) {
        }

        @Override
        public void onGroupsNotFoundInCache(UsersSource source) {
        }

        @Override
        public void onGroupsFailedToLoad(UsersSource source, Exception error) {
        }

        @Override
        public void onGroupLoaded(UsersSource source, Group group) {
        }

        @Override
        public void onGroupNotFound(UsersSource source, String groupId) {
        }

        @Override
        public void onGroupNotFoundInCache(UsersSource source, String groupId) {
        }
    }

    void addListener(UsersSourceListener listener);

    void removeListener(UsersSourceListener listener);

    /**
     * Loads all users of the current organization from the network.
     */
    void load();

    /**
     * Loads all users of the current organization, from the cache alone when fromCache is true.
     */
    void load(boolean fromCache);

    void load(String userId);

    void load(String userId, boolean fromCache);

    void loadByEmail(String email, boolean fromCache);

    void loadGroups();

    void loadGroups(boolean fromCache);

    void loadGroup(String groupId);

    void loadGroup(String groupId, boolean fromCache);

    /**
     * Drops the cached copy of the user, so the next load reads it from the network.
     */
    void removeUserCache(String userId);
}
