/*
 * Fetches one page of alerts as the alert group's history through getGroupHistory. The group ID,
 * offset and count go out as form fields. The reply is parsed into a response holding the message
 * list, checked, and reversed so that the newest alert comes first.
 */
package com.valrenex.tokknox.alerts.robospice.request;

import com.valrenex.tokknox.alerts.model.AlertsList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * Gets the alerts, which are the messages of the alert group: maxRecords alerts after skipping
 * start from the newest, newest first.
 */
public class GetAlertsRequest extends TokKnoxApiRequest<AlertsList> {
    private static final String TAG = "GetAlertsRequest";
    private static final String API_NAME = "getGroupHistory";

    private String alertGroupId;
    /**
     * Both counts are sent unchanged as decimal strings in the start and count form fields, with
     * no range check here.
     */
    private int start;
    private int maxRecords;

    public GetAlertsRequest(String alertGroupId, int start, int maxRecords) {
        super(AlertsList.class);
        this.alertGroupId = alertGroupId;
        this.start = start;
        this.maxRecords = maxRecords;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // An organization without alert group sends an empty ID, which the server refuses.
        RequestBody body = new FormEncodingBuilder()
                .add("groupId", StringUtils.defaultString(alertGroupId))
                .add("start", String.valueOf(start))
                .add("count", String.valueOf(maxRecords))
                .build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public AlertsList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        // Parsed straight from the body's character stream; the status fields come from
        // ApiResponse.
        AlertsListResponse result = getGson().fromJson(response.body().charStream(), AlertsListResponse.class);
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get alerts of group %s! Error code: %d, error message: %s",
                    alertGroupId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
        // A reply without a messages array gives an empty list, so callers never get null.
        AlertsList alerts = (result.messages != null) ? result.messages : new AlertsList();
        // The group history comes oldest first; the alert list shows the newest first.
        Collections.reverse(alerts);
        // For a history a1, a2, a3 with a3 the newest, the list returned is a3, a2, a1.
        return alerts;
    }

    /**
     * Only the messages array is read beyond the common status fields.
     */
    private static class AlertsListResponse extends ApiResponse {
        public AlertsList messages;
    }
}
