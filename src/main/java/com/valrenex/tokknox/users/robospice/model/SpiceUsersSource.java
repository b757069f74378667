/*
 * Loads the users list, one user, the groups list or one group through a RoboSpice SpiceManager,
 * and reports each outcome through the notify methods inherited from BaseUsersSource. Each load
 * either reads only the manager's cache or runs a network request wrapped in a CachedSpiceRequest.
 * Network results are stored under the same key that cache reads use: a fixed key for each list,
 * and the raw user ID, email or group ID for single items. The manager has to be started with
 * start before loads run and stopped with stop afterwards. Private listener classes turn RoboSpice
 * success and failure callbacks into those notifications, and a null success result means a cache
 * miss.
 */
package com.valrenex.tokknox.users.robospice.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.users.model.BaseUsersSource;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.GetGroupRequest;
import com.valrenex.tokknox.users.robospice.request.GetGroupsRequest;
import com.valrenex.tokknox.users.robospice.request.GetOrgUsersRequest;
import com.valrenex.tokknox.users.robospice.request.GetUserRequest;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class SpiceUsersSource extends BaseUsersSource {
    /**
     * The network paths write under these fixed keys and the fromCache paths read from them, so
     * both branches of each list load must use the same constant.
     */
    private static final String CACHE_KEY_USERS_LIST = "UsersList";
    private static final String CACHE_KEY_GROUPS_LIST = "GroupsList";

    private Context context;
    /**
     * Requests run through UserApiService once start binds the manager to the context.
     */
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    /**
     * One listener per list type is shared by every list load because list results need no
     * per-call data. Single-item loads create a new listener each time so it remembers which ID or
     * email it belongs to.
     */
    private UsersListRequestListener usersListReqListener = new UsersListRequestListener();
    private GroupsListRequestListener groupsListReqListener = new GroupsListRequestListener();
    /**
     * This is the maximum age accepted by cache-only reads. With the default ALWAYS_RETURNED, a
     * cached entry is returned however old it is.
     */
    private long cacheExpiry = DurationInMillis.ALWAYS_RETURNED;

    public SpiceUsersSource(@NonNull Context context) {
        // Only the application context is kept, so a short-lived context passed in, such as an
        // Activity, isn't held by this long-lived source.
        this.context = context.getApplicationContext();
    }

    public void start() {
        spiceMgr.start(context);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    public void setCacheExpiryDuration(long milliseconds) {
        // Positive durations and the two RoboSpice sentinels are accepted, and every other value
        // throws. For example, 60000 lets cache reads return entries up to one minute old.
        if (milliseconds > 0 || DurationInMillis.ALWAYS_RETURNED == milliseconds || DurationInMillis.ALWAYS_EXPIRED == milliseconds) {
            cacheExpiry = milliseconds;
        } else {
            throw new IllegalArgumentException("Argument out of range");
        }
    }

    @Override
    public void load() {
        load(false);
    }

    @Override
    public void load(boolean fromCache) {
        if (fromCache) {
            // A cache-only read sends both a hit and a miss to onRequestSuccess, and a miss
            // arrives as null.
            spiceMgr.getFromCache(UsersList.class, CACHE_KEY_USERS_LIST, cacheExpiry, usersListReqListener);
        } else {
            GetOrgUsersRequest req = new GetOrgUsersRequest(context);
            // The result is cached under a fixed key with ALWAYS_EXPIRED as its expiry, so a later
            // cache-only load can read it back.
            CachedSpiceRequest<UsersList> cachedReq = new CachedSpiceRequest<>(req, CACHE_KEY_USERS_LIST, DurationInMillis.ALWAYS_EXPIRED);
            // If the network request fails, RoboSpice may hand back the expired cached copy
            // instead of only failing.
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, usersListReqListener);
        }
    }

    @Override
    public void load(@NonNull String userId) {
        load(userId, false);
    }

    @Override
    public void load(@NonNull String userId, boolean fromCache) {
        if (fromCache) {
            // User entries are cached under the bare user ID. The listener gets the ID and a null
            // email, so a miss or a failure is reported by ID.
            spiceMgr.getFromCache(User.class, userId, cacheExpiry, new UserRequestListener(userId, null));
        } else {
            GetUserRequest req = GetUserRequest.byUserId(context, userId);
            // This key must match the one the fromCache branch reads, so a later cache load finds
            // this result.
            CachedSpiceRequest<User> cachedReq = new CachedSpiceRequest<>(req, userId, DurationInMillis.ALWAYS_EXPIRED);
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, new UserRequestListener(userId, null));
        }
    }

    @Override
    public void loadByEmail(@NonNull String email, boolean fromCache) {
        if (fromCache) {
            // The email is used as the cache key. A null ID in the listener makes a miss or
            // failure report by email instead.
            spiceMgr.getFromCache(User.class, email, cacheExpiry, new UserRequestListener(null, email));
        } else {
            GetUserRequest req = GetUserRequest.byEmail(context, email);
            CachedSpiceRequest<User> cachedReq = new CachedSpiceRequest<>(req, email, DurationInMillis.ALWAYS_EXPIRED);
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, new UserRequestListener(null, email));
        }
    }

    @Override
    public void loadGroups() {
        loadGroups(false);
    }

    @Override
    public void loadGroups(boolean fromCache) {
        if (fromCache) {
            spiceMgr.getFromCache(GroupsList.class, CACHE_KEY_GROUPS_LIST, cacheExpiry, groupsListReqListener);
        } else {
            GetGroupsRequest req = new GetGroupsRequest(context);
            CachedSpiceRequest<GroupsList> cachedReq = new CachedSpiceRequest<>(req, CACHE_KEY_GROUPS_LIST, DurationInMillis.ALWAYS_EXPIRED);
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, groupsListReqListener);
        }
    }

    @Override
    public void loadGroup(@NonNull String groupId) {
        loadGroup(groupId, false);
    }

    @Override
    public void loadGroup(@NonNull String groupId, boolean fromCache) {
        if (fromCache) {
            // Groups are cached under the bare group ID, the same key the network branch below
            // writes.
            spiceMgr.getFromCache(Group.class, groupId, cacheExpiry, new GroupRequestListener(groupId));
        } else {
            GetGroupRequest req = new GetGroupRequest(context, groupId);
            CachedSpiceRequest<Group> cachedReq = new CachedSpiceRequest<>(req, groupId, DurationInMillis.ALWAYS_EXPIRED);
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, new GroupRequestListener(groupId));
        }
    }

    @Override
    public void removeUserCache(@NonNull String userId) {
        // Only the entry stored under this user ID is removed. A copy of the same user cached
        // under an email key is left in place.
        Future<?> future = spiceMgr.removeDataFromCache(User.class, userId);
        try {
            // The call waits at most one second. A timeout, interruption or failure is only
            // printed, so the entry may still be cached when this returns.
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failure is passed on through notifyUsersFailedToLoad. A null result means the cache held
     * nothing.
     */
    private class UsersListRequestListener implements RequestListener<UsersList> {
        @Override
        public void onRequestFailure(SpiceException e) {
            if (e != null) {
                e.printStackTrace();
            }
            notifyUsersFailedToLoad(e);
        }

        @Override
        public void onRequestSuccess(UsersList result) {
            if (result != null) {
                notifyUsersLoaded(result);
            } else {
                notifyUsersNotFoundInCache();
            }
        }
    }

    /**
     * Exactly one of userId and email is expected to be set, and it decides which notification is
     * sent. If both were null, neither callback would notify anything.
     */
    private class UserRequestListener implements RequestListener<User> {
        private String userId;
        private String email;

        public UserRequestListener(String userId, String email) {
            this.userId = userId;
            this.email = email;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            if (e != null) {
                e.printStackTrace();
            }
            // Any failure, whatever its cause, is reported as the user not being found.
            if (userId != null) {
                notifyUserNotFound(userId);
            } else if (email != null) {
                notifyUserNotFoundByEmail(email);
            }
        }

        @Override
        public void onRequestSuccess(User result) {
            if (result != null) {
                notifyUserLoaded(result);
            } else if (userId != null) {
                notifyUserNotFoundInCache(userId);
            } else if (email != null) {
                notifyUserNotFoundInCacheByEmail(email);
            }
        }
    }

    /**
     * Like the users list listener, this one passes the failure on through
     * notifyGroupsFailedToLoad, even when e is null.
     */
    private class GroupsListRequestListener implements RequestListener<GroupsList> {
        @Override
        public void onRequestFailure(SpiceException e) {
            if (e != null) {
                e.printStackTrace();
            }
            notifyGroupsFailedToLoad(e);
        }

        @Override
        public void onRequestSuccess(GroupsList result) {
            if (result != null) {
                notifyGroupsLoaded(result);
            } else {
                notifyGroupsNotFoundInCache();
            }
        }
    }

    private class GroupRequestListener implements RequestListener<Group> {
        private String groupId;

        public GroupRequestListener(String groupId) {
            this.groupId = groupId;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            if (e != null) {
                e.printStackTrace();
                // Only a TokKnoxApiException cause whose error message equals "Group not found",
                // ignoring case, sends a notification. Every other failure is printed and reported
                // nowhere.
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof TokKnoxApiException) {
                    if (StringUtils.equalsIgnoreCase("Group not found", ((TokKnoxApiException)cause).getErrorMessage())) {
                        notifyGroupNotFound(groupId);
                    }
                }
            }
        }

        @Override
        public void onRequestSuccess(Group result) {
            if (result != null) {
                notifyGroupLoaded(result);
            } else {
                // A null result comes only from a cache-only read that found nothing under this
                // group ID.
                notifyGroupNotFoundInCache(groupId);
            }
        }
    }
}
