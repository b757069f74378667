/*
 * Keeps the listener registry shared by calendar sources and passes load results on to it, while
 * subclasses do the loading and call the protected notify methods. The list is created only on the
 * first add, so each notify method returns at once until a listener has been registered.
 */
package com.valrenex.tokknox.calendar.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base for {@link CalendarsSource} implementations.
 */
public abstract class BaseCalendarsSource implements CalendarsSource {

    private List<CalendarsSourceListener> listeners;

    @Override
    public void addListener(CalendarsSourceListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        if (listeners == null)
            listeners = new LinkedList<>();

        // Duplicates are ignored, so a listener added twice is called once per event and one
        // remove drops it.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(CalendarsSourceListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Must supply the listener instance");

        // Removing before any add, or removing a listener that was never added, does nothing.
        if (listeners != null)
            listeners.remove(listener);
    }

    protected void notifyCalendarsLoaded(CalendarsList calendars) {
        if (listeners == null) {
            return;
        }

        // Iterates over a copy, so a listener can add or remove listeners from inside its callback
        // without a ConcurrentModificationException.
        for (CalendarsSourceListener listener : new LinkedList<>(listeners))
            listener.onCalendarsLoaded(this, calendars);
    }

    protected void notifyCalendarsNotInCache() {
        if (listeners == null) {
            return;
        }

        for (CalendarsSourceListener listener : new LinkedList<>(listeners))
            listener.onCalendarsNotInCache(this);
    }

    protected void notifyCalendarsFailedToLoad(Exception error) {
        if (listeners == null) {
            return;
        }

        for (CalendarsSourceListener listener : new LinkedList<>(listeners))
            listener.onCalendarsFailedToLoad(this, error);
    }
}
