package com.valrenex.tokknox.messaging.robospice.request;

import com.squareup.okhttp.RequestBody;

/**
 * Gets the messages of the current organization that the user has not read yet, newest first.
 */
public class GetUnreadMessagesRequest extends BaseMessagesListRequest {
    private static final String API_NAME = "getUnreadMessages";

    public GetUnreadMessagesRequest() {
        super(API_NAME);
    }

    @Override
    protected RequestBody createBody() {
        // This request doesn't have any payload
        return RequestBody.create(null, new byte[0]);
    }
}
