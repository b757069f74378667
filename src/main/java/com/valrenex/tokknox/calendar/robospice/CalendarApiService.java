package com.valrenex.tokknox.calendar.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;

import java.io.File;

/**
 * Specialized service for calendar-related API calls. It configures the caches for the calendar data types
 * (<em>CalendarsList</em>, <em>EventsList</em>, <em>EventImpl</em> and <em>ApiResponse</em>).
 */
public class CalendarApiService extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        // Will cache in a different folder depending on the logged user and org ID
        Session session = Session.getCurrent();
        // Without a session both IDs stay null, and the helper calls below get nulls rather than
        // failing here.
        String userId = (session != null) ? session.getUserId() : null;
        String orgId = (session != null) ? session.getOrgId() : null;
        File apiResponseCacheDir = getApiResponseCacheDirectory(this, userId, orgId);
        File internalUserOrgDir = getInternalUserOrgCacheDirectory(this, userId, orgId);

        File calendarsCacheDir = null;
        File eventsCacheDir = null;

        // The subfolders exist only when the per-user/org directory could be resolved; otherwise
        // both stay null.
        if (internalUserOrgDir != null) {
            calendarsCacheDir = getSubDirectory(internalUserOrgDir, "calendars");
            eventsCacheDir = getSubDirectory(internalUserOrgDir, "events");
        }

        // configure cache manager with the supportedClasses
        CacheManager cacheManager;
        // A real cache manager is built if at least one directory resolved, so a single resolved
        // folder is enough to enable caching.
        if (eventsCacheDir != null || calendarsCacheDir != null || apiResponseCacheDir != null) {
            cacheManager = new CacheManager();
        }
        else {
            cacheManager = createCacheManagerWithoutCachingSupport();
        }

        // Register the CalendarsList class in the calendars cache directory
        cacheManager.addPersister(new JsonObjectPersister<>(application, CalendarsList.class, calendarsCacheDir));

        // Register the EventsList class in the calendars cache directory
        cacheManager.addPersister(new JsonObjectPersister<>(application, EventsList.class, calendarsCacheDir));

        // Register the EventImpl class in the events cache directory
        cacheManager.addPersister(new JsonObjectPersister<>(application, EventImpl.class, eventsCacheDir));

        // Register the ApiResponse class in the API response cache directory
        cacheManager.addPersister(new JsonObjectPersister<>(application, ApiResponse.class, apiResponseCacheDir));

        return cacheManager;
    }
}
