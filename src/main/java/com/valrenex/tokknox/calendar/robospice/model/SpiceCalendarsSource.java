/*
 * Loads the current user's calendar list through a Robospice manager bound to CalendarApiService,
 * either from its cache or from the network, and reports the outcome through the notify methods of
 * BaseCalendarsSource. Both paths share one listener, so callers always see one of three outcomes:
 * loaded, failed, or not in cache. Call start with a context before loading and stop when done,
 * because the manager only runs requests while it is started.
 */
package com.valrenex.tokknox.calendar.robospice.model;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.calendar.model.BaseCalendarsSource;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.request.GetCalendarsRequest;

import java.util.concurrent.ExecutionException;

/**
 * Robospice-backed implementation of a calendars source.
 */
public class SpiceCalendarsSource extends BaseCalendarsSource {
    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
    // Default expiry is 15 minutes
    private long cacheExpiry = 900000L;

    /**
     * Both load paths use this listener. A null success is reported as a cache miss, which is what
     * getFromCache returns when nothing valid is stored under the key.
     */
    private RequestListener<CalendarsList> calReqListener = new RequestListener<CalendarsList>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            notifyCalendarsFailedToLoad(spiceException);
        }

        @Override
        public void onRequestSuccess(CalendarsList calendars) {
            if (calendars != null) {
                notifyCalendarsLoaded(calendars);
            }
            else {
                notifyCalendarsNotInCache();
            }
        }
    };

    public void start(Context context) {
        spiceMgr.start(context);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    /**
     * Sets how long any data returned by the server is to be cached (defaults to 15 minutes).
     * Any positive number is valid, as are 0 and -1.
     * @param milliseconds Amount of milliseconds to cache the data.
     */
    public void setCacheExpiryDuration(long milliseconds) {
        // Rejects every negative value except -1. For example, -5 throws, while 0, -1 and 60000
        // are accepted.
        if (milliseconds <= 0 && 0 != milliseconds && -1 != milliseconds)
            throw new IllegalArgumentException("Argument out of range");

        // Only the cache read in load(true) uses this value; network loads ignore it.
        cacheExpiry = milliseconds;
    }

    @Override
    public void load() {
        load(false);
    }

    @Override
    public void load(boolean fromCache) {
        if (fromCache) {
            spiceMgr.getFromCache(CalendarsList.class, GetCalendarsRequest.createCacheKey(), cacheExpiry, calReqListener);
        }
        else {
            // Always fetch from the network
            CachedSpiceRequest<CalendarsList> cachedReq = new CachedSpiceRequest<>(new GetCalendarsRequest(),
                GetCalendarsRequest.createCacheKey(),
                DurationInMillis.ALWAYS_EXPIRED);
            // The fetched list is still stored under the session's user_org key, so a later
            // load(true) can find it.
            spiceMgr.execute(cachedReq, calReqListener);
        }
    }

    public void clearCalendarsCache() {
        try {
            // Calling get blocks until the removal finishes. Failures are only printed, so callers
            // get no signal that the entry may still be cached.
            spiceMgr.removeDataFromCache(CalendarsList.class, GetCalendarsRequest.createCacheKey()).get();
        }
        catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }
}
