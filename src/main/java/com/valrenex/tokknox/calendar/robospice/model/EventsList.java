/*
 * Gives an ArrayList of EventImpl a concrete type; EventsListApiResponse holds one as its events
 * field.
 */
package com.valrenex.tokknox.calendar.robospice.model;

import com.valrenex.tokknox.calendar.model.EventImpl;

import java.util.ArrayList;

/**
 * A list of events.
 */
public class EventsList extends ArrayList<EventImpl> {

    public EventsList() {
        super();
    }

    public EventsList(int capacity) {
        super(capacity);
    }
}
