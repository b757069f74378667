package com.valrenex.tokknox.calendar.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;

/**
 * API response carrying a list of events.
 */
public class EventsListApiResponse extends ApiResponse {
    public EventsList events;
}
