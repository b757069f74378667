/*
 * Fetches one event at a time through a SpiceManager bound to CalendarApiService and reports the
 * result to its listeners. start must run before load so the manager can execute requests, and
 * stop asks it to stop. Each load wraps a GetEventRequest in a cached request. The request
 * listener turns a failure or a null result into onEventNotFound and a non-null event into
 * onEventLoaded.
 */
package com.valrenex.tokknox.calendar.robospice.model;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.request.GetEventRequest;

import java.util.LinkedList;
import java.util.List;

/**
 * Robospice-backed source of single events. Each load fetches the event from the network and
 * caches it under its ID.
 */
public class SpiceEventsSource implements EventsSource {
    /**
     * The manager does nothing until start is given a Context.
     */
    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
    private List<EventsSourceListener> listeners = new LinkedList<>();

    public void start(Context context) {
        spiceMgr.start(context);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    @Override
    public void addListener(EventsSourceListener listener) {
        // A null listener is rejected, and a listener already in the list is not added again.
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(EventsSourceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void load(final String eventId) {
        // ALWAYS_EXPIRED treats any cached copy as stale, so every load goes to the network. The
        // event ID is the cache key, so loads of the same ID share one entry.
        CachedSpiceRequest<EventImpl> cachedReq = new CachedSpiceRequest<>(new GetEventRequest(eventId), eventId, DurationInMillis.ALWAYS_EXPIRED);
        spiceMgr.execute(cachedReq, new RequestListener<EventImpl>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // The exception is only printed. Listeners get not-found for any failure, network
                // errors included, because there is no separate error callback.
                if (e != null) {
                    e.printStackTrace();
                }
                notifyNotFound(eventId);
            }

            @Override
            public void onRequestSuccess(EventImpl event) {
                // GetEventRequest returns null when the server's list is empty, so an unknown ID
                // ends here as not found.
                if (event != null) {
                    // Iterates over a copy, so a listener can remove itself while it is being
                    // called.
                    for (EventsSourceListener listener : new LinkedList<>(listeners))
                        listener.onEventLoaded(SpiceEventsSource.this, event);
                } else {
                    notifyNotFound(eventId);
                }
            }
        });
    }

    /**
     * Reports not-found for both request failures and null results, again over a copy of the
     * listener list.
     */
    private void notifyNotFound(String eventId) {
        for (EventsSourceListener listener : new LinkedList<>(listeners))
            listener.onEventNotFound(this, eventId);
    }
}
