package com.valrenex.tokknox.messaging.robospice.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * Gets the newest messages of the conversation with a user, oldest first: count messages after
 * skipping start from the newest, with the conversation's total.
 */
public class GetUserHistoryRequest extends BaseMessagesListRequest {
    private static final String API_NAME = "getUserHistory";

    private final String userId;
    private final int start;
    private final int count;

    public GetUserHistoryRequest(String userId, int start, int count) {
        super(API_NAME);
        if (userId == null) {
            throw new IllegalArgumentException("Must supply the user ID");
        }
        this.userId = userId;
        this.start = start;
        this.count = count;
    }

    @Override
    protected RequestBody createBody() {
        return new FormEncodingBuilder().add("userId", userId)
                .add("start", String.valueOf(start))
                .add("count", String.valueOf(count))
                .build();
    }
}
