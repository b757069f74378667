/*
 * Marks the poll of a message as ended through the updateMessageInfo hook of BasePollRequest,
 * which is given the message ID.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;

/**
 * Ends a poll, after which it takes no more votes.
 */
public class EndPollRequest extends BasePollRequest {

    public EndPollRequest(@NonNull String messageId) {
        super(messageId);
    }

    @Override
    protected void updateMessageInfo(@NonNull Message.Info info) {
        Poll poll = info.getPoll();
        // A message without a poll is an error rather than a silent no-op.
        if (poll == null) {
            throw new IllegalStateException("Message is not a poll");
        }
        poll.setEnded(true);
    }
}
