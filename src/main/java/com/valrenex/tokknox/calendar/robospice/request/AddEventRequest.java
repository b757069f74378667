/*
 * Adds an event, given as iCalendar text, to a calendar and returns the resulting events.
 * buildRequest posts the calendar ID and the iCalendar text, and loadDataFromNetwork parses the
 * reply as an event that also carries status fields. If the reply lists children, a suffix is
 * stripped from each child UID and a second call, built by getChildrenEvents and decorateRequest,
 * fetches those events by ID; otherwise the reply itself is the only event returned. Any failed
 * status becomes a TokKnoxApiException.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.model.EventsListApiResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Request class used to add a new event to a calendar.
 */
public class AddEventRequest extends TokKnoxApiRequest<EventsList> {
    private static final String TAG = "CreateEventRequest";
    private static final String API_NAME = "addIcalEvent";

    private String calendarId;

    private String iCalDefinition;

    public AddEventRequest(String calendarId, String iCal) {
        super(EventsList.class);

        if (calendarId == null) {
            throw new IllegalArgumentException("Must supply the ID of the calendar to which the event belongs");
        }

        if (iCal == null) {
            throw new IllegalArgumentException("Must supply the iCalendar definition of the event");
        }

        this.calendarId = calendarId;
        this.iCalDefinition = iCal;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("calendarId", calendarId)
                .add("iCalMsg", iCalDefinition)
                .build();

        builder.url(serverBaseUrl + API_NAME)
                .post(formBody);
    }

    @Override
    public EventsList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        // Deserialize from JSON response
        AddEventApiResponse result = getGson().fromJson(response.body().charStream(), AddEventApiResponse.class);

        // isSucceeded is true only when result equals "OK", so a reply with no result field also
        // counts as a failure.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to add event to calendar with ID %s! Error code: %d, error message: %s",
                    calendarId,
                    result.errorCode,
                    result.errorMessage);

            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
        else {
            EventsList allEvents;

            // Check if the response contains children information. If not,
            // we add a single EventImpl to the EventsList
            if (result.getChildren() == null || result.getChildren().size() == 0) {
                allEvents = new EventsList(1);
                // The parsed reply is itself an EventImpl, so it goes into the list directly,
                // together with its status fields.
                allEvents.add(result);
            }

            // Else, extract the individual event IDs and retrieve them
            else {
                final String CALENDAR_CUE = "@pgnapps";
                Set<String> childrenIds = new HashSet<>();

                for (Event.ChildInfo info : result.getChildren()) {
                    // Remove the "calendar cue" to get the event ID alone
                    int domainPos = info.uid.lastIndexOf(CALENDAR_CUE);

                    // lastIndexOf cuts at the last occurrence of the cue, so "a1@pgnapps" gives
                    // "a1", and a UID without the cue is kept whole. Because the set drops
                    // duplicates, two children with "a1@pgnapps" yield a single ID.
                    if (-1 != domainPos)
                        childrenIds.add(info.uid.substring(0, domainPos));
                    else
                        childrenIds.add(info.uid);
                }

                // The list returned here replaces the reply event, so the result holds only the
                // fetched children.
                allEvents = getChildrenEvents(childrenIds);
            }

            return allEvents;
        }
    }

    /**
     * Sends a second POST, to getEventsById, with calendarId and the IDs as a JSON array such as
     * ["a1","b2"] in set iteration order. This request is built and executed here, and
     * decorateRequest adds its headers.
     */
    private EventsList getChildrenEvents(Set<String> eventIds) throws Exception {
        FormEncodingBuilder builder = new FormEncodingBuilder();

        if (calendarId != null) {
            builder.add("calendarId", calendarId);
        }

        JSONArray arr = new JSONArray();

        for (String id : eventIds) {
            arr.put(id);
        }

        builder.add("eventIds", arr.toString());

        Request request = decorateRequest(new Request.Builder()
                .url(serverBaseUrl + "getEventsById")
                .post(builder.build())).build();

        Response response = getOkHttpClient().newCall(request).execute();

        // On a non-2xx status the body is closed before throwing, which releases the connection.
        // The message names the method, the response and the URL.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(
                    String.format("Unexpected HTTP %s response code %s to URL %s",
                            request.method(), response, request.urlString()));
        }

        // Deserialize from JSON response
        EventsListApiResponse result = getGson().fromJson(response.body().charStream(), EventsListApiResponse.class);

        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get events! Error code: %d, error message: %s",
                    result.errorCode,
                    result.errorMessage);

            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // A successful reply with no events field yields an empty list instead of null.
        return (result.events != null) ? result.events : new EventsList(0);
    }

    /**
     * Sends the session's authentication string as a Cookie header. If that string is null the
     * request still goes out without it and only a warning is logged. header replaces any existing
     * User-Agent, and a blank agent leaves the header unset.
     */
    private Request.Builder decorateRequest(Request.Builder builder) {
        String cookiesStr = session.getAuthenticationParameters();

        if (cookiesStr != null) {
            builder.addHeader("Cookie", cookiesStr);
        }
        else {
            TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!", session.getUsername());
        }

        if (StringUtils.isNotBlank(userAgent)) {
            builder.header("User-Agent", userAgent);
        }

        return builder;
    }

    /**
     * Small subclass that adds the required fields to indicate whether the
     * operation succeded or not.
     */
    private static class AddEventApiResponse extends EventImpl {
        /**
         * Gson fills these from the same JSON object as the event fields. errorCode stays 0 when
         * the field is absent.
         */
        public String result; // "OK"
        public int errorCode;
        public String errorMessage;

        public boolean isSucceeded() {
            return "OK".equals(result);
        }

        @Override
        public String toString() {
            // Locale.US keeps the %d formatting of errorCode free of locale-specific digits.
            return String.format(Locale.US, "result=%s, errorCode=%d, errorMessage=%s", result, errorCode, errorMessage);
        }
    }
}
