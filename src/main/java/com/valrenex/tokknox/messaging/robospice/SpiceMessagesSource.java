/*
 * Loads message lists for a user, a group, unread messages or recent messages through a robospice
 * SpiceManager bound to MessagingApiService. Each public load either reads the list stored under a
 * cache key, using the configurable expiry, or runs the matching network request wrapped so its
 * result is cached under that key. Results reach observers through the base class's notify
 * methods, via listeners that turn a null list into a not-in-cache notice. start must be called
 * with a context before any load, and stop ends the manager.
 */
package com.valrenex.tokknox.messaging.robospice;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.messaging.model.BaseMessagesSource;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.robospice.request.GetGroupHistoryRequest;
import com.valrenex.tokknox.messaging.robospice.request.GetRecentMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.GetUnreadMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.GetUserHistoryRequest;

/**
 * Implementation of a messages source based on robospice. This implementation of
 * {@link BaseMessagesSource} uses a robospice {@link SpiceManager spice manager}
 * for handling the various requests.
 */
public class SpiceMessagesSource extends BaseMessagesSource {

    /**
     * Fixed cache keys for the two lists that have no user or group ID to key on.
     */
    private static final String CACHE_KEY_UNREAD_MESSAGES = "UnreadMessages";
    private static final String CACHE_KEY_RECENT_MESSAGES = "RecentMessages";

