/*
 * Posts a single event ID to the getEventsById endpoint and returns the first event in the reply.
 * buildRequest fills in the URL and the form body. loadDataFromNetwork runs executeRequest, parses
 * the body with Gson as an EventsListApiResponse, and turns a failed reply into a
 * TokKnoxApiException.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsListApiResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;

/**
 * Request for one event by its ID, through the same API that AddEventRequest uses for child events.
 * The result is null when the server does not know the event.
 */
public class GetEventRequest extends TokKnoxApiRequest<EventImpl> {
    private static final String TAG = "GetEventRequest";
    private static final String API_NAME = "getEventsById";

    private String eventId;

    public GetEventRequest(String eventId) {
        super(EventImpl.class);

        // A null ID throws here, before any request can be queued.
        if (eventId == null) {
            throw new IllegalArgumentException("Must supply the ID of the event");
        }

        this.eventId = eventId;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The endpoint takes a list, so the ID goes into the eventIds field as a one-element JSON
        // array, e.g. ["abc"].
        builder.url(serverBaseUrl + API_NAME)
                .post(new FormEncodingBuilder()
                        .add("eventIds", new JSONArray().put(eventId).toString())
                        .build());
    }

    @Override
    public EventImpl loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        EventsListApiResponse result = getGson().fromJson(response.body().charStream(), EventsListApiResponse.class);

        // A reply that does not succeed is logged and thrown, so the caller's failure path handles
        // it rather than its success path.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get event with ID %s! Error code: %d, error message: %s",
                    eventId,
                    result.errorCode,
                    result.errorMessage);

            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // Any events after the first are ignored. A null or empty list yields null rather than an
        // error.
        return (result.events != null && result.events.size() > 0) ? result.events.get(0) : null;
    }
}
