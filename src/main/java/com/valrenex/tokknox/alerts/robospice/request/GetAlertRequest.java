/*
 * Fetches a single alert by message ID from the server's getMessageByMessageId call and returns
 * it. buildRequest posts the ID as one form field, and loadDataFromNetwork parses the reply into a
 * subclass of Alert that also carries the status fields, so one parse yields both the success
 * check and the result.
 */
package com.valrenex.tokknox.alerts.robospice.request;

import com.valrenex.tokknox.alerts.model.Alert;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * Gets one alert, which is a message of the alert group, by its ID. A missing alert fails with the
 * server's "Message not found".
 */
public class GetAlertRequest extends TokKnoxApiRequest<Alert> {
    private static final String TAG = "GetAlertRequest";
    private static final String API_NAME = "getMessageByMessageId";

    private String id;

    public GetAlertRequest(String id) {
        super(Alert.class);
        // A null ID is refused here rather than being sent as a form value.
        if (id == null) {
            throw new IllegalArgumentException("Must supply the ID of the alert");
        }
        this.id = id;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody body = new FormEncodingBuilder()
                .add("messageId", id)
                .build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public Alert loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        AlertApiResponse alert = getGson().fromJson(response.body().charStream(), AlertApiResponse.class);
        // A reply whose result is anything but exactly "OK", including a missing one, is logged
        // and thrown as an API error.
        if (!alert.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get alert with ID %s! Error code: %d, error message: %s", id, alert.errorCode, alert.errorMessage);
            throw new TokKnoxApiException(API_NAME, alert.errorCode, alert.errorMessage);
        }
        // The reply object itself is returned, with its extra status fields riding along on the
        // Alert.
        return alert;
    }

    /**
     * The reply: the alert's fields and the status fields in one flat JSON object.
     */
    private static class AlertApiResponse extends Alert {
        public int errorCode;
        public String errorMessage;
        public String result;

        public boolean isSucceeded() {
            return "OK".equals(result);
        }
    }
}
