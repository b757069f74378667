package com.valrenex.tokknox.messaging.robospice.request;

import com.squareup.okhttp.RequestBody;

/**
 * Gets the latest message of each of the user's conversations, newest first.
 */
public class GetRecentMessagesRequest extends BaseMessagesListRequest {
    private static final String API_NAME = "getRecentMessages";

    public GetRecentMessagesRequest() {
        super(API_NAME);
    }

    @Override
    protected RequestBody createBody() {
        // This request doesn't have any payload
        return RequestBody.create(null, new byte[0]);
    }
}