    /**
     * Requests run through MessagingApiService, so lists are persisted by the MessagesList
     * persister that service registers.
     */
    private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);

    /**
     * Expiry used only by cache reads; the default ALWAYS_RETURNED hands back a stored list
     * whatever its age.
     */
    private long cacheExpiry = DurationInMillis.ALWAYS_RETURNED;

    public void start(Context applicationContext) {
        // Starts the manager with the given context; pair it with stop.
        spiceMgr.start(applicationContext);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    public void setCacheExpiryDuration(long milliseconds){
        // Accepts any positive duration or either special constant, and any other value throws:
        // for example 60000 keeps cached lists for one minute, while -5 throws.
        if(milliseconds > 0 || DurationInMillis.ALWAYS_RETURNED == milliseconds || DurationInMillis.ALWAYS_EXPIRED == milliseconds) {
            cacheExpiry = milliseconds;
        } else {
            throw new IllegalArgumentException("Argument out of range");
        }
    }

    @Override
    public void loadUserMessagesList(String userId, int start, int count) {
        loadUserMessagesList(userId, start, count, false);
    }

    @Override
    public void loadUserMessagesList(String userId, int start, int count, boolean fromCache) {
        // Null is rejected because the ID is both the request parameter and the cache key.
        if (userId == null) {
            throw new IllegalArgumentException("Must supply the user ID");
        }
        // The cache read ignores start and count: only one list is kept per user ID, the one the
        // last network load stored.
        if (fromCache) {
            spiceMgr.getFromCache(MessagesList.class, userId, cacheExpiry, new MessagesListRequestListener(userId, false));
        } else {
            GetUserHistoryRequest req = new GetUserHistoryRequest(userId, start, count);
            // ALWAYS_EXPIRED is passed as the expiry. Because the request accepts a dirty cache, a
            // stored list may be delivered before the network result comes in.
            CachedSpiceRequest<MessagesList> cachedReq = new CachedSpiceRequest<MessagesList>(req, userId, DurationInMillis.ALWAYS_EXPIRED);
            cachedReq.setAcceptingDirtyCache(true);
            // A fresh listener per call carries the user ID so the result is reported against it.
            spiceMgr.execute(cachedReq,
                    new MessagesListRequestListener(userId, false));
        }
    }

    @Override
    public void loadGroupMessagesList(String groupId, int start, int count) {
        loadGroupMessagesList(groupId, start, count, false);
    }

    @Override
    public void loadGroupMessagesList(String groupId, int start, int count, boolean fromCache) {
        if(groupId == null)
            throw new IllegalArgumentException("Must supply the group ID");
        if(fromCache) {
            // Group lists share the MessagesList cache with user lists, keyed by the group ID
            // alone.
            spiceMgr.getFromCache(MessagesList.class, groupId, cacheExpiry, new MessagesListRequestListener(groupId, true));
        } else {
            GetGroupHistoryRequest req = new GetGroupHistoryRequest(groupId, start, count);
            CachedSpiceRequest<MessagesList> cachedReq = new CachedSpiceRequest<MessagesList>(req, groupId, DurationInMillis.ALWAYS_EXPIRED);
            cachedReq.setAcceptingDirtyCache(true);
            // isGroup true routes the result to the group notify methods.
            spiceMgr.execute(cachedReq,
                    new MessagesListRequestListener(groupId, true));
        }
    }

    @Override
    public void getUnreadMessages() {
        getUnreadMessages(false);
    }

    @Override
    public void getUnreadMessages(boolean fromCache) {
        if(fromCache) {
            // Shares unreadMsgListener with the network path, so both report through the same
            // notify methods.
            spiceMgr.getFromCache(MessagesList.class, CACHE_KEY_UNREAD_MESSAGES, cacheExpiry, unreadMsgListener);
        } else {
            GetUnreadMessagesRequest req = new GetUnreadMessagesRequest();
            CachedSpiceRequest<MessagesList> cachedReq = new CachedSpiceRequest<MessagesList>(req, CACHE_KEY_UNREAD_MESSAGES, DurationInMillis.ALWAYS_EXPIRED);
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, unreadMsgListener);
        }

    }

    @Override
    public void getRecentMessages() {
        getRecentMessages(false);
    }

    @Override
    public void getRecentMessages(boolean fromCache) {
        if(fromCache) {
            spiceMgr.getFromCache(MessagesList.class, CACHE_KEY_RECENT_MESSAGES, cacheExpiry, recentMsgListener);
        } else {
            CachedSpiceRequest<MessagesList> cachedReq = new CachedSpiceRequest<MessagesList>(new GetRecentMessagesRequest(), CACHE_KEY_RECENT_MESSAGES, DurationInMillis.ALWAYS_EXPIRED);
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, recentMsgListener);
        }
    }

    /**
     * Reports a user or group list result against its ID; isGroup picks which notify methods are
     * used.
     */
    private class MessagesListRequestListener implements RequestListener<MessagesList> {
        private String id;
        private boolean isGroup;

        public MessagesListRequestListener(String id, boolean isGroup) {
            this.id = id;
            this.isGroup = isGroup;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            if(e != null)
                e.printStackTrace();
            // Failures are reported the same way for users and groups, with e possibly null.
            notifyMessagesListFailedToLoad(id, e);
        }

        @Override
        public void onRequestSuccess(MessagesList list) {
            // A null list from a cache read means nothing usable was stored, and it is reported as
            // not in cache rather than as a failure.
            if(isGroup) {
                if(list != null)
                    notifyGroupMessagesListLoaded(id, list);
                else
                    notifyGroupMessagesListNotInCache(id);
            } else {
                if(list != null)
                    notifyUserMessagesListLoaded(id, list);
                else
                    notifyUserMessagesListNotInCache(id);
            }
        }
    }

    /**
     * Shared by every unread-messages load; failures are only printed, with no notify call.
     */
    private RequestListener<MessagesList> unreadMsgListener = new RequestListener<MessagesList>() {
        @Override
        public void onRequestFailure(SpiceException e) {
            if(e != null)
                e.printStackTrace();
        }

        @Override
        public void onRequestSuccess(MessagesList list) {
            if(list != null)
                notifyUnreadMessages(list);
            else
                notifyUnreadMessagesNotInCache();
        }
    };

    /**
     * Like unreadMsgListener, but for recent messages.
     */
    private RequestListener<MessagesList> recentMsgListener = new RequestListener<MessagesList>() {
        @Override
        public void onRequestFailure(SpiceException e) {
            if(e != null)
                e.printStackTrace();
        }

        @Override
        public void onRequestSuccess(MessagesList list) {
            if(list != null)
                notifyRecentMessages(list);
            else
                notifyRecentMessagesNotInCache();
        }
    };

}
