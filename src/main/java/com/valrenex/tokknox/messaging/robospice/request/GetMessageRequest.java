/*
 * Fetches one message by ID: the body is a form POST carrying messageId to the server's
 * getMessageByMessageId endpoint, and the JSON reply is parsed into a MessageApiResponse that is
 * returned as the Message when the API reports success.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * Implementation of a robospice request, used for fetching detailed information
 * about a single message.
 */
public class GetMessageRequest extends TokKnoxApiRequest<Message> {

    private static final String TAG = "GetMessageRequest";
    private static final String API_NAME = "getMessageByMessageId";


    private String id;

    public GetMessageRequest(String id) {
        super(Message.class);
        // Null is refused at construction so the request never runs without an ID.
        if (id == null) {
            throw new IllegalArgumentException("Must supply the ID of the message");
        }
        this.id = id;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody getBody = new FormEncodingBuilder()
                .add("messageId", id)
                .build();
        builder.url(serverBaseUrl + API_NAME).post(getBody);
    }

    @Override
    public Message loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        MessageApiResponse message = getGson().fromJson(response.body().charStream(), MessageApiResponse.class);
        // An unsuccessful API reply is logged with its code and message and raised as
        // TokKnoxApiException, so robospice reports it as a failure instead of returning the body.
        if (!message.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get message with ID %s! Error code: %d, error message: %s", id, message.errorCode, message.errorMessage);
            throw new TokKnoxApiException(API_NAME, message.errorCode, message.errorMessage);
        }
        return message;
    }

}
