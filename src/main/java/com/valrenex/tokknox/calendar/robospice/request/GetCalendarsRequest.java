package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * Request class for getting the user's calendars collection.
 */
public class GetCalendarsRequest extends TokKnoxApiRequest<CalendarsList> {
    private static final String TAG = "GetCalendarsReq";
    private static final String API_NAME = "getCalendars";

    public GetCalendarsRequest() {
        super(CalendarsList.class);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // This request doesn't have any payload
        RequestBody formBody = RequestBody.create(null, new byte[0]);

        builder.url(serverBaseUrl + API_NAME)
                .post(formBody);
    }

    @Override
    public CalendarsList loadDataFromNetwork() throws Exception {
        // Try to contact our backend
        Response response = executeRequest();

        // Deserialize from JSON response
        CalendarsListResponse result = getGson().fromJson(response.body().charStream(), CalendarsListResponse.class);

        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get calendars! Error code: %d, error message: %s",
                result.errorCode,
                result.errorMessage);

            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // A missing calendars field becomes an empty list rather than null.
        return (result.calendars != null) ? result.calendars : new CalendarsList(0);
    }

    /**
     * Gets the cache key for objects of type CalendarsList, based on the
     * current session data.
     * @return A unique key representing the requested data.
     */
    public static Object createCacheKey() {
        // Throws NullPointerException when no session is current.
        Session session = Session.getCurrent();
        // The key is userId_orgId, so each user and org pair gets its own cache entry; null IDs
        // print as "null".
        return String.format("%s_%s", session.getUserId(), session.getOrgId());
    }

    /**
     * Sub-class representing the response from this operation to the requester.
     */
    private static class CalendarsListResponse extends ApiResponse {
        /**
         * Filled by Gson from the calendars field of the reply.
         */
        public CalendarsList calendars;
    }
}
