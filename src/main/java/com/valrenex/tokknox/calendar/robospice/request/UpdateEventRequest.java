/*
 * Sends a changed iCalendar definition of an existing event to the server and returns the updated
 * event. buildRequest posts the calendar ID, event ID and iCalendar text to the updateEvent
 * endpoint. loadDataFromNetwork parses the reply, then either throws a TokKnoxApiException on a
 * failed status or returns the event the reply carries.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventApiResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class UpdateEventRequest extends TokKnoxApiRequest<EventImpl> {
    private static final String TAG = "UpdateEventRequest";
    private static final String API_NAME = "updateEvent";

    /**
     * Cache key for this request.
     */
    public static final String REQUEST_CACHE_KEY = "UpdateEvent";

    private String eventId;

    private String calendarId;

    private String iCalDefinition;

    public UpdateEventRequest(String eventId, String calendarId, String iCal) {
        super(EventImpl.class);

        // The arguments are checked in this order, so when both IDs are null the message names the
        // calendar ID.
        if (calendarId == null) {
            throw new IllegalArgumentException("Must supply the ID of the calendar to which the event belongs");
        }

        if (eventId == null) {
            throw new IllegalArgumentException("Must supply the ID of the event");
        }

        if (iCal == null) {
            throw new IllegalArgumentException("Must supply the iCalendar definition of the event");
        }

        this.eventId = eventId;
        this.calendarId = calendarId;
        this.iCalDefinition = iCal;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("calendarId", calendarId)
                .add("eventId", eventId)
                .add("iCalMsg", iCalDefinition)
                .build();

        builder.url(serverBaseUrl + API_NAME)
                .post(formBody);
    }

    @Override
    public EventImpl loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        // Deserialize from JSON response
        EventApiResponse result = getGson().fromJson(response.body().charStream(), EventApiResponse.class);

        // The failure is logged with the event ID before throwing, so the log shows which update
        // failed. The exception itself carries only the endpoint name and the server's error.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to update event with ID %s! Error code: %d, error message: %s",
                    eventId,
                    result.errorCode,
                    result.errorMessage);

            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
        else {
            // The event is returned exactly as parsed from the reply's event field, with no null
            // check.
            return result.event;
        }
    }
}
