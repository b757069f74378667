/*
 * Posts a calendar ID and its Info, serialized by Gson, to the updateCalendar endpoint and returns
 * the parsed ApiResponse unchanged. The constructor checks both arguments, so no request can be
 * built without them.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * Request that changes the display information (such as the color) of a calendar.
 */
public class UpdateCalendarRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String API_NAME = "updateCalendar";

    private String calendarId;

    /**
     * Kept as the caller passed it; its fields are read only when buildRequest serializes it.
     */
    private Calendar.Info info;

    public UpdateCalendarRequest(String calendarId, Calendar.Info info) {
        super(ApiResponse.class);

        // Both checks run before any field is set, so a rejected call leaves no partly built
        // request.
        if (calendarId == null) {
            throw new IllegalArgumentException("Must supply the ID of the calendar");
        }

        if (info == null) {
            throw new IllegalArgumentException("Must supply the calendar info");
        }

        this.calendarId = calendarId;
        this.info = info;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The info is sent as one JSON object, e.g. info={"color":3368601}
        RequestBody formBody = new FormEncodingBuilder()
                .add("calendarId", calendarId)
                .add("info", getGson().toJson(info))
                .build();

        // The endpoint name is appended directly to serverBaseUrl, the same way GetEventRequest
        // builds its URL.
        builder.url(serverBaseUrl + API_NAME)
                .post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        // Unlike GetEventRequest, a failed reply is returned rather than thrown, so it reaches the
        // request listener as a success.
        Response response = executeRequest();

        // The caller checks isSucceeded() on the result
        return getGson().fromJson(response.body().charStream(), ApiResponse.class);
    }
}
