package com.valrenex.tokknox.users.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;

import java.io.File;

/**
 * Specialized service for the user, group, organization and account API calls. It configures the
 * caches for those data types, the sessions returned by sign-in, and general API responses.
 */
public class UserApiService extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        // Will cache in a different folder depending on the logged user and org ID. Before sign-in
        // there is no session, and the helpers fall back to their default folders.
        Session session = Session.getCurrent();
        String userId = (session != null) ? session.getUserId() : null;
        String orgId = (session != null) ? session.getOrgId() : null;
        File apiResponseCacheDir = getApiResponseCacheDirectory(this, userId, orgId);
        File internalUserOrgDir = getInternalUserOrgCacheDirectory(this, userId, orgId);

        File usersCacheDir = null;
        File groupsCacheDir = null;
        File orgsCacheDir = null;
        if (internalUserOrgDir != null) {
            usersCacheDir = getSubDirectory(internalUserOrgDir, "users");
            groupsCacheDir = getSubDirectory(internalUserOrgDir, "groups");
            orgsCacheDir = getSubDirectory(internalUserOrgDir, "orgs");
        }

        CacheManager cacheManager;
        if (apiResponseCacheDir != null && usersCacheDir != null && groupsCacheDir != null && orgsCacheDir != null) {
            cacheManager = new CacheManager();
        } else {
            cacheManager = createCacheManagerWithoutCachingSupport();
        }

        cacheManager.addPersister(new JsonObjectPersister<>(application, User.class, usersCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, UsersList.class, usersCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, Group.class, groupsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, GroupsList.class, groupsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, Organization.class, orgsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, OrganizationList.class, orgsCacheDir));
        // Sessions, plain API responses and strings share the general API response directory.
        cacheManager.addPersister(new JsonObjectPersister<>(application, Session.class, apiResponseCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, ApiResponse.class, apiResponseCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, String.class, apiResponseCacheDir));

        return cacheManager;
    }
}
