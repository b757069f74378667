/*
 * Rewrites the voter lists of a poll for one user from a selection array that must match the
 * poll's options index by index. The update is applied through the updateMessageInfo hook of
 * BasePollRequest.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.model.PollOption;

import java.util.List;

/**
 * Records the user's vote in a poll: the user is added to the voters of each selected option and
 * removed from the others.
 */
public class VoteRequest extends BasePollRequest {

    private final String userId;
    private final boolean[] selections;

    public VoteRequest(@NonNull String messageId, @NonNull String userId,
                       @NonNull boolean[] selections) {
        super(messageId);
        this.userId = userId;
        this.selections = selections;
    }

    @Override
    protected void updateMessageInfo(@NonNull Message.Info info) {
        Poll poll = info.getPoll();
        if (poll == null) {
            throw new IllegalStateException("Message is not a poll");
        }
        if (poll.isEnded()) {
            throw new IllegalStateException("Poll has ended");
        }
        List<PollOption> options = poll.getOptions();
        // A length mismatch means the options differ from those the user voted on, so the vote is
        // refused rather than applied to the wrong options.
        if (options.size() != selections.length) {
            throw new IllegalStateException("Poll options changed since the vote was cast");
        }
        for (int i = 0; i < selections.length; ++i) {
            List<String> voters = options.get(i).getVotedUserIds();
            // Removing before adding means a repeat vote does not list the user twice. With
            // selections {true, false}, the user ends up only in the voters of option 0.
            voters.remove(userId);
            if (selections[i]) {
                voters.add(userId);
            }
        }
    }
}
