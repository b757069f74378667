/*
 * Extends ApiResponse with one public field that holds a single event.
 */
package com.valrenex.tokknox.calendar.robospice.model;

import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.robospice.model.ApiResponse;

/**
 * API response carrying one event.
 */
public class EventApiResponse extends ApiResponse {
    public EventImpl event;
}
