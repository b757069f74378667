/*
 * Loads organizations through a RoboSpice manager and passes each outcome to every registered
 * listener. Requests go through the manager, so start must run before the first load, and stop
 * ends its use. Single-organization loads share one inner listener class that turns a failure into
 * not found and a null result into a cache miss. The belonging-organizations load has its own
 * anonymous listener, which never passes listeners a null list. Every dispatch walks a snapshot of
 * the listener list.
 */
package com.valrenex.tokknox.users.robospice.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.GetOrgRequest;
import com.valrenex.tokknox.users.robospice.request.GetUserOrgsRequest;

import java.util.LinkedList;
import java.util.List;

/**
 * Serves organizations through a SpiceManager, either from the network (with the result cached
 * under the organization ID) or from the cache alone. Outcomes are reported only to the
 * listeners.
 */
public class SpiceOrgInfoSource implements OrgInfoSource {
    /**
     * Fixed cache key for the belonging list, so each fetched list is stored in the same cache
     * entry.
     */
    private static final String CACHE_KEY_BELONGING_ORGS = "BelongingOrgs";

    private Context context;
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    private List<OrgInfoSourceListener> listeners;
    /**
     * The default returns a cached organization however old it is; only cache-only loads read this
     * value.
     */
    private long cacheExpiry = DurationInMillis.ALWAYS_RETURNED;

    public SpiceOrgInfoSource(@NonNull Context context) {
        // Holds the application context, which outlives any activity that created this source.
        this.context = context.getApplicationContext();
    }

    public void start() {
        spiceMgr.start(context);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    /**
     * Accepted values are 0, -1 and any positive number of milliseconds; it applies to cache-only
     * loads.
     */
    public void setCacheExpiryDuration(long milliseconds) {
        // For example, 5000 is accepted as a five-second limit, while -5 falls through to the
        // exception.
        if (milliseconds > 0 || DurationInMillis.ALWAYS_RETURNED == milliseconds || DurationInMillis.ALWAYS_EXPIRED == milliseconds) {
            cacheExpiry = milliseconds;
        } else {
            throw new IllegalArgumentException("Argument out of range");
        }
    }

    @Override
    public void addListener(OrgInfoSourceListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        // Created on the first add; until then, removal and dispatch treat the source as having no
        // listeners.
        if (listeners == null)
            listeners = new LinkedList<>();

        // A listener added twice is kept once, so it gets one callback per outcome.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(OrgInfoSourceListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        if (listeners != null)
            listeners.remove(listener);
    }

    @Override
    public void load(@NonNull String orgId, boolean fromCache) {
        if (fromCache) {
            // In RoboSpice, a cache entry older than cacheExpiry, or no entry at all, comes back
            // as a null result, which OrgRequestListener reports as not found in cache.
            spiceMgr.getFromCache(Organization.class, orgId, cacheExpiry, new OrgRequestListener(orgId));
        } else {
            // Always fetched from the network; the result is then cached under the ID for later
            // cache-only loads.
            spiceMgr.execute(new GetOrgRequest(context, orgId), orgId, DurationInMillis.ALWAYS_EXPIRED,
                    new OrgRequestListener(orgId));
        }
    }

    @Override
    public void loadBelongingOrganizations() {
        spiceMgr.execute(new GetUserOrgsRequest(context), CACHE_KEY_BELONGING_ORGS, DurationInMillis.ALWAYS_EXPIRED,
                new RequestListener<OrganizationList>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        // The exception may be null; it is still passed on, as the listener's
                        // error parameter allows.
                        if (e != null) {
                            e.printStackTrace();
                        }
                        for (OrgInfoSourceListener l : copyListeners())
                            l.onBelongingOrganizationsFailedToLoad(SpiceOrgInfoSource.this, e);
                    }

                    @Override
                    public void onRequestSuccess(OrganizationList result) {
                        // A null body becomes an empty list, which keeps the @NonNull contract of
                        // the callback.
                        OrganizationList orgs = (result != null) ? result : new OrganizationList(0);
                        for (OrgInfoSourceListener l : copyListeners())
                            l.onBelongingOrganizationsLoaded(SpiceOrgInfoSource.this, orgs);
                    }
                });
    }

    /**
     * A copy is walked, so a listener may remove itself while being called.
     */
    private List<OrgInfoSourceListener> copyListeners() {
        // With no listener ever added, an empty list is returned, so callers can loop without a
        // null check.
        return (listeners != null) ? new LinkedList<>(listeners) : new LinkedList<OrgInfoSourceListener>();
    }

    /**
     * A null result means the cache held nothing. Any failure of a network load reports the
     * organization as not found.
     */
    private class OrgRequestListener implements RequestListener<Organization> {
        /**
         * Kept because a failed or empty result does not carry the ID that listeners are told
         * about.
         */
        private String orgId;

        OrgRequestListener(String orgId) {
            this.orgId = orgId;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            if (e != null) {
                e.printStackTrace();
            }
            for (OrgInfoSourceListener l : copyListeners())
                l.onOrganizationNotFound(SpiceOrgInfoSource.this, orgId);
        }

        @Override
        public void onRequestSuccess(Organization result) {
            for (OrgInfoSourceListener l : copyListeners()) {
                // A null result is reported as a cache miss whichever load produced it, network or
                // cache.
                if (result != null) {
                    l.onOrganizationLoaded(SpiceOrgInfoSource.this, result);
                } else {
                    l.onOrganizationNotFoundInCache(SpiceOrgInfoSource.this, orgId);
                }
            }
        }
    }
}
