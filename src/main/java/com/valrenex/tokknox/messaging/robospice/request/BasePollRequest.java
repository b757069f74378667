package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.PollOption;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * This class is used for dealing with <b>POLL</b> type of messages.
 * <p>
 * For this kind of messages, any new request of such a message fetches
 * its current information, {@link #updateMessageInfo(Message.Info) updates its info}
 * (to add in our contribution) before fetching its information again
 * and returning to the caller the current updated information of the message.
 */
public abstract class BasePollRequest extends TokKnoxApiRequest<Message> {

    /**
     * Both API names are sent to the same base URL. currentApi picks which one buildRequest
     * targets.
     */
    private static final String GET_MESSAGE_API_NAME = "getMessageByMessageId";
    private static final String UPDATE_MESSAGE_INFO_API_NAME = "updateMessageInfo";

    private final String messageId;
    /**
     * A dedicated Gson with the PollOption adapter, used both to serialize the info and to parse
     * the replies.
     */
    private final Gson myGson;
    private String currentApi;
    private Message.Info infoToUpdate;

    /**
     * Builds a request that reads a poll message, applies this contribution and sends the result
     * back.
     */
    protected BasePollRequest(@NonNull String messageId) {
        super(Message.class);
        this.messageId = messageId;
        myGson = new GsonBuilder()
                .registerTypeAdapter(PollOption.class, new PollOption.TypeAdapter())
                .create();
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        FormEncodingBuilder form = new FormEncodingBuilder().add("messageId", messageId);
        // The info form field is sent only for the update call. The get calls send only messageId.
        if (UPDATE_MESSAGE_INFO_API_NAME.equals(currentApi)) {
            form.add("info", myGson.toJson(infoToUpdate));
        }
        builder.url(serverBaseUrl + currentApi).post(form.build());
    }

    @Override
    public Message loadDataFromNetwork() throws Exception {
        // First things first - we need the current information of the POLL message
        currentApi = GET_MESSAGE_API_NAME;
        Response response = executeRequest();
        MessageApiResponse message = myGson.fromJson(response.body().charStream(), MessageApiResponse.class);
        if (!message.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, message.errorCode, message.errorMessage);
        }
        // We now get the info of the message and update it using our new contribution
        infoToUpdate = message.getInfo();
        updateMessageInfo(infoToUpdate);
        // At this point, the Info object holds the updated state of the POLL
        // message and we need to update the server with this information
        currentApi = UPDATE_MESSAGE_INFO_API_NAME;
        // The update is based on the state read just before it. A contribution made by someone
        // else in between is overwritten with this client's copy.
        response = executeRequest();
        message = myGson.fromJson(response.body().charStream(), MessageApiResponse.class);
        if (!message.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, message.errorCode, message.errorMessage);
        }
        // Once we've updated the information, we now need to return the message
        currentApi = GET_MESSAGE_API_NAME;
        // The message is fetched again so the caller gets the state as the server now holds it,
        // not the local copy.
        response = executeRequest();
        message = myGson.fromJson(response.body().charStream(), MessageApiResponse.class);
        if (!message.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, message.errorCode, message.errorMessage);
        }
        return message;
    }

    /**
     * Subclasses must implement this method in order to perform the actual
     * contribution of the message.
     *
     * @param info Current information of the message to be updated
     */
    protected abstract void updateMessageInfo(@NonNull Message.Info info);
}
