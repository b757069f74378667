/*
 * A list fragment that ends polls, deletes messages, records votes and marks messages read, by
 * sending requests through a SpiceManager bound to MessagingApiService. End poll, delete and vote
 * each allow one request at a time: the matching listener field is non-null while that request is
 * pending, and its message ID is saved to the bundle. On recreation, onCreate rebuilds the
 * listener from the saved ID and onStart reattaches it to the running request or reads its cached
 * result. Each listener reports through the protected on…Succeeded/on…Failed hooks, which reset
 * the field to null; an override that skips super leaves the field set, so the next call of that
 * kind throws.
 */
package com.valrenex.gps.messaging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.DeleteMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.EndPollRequest;
import com.valrenex.tokknox.messaging.robospice.request.UpdateReadStatusRequest;
import com.valrenex.tokknox.messaging.robospice.request.VoteRequest;
import com.valrenex.tokknox.utils.StringSet;

import java.util.Set;

public abstract class BaseChatFragment extends ListFragment {

	/**
	 * The presence of one of these keys in the saved state means a request of that kind was
	 * pending; the stored value is the message ID it concerns.
	 */
	private static final String STATE_KEY_DELETE_MESSAGE_ID = "StateKey.delMsgId";
	private static final String STATE_KEY_END_POLL_MESSAGE_ID = "StateKey.endPollMsgId";
	private static final String STATE_KEY_VOTE_MESSAGE_ID = "StateKey.voteMsgId";

