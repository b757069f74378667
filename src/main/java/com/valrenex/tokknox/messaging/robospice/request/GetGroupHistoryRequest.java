package com.valrenex.tokknox.messaging.robospice.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * Gets the newest messages of the conversation with a group, oldest first: count messages after
 * skipping start from the newest, with the conversation's total.
 */
public class GetGroupHistoryRequest extends BaseMessagesListRequest {
    private static final String API_NAME = "getGroupHistory";

    private final String groupId;
    private final int start;
    private final int count;

    public GetGroupHistoryRequest(String groupId, int start, int count) {
        super(API_NAME);
        if (groupId == null) {
            throw new IllegalArgumentException("Must supply the group ID");
        }
        this.groupId = groupId;
        this.start = start;
        this.count = count;
    }

    @Override
    protected RequestBody createBody() {
        return new FormEncodingBuilder().add("groupId", groupId)
                .add("start", String.valueOf(start))
                .add("count", String.valueOf(count))
                .build();
    }
}
