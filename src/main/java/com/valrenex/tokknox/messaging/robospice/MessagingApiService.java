package com.valrenex.tokknox.messaging.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.io.File;

/**
 * Extension of the {@link OkHttpApiService TokKnox API service} specifically
 * built for supporting the Messaging functionality. This service class provides
 * a cache manager instance with persisters specialized for storing lists of
 * messages, individual messages instances, general API responses and
 * attachment lists.
 */
public class MessagingApiService extends OkHttpApiService {

    /**
     * Builds the cache layout per user and organization, so one account's cached messages are kept
     * apart from another's. Missing directories fall back to a manager that does not cache, and
     * this method never fails for that reason.
     */
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        // We need to get the cache directories built for the user/organization based
        // on the user ID and organization ID values
        Session session = Session.getCurrent();
        String uid = null;
        String orgId = null;
        // With no current session both IDs stay null and are passed on as null to the directory
        // lookups.
        if (session != null) {
            uid = session.getUserId();
        }
        if (session != null) {
            orgId = session.getOrgId();
        }

        // We get the base cache directories for the user/organization and build the sub-directories for
        // each of the cached content categories
        File msgCacheDir = null;    // messages
        File generalCacheDir = null;    // api responses
        File attachmentCacheDir = null; // attachment lists
        // Messages go in internal storage, while attachment lists go in external storage. Each can
        // be unavailable on its own.
        File intCacheDir = getInternalUserOrgCacheDirectory(this, uid, orgId);
        if (intCacheDir != null) {
            msgCacheDir = getSubDirectory(intCacheDir, "messages");
        }
        generalCacheDir = getApiResponseCacheDirectory(this, uid, orgId);
        File extCacheDir = getExternalUserOrgCacheDirectory(this, uid, orgId);
        if (extCacheDir != null) {
            attachmentCacheDir = getSubDirectory(extCacheDir, "attachments");
        }

        // We create here a cache manager with full support for caching everything.
        // In case the cache directories are not available, we fallback onto the non-caching
        // cache manager
        CacheManager cacheManager;
        // Full caching is used only when all three directories resolved. If any one is null,
        // nothing is cached at all.
        if (msgCacheDir != null && generalCacheDir != null && attachmentCacheDir != null) {
            cacheManager = new CacheManager();
        } else {
            cacheManager = createCacheManagerWithoutCachingSupport();
        }

        // We add here the persisters
        cacheManager.addPersister(new JsonObjectPersister<MessagesList>(application, MessagesList.class, msgCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<Message>(application, Message.class, msgCacheDir));
        // StringSet and String responses share the general API response directory.
        cacheManager.addPersister(new JsonObjectPersister<StringSet>(application, StringSet.class, generalCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<String>(application, String.class, generalCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<AttachmentsList>(application, AttachmentsList.class, attachmentCacheDir));

        return cacheManager;
    }
}