	/**
	 * Started with the activity in onStart and stopped in onStop; RoboSpice requires the manager
	 * to be started before requests are executed or listeners attached.
	 */
	private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
	/**
	 * This field and the two below double as in-progress flags: null when idle, set by
	 * deleteMessage/endPoll/vote, and reset by the matching hook.
	 */
	private DeleteMessagesRequestListener delMsgReqListener;
	private EndPollRequestListener endPollReqListener;
	private VoteRequestListener voteReqListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the listeners are rebuilt here, from their message IDs; they are hooked back to the
		// pending requests in onStart, once the manager has started.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_END_POLL_MESSAGE_ID)) {
				this.endPollReqListener = new EndPollRequestListener(savedInstanceState.getString(STATE_KEY_END_POLL_MESSAGE_ID));
			}
			if (savedInstanceState.containsKey(STATE_KEY_DELETE_MESSAGE_ID)) {
				this.delMsgReqListener = new DeleteMessagesRequestListener(savedInstanceState.getString(STATE_KEY_DELETE_MESSAGE_ID));
			}
			if (savedInstanceState.containsKey(STATE_KEY_VOTE_MESSAGE_ID)) {
				this.voteReqListener = new VoteRequestListener(savedInstanceState.getString(STATE_KEY_VOTE_MESSAGE_ID));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only pending operations are saved; keys for idle ones stay absent, so onCreate leaves
		// those fields null.
		if (this.endPollReqListener != null) {
			outState.putString(STATE_KEY_END_POLL_MESSAGE_ID, this.endPollReqListener.getMessageId());
		}
		if (this.delMsgReqListener != null) {
			outState.putString(STATE_KEY_DELETE_MESSAGE_ID, this.delMsgReqListener.getMessageId());
		}
		if (this.voteReqListener != null) {
			outState.putString(STATE_KEY_VOTE_MESSAGE_ID, this.voteReqListener.getMessageId());
		}
	}


	@Override
	public void onStart() {
		super.onStart();

		this.spiceMgr.start(this.getActivity());

		// If the request is still running, the listener is attached to it; if RoboSpice no longer
		// knows it, the listener's onRequestNotFound falls back to the cache.
		if (this.endPollReqListener != null) {
			this.spiceMgr.addListenerIfPending(Message.class, this.endPollReqListener.getRequestCacheKey(),
					this.endPollReqListener);
		}
		if (this.delMsgReqListener != null) {
			this.spiceMgr.addListenerIfPending(StringSet.class, this.delMsgReqListener.getRequestCacheKey(),
					this.delMsgReqListener);
		}
		if (this.voteReqListener != null) {
			this.spiceMgr.addListenerIfPending(Message.class, this.voteReqListener.getRequestCacheKey(),
					this.voteReqListener);
		}
	}

	@Override
	public void onStop() {
		// Stopping detaches listeners but does not cancel requests in the service, which is why
		// onStart reattaches them.
		this.spiceMgr.shouldStop();
		super.onStop();
	}

	public void onPollCreated(@NonNull Message pollMessage) {

	}

	protected void markMessagesRead(Set<String> messageIds) {
		// Passing a null listener means no result or failure is reported, and with no cache key
		// this request is not restored after recreation.
		this.spiceMgr.execute(new UpdateReadStatusRequest(messageIds, true), null);
	}

	protected void endPoll(@NonNull String messageId) {

		// The check comes before any work, so a second call while one is pending throws and leaves
		// the running request untouched.
		if (this.endPollReqListener != null) {
			throw new UnsupportedOperationException("Another end poll request is in progress");
		}

		this.endPollReqListener = new EndPollRequestListener(messageId);
		// Cache key "EndPoll-" plus the message ID; ALWAYS_EXPIRED is passed as the cache duration.
		this.spiceMgr.execute(new EndPollRequest(messageId), this.endPollReqListener.getRequestCacheKey(),
				DurationInMillis.ALWAYS_EXPIRED, this.endPollReqListener);
	}

	/**
	 * Resetting the field lets endPoll be called again; overrides must call super for that to
	 * happen.
	 */
	protected void onEndPollSucceeded(@NonNull Message pollMessage) {
		this.endPollReqListener = null;
	}

	protected void onEndPollFailed(@NonNull String messageId, Exception e) {
		this.endPollReqListener = null;
	}

	protected void deleteMessage(@NonNull String messageId) {

		if (this.delMsgReqListener != null) {
			throw new UnsupportedOperationException("Another delete message request is in progress");
		}

		// The request takes a set, but only one ID is sent and tracked, giving the cache key
		// "DeleteMsg-" plus that ID.
		StringSet messageIds = new StringSet();
		messageIds.add(messageId);
		this.delMsgReqListener = new DeleteMessagesRequestListener(messageId);
		this.spiceMgr.execute(new DeleteMessagesRequest(messageIds), this.delMsgReqListener.getRequestCacheKey(),
				DurationInMillis.ALWAYS_EXPIRED, this.delMsgReqListener);
	}

	protected void onDeleteMessageSucceeded(@NonNull String messageId) {
		this.delMsgReqListener = null;
	}

	protected void onDeleteMessagesFailed(@NonNull String messageId, Exception e) {
		this.delMsgReqListener = null;
	}

	protected void vote(@NonNull String messageId, @NonNull String userId,
						@NonNull boolean[] selections) {

		// The in-progress check runs first, so a second call throws UnsupportedOperationException
		// even if its selections are also invalid.
		if (this.voteReqListener != null) {
			throw new UnsupportedOperationException("Another vote request is in progress");
		}

		// A selections array of length 0 or 1 is rejected; two or more entries are required.
		if (selections.length <= 1) {
			throw new IllegalArgumentException("Must have at least two options in selections");
		}

		this.voteReqListener = new VoteRequestListener(messageId);
		this.spiceMgr.execute(new VoteRequest(messageId, userId, selections),
				this.voteReqListener.getRequestCacheKey(), DurationInMillis.ALWAYS_EXPIRED, this.voteReqListener);
	}

	protected void onVoteSucceeded(@NonNull Message pollMessage) {
		this.voteReqListener = null;
	}

	protected void onVoteFailed(@NonNull String messageId, Exception e) {
		this.voteReqListener = null;
	}

	/**
	 * An inner (non-static) class, so it reaches spiceMgr and the outer hooks; the message ID is
	 * kept so it can be saved and passed to the hooks.
	 */
	private class DeleteMessagesRequestListener implements PendingRequestListener<StringSet> {

		private String messageId;
		private String cacheKey;

		public DeleteMessagesRequestListener(@NonNull String messageId) {
			this.messageId = messageId;
			this.cacheKey = "DeleteMsg-" + messageId;
		}

		public String getMessageId() {
			return this.messageId;
		}

		public String getRequestCacheKey() {
			return this.cacheKey;
		}

		@Override
		public void onRequestNotFound() {
			// ALWAYS_RETURNED is passed when reading a result that finished while no listener was
			// attached; a null result is handled as a failure in onRequestSuccess.
			spiceMgr.getFromCache(StringSet.class, cacheKey, DurationInMillis.ALWAYS_RETURNED, this);
		}

		@Override
		public void onRequestSuccess(StringSet result) {
			// An empty set counts as a failure too, and onDeleteMessagesFailed then gets a null
			// exception.
			if (result == null || result.isEmpty()) {
				onRequestFailure(null);
				return;
			}

			onDeleteMessageSucceeded(this.messageId);
		}

		@Override
		public void onRequestFailure(SpiceException e) {
			onDeleteMessagesFailed(this.messageId, e);
		}
	}

	private class EndPollRequestListener implements PendingRequestListener<Message> {

		private String messageId;
		private String cacheKey;

		public EndPollRequestListener(@NonNull String messageId) {
			this.messageId = messageId;
			// For message "42" the key is "EndPoll-42", the same key endPoll passes to execute and
			// onStart passes to addListenerIfPending.
			this.cacheKey = "EndPoll-" + messageId;
		}

		public String getMessageId() {
			return this.messageId;
		}

		public Object getRequestCacheKey() {
			return this.cacheKey;
		}

		@Override
		public void onRequestNotFound() {
			// Follows the delete listener's cache fallback, using the "EndPoll-" key and the
			// Message type.
			spiceMgr.getFromCache(Message.class, cacheKey, DurationInMillis.ALWAYS_RETURNED, this);
		}

		@Override
		public void onRequestSuccess(Message result) {
			// A null result, which the cache read can deliver, is reported as a failure with a
			// null exception.
			if (result == null) {
				onRequestFailure(null);
				return;
			}

			onEndPollSucceeded(result);
		}

		@Override
		public void onRequestFailure(SpiceException e) {
			onEndPollFailed(this.messageId, e);
		}

	}

	private class VoteRequestListener implements PendingRequestListener<Message> {

		private String messageId;
		private String cacheKey;

		public VoteRequestListener(@NonNull String messageId) {
			this.messageId = messageId;
			// The key is "Vote-" plus the message ID, so it matches the one vote uses when it
			// executes the request.
			this.cacheKey = "Vote-" + messageId;
		}

		public String getMessageId() {
			return this.messageId;
		}

		public Object getRequestCacheKey() {
			return this.cacheKey;
		}

		@Override
		public void onRequestNotFound() {
			spiceMgr.getFromCache(Message.class, cacheKey, DurationInMillis.ALWAYS_RETURNED, this);
		}

		@Override
		public void onRequestSuccess(Message pollMessage) {
			// A null message becomes a failure with a null exception, so onVoteFailed must accept
			// e being null.
			if (pollMessage == null) {
				onRequestFailure(null);
				return;
			}

			onVoteSucceeded(pollMessage);
		}

		@Override
		public void onRequestFailure(SpiceException e) {
			onVoteFailed(messageId, e);
		}

	}

}
