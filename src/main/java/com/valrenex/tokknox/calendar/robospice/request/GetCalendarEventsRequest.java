package com.valrenex.tokknox.calendar.robospice.request;

import com.google.gson.Gson;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.model.EventsListApiResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Request class for getting the events of one or more calendars.
 * <br/><br/>
 * A date range may be specified at least partially (the start date OR the
 * end date may be null).
 */
public class GetCalendarEventsRequest extends TokKnoxApiRequest<EventsList> {
    private static final String TAG = "GetEventSummariesReq";
    private static final String API_NAME = "getEvents";

    private Set<String> calendarIds;
    private DateTime start;
    private DateTime end;

    /**
     * Single-calendar form; the ID is wrapped in a one-item set.
     */
    public GetCalendarEventsRequest(String calendarId, DateTime start, DateTime end) {
        super(EventsList.class);

        if (calendarId == null) {
            throw new IllegalArgumentException("Must supply the ID of the calendar");
        }

        this.calendarIds = new StringSet();
        this.calendarIds.add(calendarId);

        if (start != null) {
            // Dates are moved to UTC so the text sent below always ends in Z.
            this.start = start.withZone(DateTimeZone.UTC);
        }

        if (end != null) {
            this.end = end.withZone(DateTimeZone.UTC);
        }
    }

    /**
     * Constructs a request that will get the events of a set of calendars. A <em>null</em> or empty ID
     * set will throw an IllegalArgumentException.
     * <br/><br/>
     * The start and end dates are optional; either of them may be null.
     *
     * @param calendarIds A list with the calendars from which to get the events (<b>must</b> be non-null and non-empty).
     * @param start The start date and time for the event set.
     * @param end The end date and time for the event set.
     */
    public GetCalendarEventsRequest(Set<String> calendarIds, DateTime start, DateTime end) {
        // The caller's set is kept as is, so later changes to it reach this request.
        super(EventsList.class);

        if (calendarIds == null || calendarIds.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one ID");
        }

        this.calendarIds = calendarIds;

        if (start != null) {
            this.start = start.withZone(DateTimeZone.UTC);
        }

        if (end != null) {
            this.end = end.withZone(DateTimeZone.UTC);
        }
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        if (calendarIds != null && calendarIds.size() > 0) {
            // IDs are sent as one JSON array string, e.g. ["a","b"].
            String jsonArray = new Gson().toJson(calendarIds);
            formBuilder.add("calendarIds", jsonArray);
        }

        // Omitted bounds are left out of the form entirely, leaving that side of the range open.
        if (start != null) {
            // ISO-8601 date and time without milliseconds
            String s = ISODateTimeFormat.dateTimeNoMillis().print(start);
            formBuilder.add("start", s);
        }

        if (end != null) {
            // ISO-8601 date and time without milliseconds
            String s = ISODateTimeFormat.dateTimeNoMillis().print(end);
            formBuilder.add("end", s);
        }

        builder.url(serverBaseUrl + API_NAME)
                .post(formBuilder.build());
    }

    @Override
    public EventsList loadDataFromNetwork() throws Exception {
        // Try to contact our backend
        Response response = executeRequest();

        // Deserialize from JSON response
        EventsListApiResponse result = getGson().fromJson(response.body().charStream(), EventsListApiResponse.class);

        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get calendar events! Error code: %d, error message: %s",
                    result.errorCode,
                    result.errorMessage);

            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // A missing events field becomes an empty list, so callers never get null.
        return (result.events != null) ? result.events : new EventsList(0);
    }
}
