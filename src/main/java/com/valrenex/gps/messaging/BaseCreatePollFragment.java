/*
 * A fragment that sends a new poll to a group and prepares image attachments for poll options, all
 * through a SpiceManager bound to MessagingApiService. The group ID must come from the fragment
 * arguments, and onCreate throws if it is blank. The poll request is tracked by spiceCacheKey,
 * which is "NewPoll" while it runs; each attachment request is tracked by a listener in
 * attReqListeners, keyed by option index. Both are saved to the bundle, rebuilt in onCreate and
 * reattached in onStart, so results still arrive after recreation. A created poll is passed on to
 * the hosting context when it implements Listener.
 */
package com.valrenex.gps.messaging;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.NewImageAttachmentRequest;
import com.valrenex.tokknox.messaging.robospice.request.NewPollRequest;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for fragments to compose and send polls
 */
public abstract class BaseCreatePollFragment extends Fragment {

    /**
     * Callers must put a non-blank group ID under this key in the fragment arguments.
     */
    protected final static String ARGS_KEY_GROUP_ID = "ArgsKey.groupId";
    private static final String STATE_KEY_SPICE_CACHE_KEY = "StateKey.spiceCacheKey";
    /**
     * Stores the option indices of attachment requests that were still pending when state was
     * saved.
     */
    private static final String STATE_KEY_PENDING_ATTACHMENT_INDICES = "StateKey.pendingAttIndices";
    private static final String CREATE_POLL_REQ_CACHE_KEY = "NewPoll";
    private static final String ATTACHMENT_REQ_CACHE_KEY_PREFIX = "PollOptionAttachment_";
    private SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
    private String groupId;
    /**
     * One anonymous listener, built in onCreate and reused for every sendPoll call and for
     * reattachment in onStart.
     */
    private PendingRequestListener<Message> newPollReqListener;
    /**
     * Non-null only while a poll request is pending; set in sendPoll and reset to null on success
     * or failure.
     */
    private String spiceCacheKey;
    /**
     * Created lazily on first use or restore, and holds only listeners whose attachment request
     * has not finished; listeners remove themselves on success or failure.
     */
    private List<AttachmentPreparationListener> attReqListeners;
    /**
     * Set only while attached, and only if the host context implements Listener.
     */
    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener is never told about a created poll, although
        // onCreatePollSucceeded still runs.
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            this.groupId = args.getString(ARGS_KEY_GROUP_ID);
        }

        // Null, empty and whitespace-only IDs all fail here, including when the fragment has no
        // arguments.
        if (StringUtils.isBlank(this.groupId)) {
            throw new IllegalArgumentException("Missing group ID in fragment arguments");
        }

        this.newPollReqListener = new PendingRequestListener<Message>() {

            @Override
            public void onRequestNotFound() {
                // The spiceCacheKey field is read when the callback runs, which after a restore is
                // the saved "NewPoll" key.
                spiceMgr.getFromCache(Message.class, spiceCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Reset before the hook runs, so onStart will not reattach to a finished request.
                spiceCacheKey = null;
                onCreatePollFailed(spiceException);
            }

            @Override
            public void onRequestSuccess(Message pollMessage) {
                if (pollMessage != null) {
                    spiceCacheKey = null;
                    onCreatePollSucceeded(pollMessage);
                    return;
                }

                // A null message, which a cache read can return, is handled as a failure with a
                // null exception.
                onRequestFailure(null);
            }

        };

        if (savedInstanceState != null) {
            this.spiceCacheKey = savedInstanceState.getString(STATE_KEY_SPICE_CACHE_KEY);
            // Each restored index gets a listener with the same key, e.g. index 2 becomes
            // "PollOptionAttachment_2", so onStart can find its request again.
            int[] attachmentIndices = savedInstanceState.getIntArray(STATE_KEY_PENDING_ATTACHMENT_INDICES);
            if (attachmentIndices != null && attachmentIndices.length > 0) {
                this.attReqListeners = new LinkedList<>();
                for (int i : attachmentIndices) {
                    this.attReqListeners.add(new AttachmentPreparationListener(i));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.spiceCacheKey != null) {
            outState.putString(STATE_KEY_SPICE_CACHE_KEY, this.spiceCacheKey);
        }

        // With attachments pending for options 0 and 3, the array saved is [0, 3], in list order.
        if (this.attReqListeners != null && !this.attReqListeners.isEmpty()) {
            int[] activeListenerIndices = new int[this.attReqListeners.size()];
            int i = 0;
            for (AttachmentPreparationListener listener : this.attReqListeners) {
                activeListenerIndices[i++] = listener.getIndex();
            }
            outState.putIntArray(STATE_KEY_PENDING_ATTACHMENT_INDICES, activeListenerIndices);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        this.spiceMgr.start(this.getActivity());

        // StringUtils.equals handles a null key, so the poll listener is reattached only while a
        // poll request was pending.
        if (StringUtils.equals(this.spiceCacheKey, CREATE_POLL_REQ_CACHE_KEY)) {
            this.spiceMgr.addListenerIfPending(Message.class, this.spiceCacheKey, this.newPollReqListener);
        }

        if (this.attReqListeners != null && !this.attReqListeners.isEmpty()) {
            for (AttachmentPreparationListener listener : this.attReqListeners) {
                this.spiceMgr.addListenerIfPending(AttachmentsList.class, listener.getRequestCacheKey(), listener);
            }
        }
    }

    @Override
    public void onStop() {
        // Pending requests keep running in the service after the stop, and their results are
        // picked up again in onStart.
        this.spiceMgr.shouldStop();
        super.onStop();
    }

    protected final String getGroupId() {
        return this.groupId;
    }

    /**
     * True only while option attachments are still being prepared; a pending poll request does not
     * count.
     */
    public boolean hasEdits() {
        return this.attReqListeners != null && !this.attReqListeners.isEmpty();
    }

    /**
     * The body's compatibility text comes from the string resource format filled with the poll
     * question; the fixed cache key means only one poll request can be tracked.
     */
    protected final void sendPoll(@NonNull Poll poll, List<Attachment> attachments) {
        this.spiceCacheKey = CREATE_POLL_REQ_CACHE_KEY;
        this.spiceMgr.execute(new NewPollRequest(this.groupId, poll, attachments,
                        String.format(getString(R.string.new_poll_compatibility_message_text_format), poll.getQuestion())),
                this.spiceCacheKey, DurationInMillis.ALWAYS_EXPIRED, this.newPollReqListener);
    }

    /**
     * The default forwards to the host Listener; overrides that still want the host told must call
     * super.
     */
    protected void onCreatePollSucceeded(@NonNull Message pollMessage) {
        if (this.listener != null) {
            this.listener.onPollCreated(this, pollMessage);
        }
    }

    protected void onCreatePollFailed(SpiceException e) {

    }

    /**
     * Prepares attachment for the poll option which will be included when the poll is sent.
     *
     * @param uri   the selected attachment URI
     * @param index the attachments 0-based index
     */
    protected void prepareOptionAttachment(@NonNull Uri uri, final int index) {
        // Only negative indices are rejected; there is no upper bound.
        if (index < 0) {
            throw new IllegalArgumentException("Index must be non-negative");
        }

        AttachmentPreparationListener listener = new AttachmentPreparationListener(index);
        if (this.attReqListeners == null) {
            this.attReqListeners = new LinkedList<>();
        }
        this.attReqListeners.add(listener);
        // Builds the request from getActivity(), so this must be called while the fragment is
        // attached.
        NewImageAttachmentRequest attRequest = new NewImageAttachmentRequest(this.getActivity(), uri);

        this.spiceMgr.execute(attRequest, listener.getRequestCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                listener);
    }

    /**
     * Called when the option attachment has been processed and is ready to include in the
     * request body
     */
    protected void onOptionAttachmentPreparationSucceeded(int optionIndex,
                                                          @NonNull AttachmentsList attachments) {

    }

    /**
     * Called when the option attachment preparation failed
     */
    protected void onOptionAttachmentPreparationFailed(int optionIndex,
                                                       Exception e) {

    }

    /**
     * Implemented by the hosting context to be told when a poll has been created.
     */
    public interface Listener {
        void onPollCreated(@NonNull BaseCreatePollFragment source, @NonNull Message pollMessage);
    }

    /**
     * Request listener to observe attachment preparation requests as they are executed
     */
    private class AttachmentPreparationListener implements PendingRequestListener<AttachmentsList> {

        private int index;
        private String cacheKey;

        /**
         * Index 0 yields "PollOptionAttachment_0"; the key depends only on the index, not on the
         * URI.
         */
        public AttachmentPreparationListener(int optionIndex) {
            this.index = optionIndex;
            this.cacheKey = ATTACHMENT_REQ_CACHE_KEY_PREFIX + optionIndex;
        }

        public int getIndex() {
            return this.index;
        }

        public String getRequestCacheKey() {
            return this.cacheKey;
        }

        @Override
        public void onRequestNotFound() {
            // The request is no longer known to RoboSpice, so its result is read from the cache
            // under the same key and delivered back to this listener.
            spiceMgr.getFromCache(AttachmentsList.class, this.cacheKey, DurationInMillis.ALWAYS_RETURNED, this);
        }

        @Override
        public void onRequestSuccess(AttachmentsList attachments) {
            if (attachments != null) {
                // Removed before the hook runs, so hasEdits() called from the hook already
                // reflects this completion.
                attReqListeners.remove(this);
                onOptionAttachmentPreparationSucceeded(this.index, attachments);
                return;
            }

            onRequestFailure(null);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Also reached for a null result, so onOptionAttachmentPreparationFailed can get a
            // null exception.
            attReqListeners.remove(this);
            onOptionAttachmentPreparationFailed(this.index, spiceException);
        }

    }

}
