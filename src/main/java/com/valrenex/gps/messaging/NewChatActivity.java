/*
 * Lets the user pick recipients and an optional subject, then sends the composed attachments as
 * the first message of a new chat and returns the chat's identity to the caller. addNewMessage
 * chooses the path. One recipient with no subject gets a private message sent directly. Otherwise
 * a group is first created through the user service, and the message is sent to the new group once
 * it exists. Each request runs through a SpiceManager under a cache key saved with the instance
 * state, so after the activity is recreated, onStart can re-attach to a pending request or read
 * its cached result. The managers run only between onStart and onStop.
 */
package com.valrenex.gps.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.NewMessageRequest;
import com.valrenex.tokknox.messaging.ui.MessageComposerFragment;
import com.valrenex.tokknox.robospice.utils.CacheKeyUtils;
import com.valrenex.tokknox.ui.NonEmptyEditText;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.AddGroupRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class NewChatActivity extends ComposeMessageActivity {

    private static final String TAG = "NewChatActivity";

    /**
     * Instance-state keys: the members and attachments are stored as JSON strings, and the other
     * keys hold plain values.
     */
    protected static final String STATE_KEY_MEMBERS = "StateKey.members";

    private static final String STATE_KEY_NEW_MESSAGE_ATTACHMENTS = "StateKey.newMsgAtts";

    private static final String STATE_KEY_ADD_GROUP_REQ_CACHE_KEY = "StateKey.addGroupReqCacheKey";

    private static final String STATE_KEY_NEW_GROUP_ID = "StateKey.newGroupId";

    private static final String STATE_KEY_NEW_MESSAGE_REQ_CACHE_KEY = "StateKey.newMsgReqCacheKey";

    protected TextView toLabel;

    protected TextView toText;

    protected NonEmptyEditText subjectEditText;

    protected ImageButton addMemberBtn;

    /**
     * Request code used to match the contact list's result in onActivityResult.
     */
    protected static final int ACTIVITY_REQ_ADD_MEMBER = 10;
    
    /**
     * Created on first use by onCreate, onSaveInstanceState or onActivityResult, whichever needs
     * it first.
     */
    private Gson gson;

    /**
     * The selected recipients. Each contact list result replaces this whole list, and its size
     * decides the path taken in addNewMessage.
     */
    protected UsersList members;

    /**
     * Two separate managers: the user service creates the group, and the messaging service sends
     * the message.
     */
    private SpiceManager userSpiceMgr = new SpiceManager(UserApiService.class);

    private SpiceManager msgSpiceMgr = new SpiceManager(MessagingApiService.class);

    /**
     * Attachments waiting to be sent; they are held here while the group is created and cleared
     * when either request fails.
     */
    private List<Attachment> attachments;

    /**
     * Set only while a group creation is outstanding. It is cleared before the message request
     * starts, which is why onStart checks it before the message key.
     */
    private String addGroupReqCacheKey;

    private PendingRequestListener<Group> addGroupReqListener;

    private String newMsgReqCacheKey;

    private PendingRequestListener<Message> newMsgReqListener;

    /**
     * Id of the group made in the first step; both the group message and the result intent use it.
     */
    private String newGroupId;

    /**
     * True for a group chat; it chooses the send target in sendChatMessage and the result extras
     * in onChatCreated.
     */
    private boolean groupChat;

    private String subject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_chat);
        setUpAppBar(R.id.appBar);

        // The saved cache keys and flags let onStart resume a request that was still running when
        // the activity was destroyed.
        if (savedInstanceState != null) {
            // restore state
            String json = savedInstanceState.getString(STATE_KEY_MEMBERS);
            if (json != null) {
                gson = new GsonBuilder().create();
                members = gson.fromJson(json, UsersList.class);
            }
            json = savedInstanceState.getString(STATE_KEY_NEW_MESSAGE_ATTACHMENTS);
            if (json != null) {
                if (gson == null) {
                    gson = new GsonBuilder().create();
                }
                // The TypeToken supplies the full generic list type, which Gson cannot recover
                // from a plain List class.
                Type t = new TypeToken<List<Attachment>>() {
                }.getType();
                attachments = gson.fromJson(json, t);
            }
            addGroupReqCacheKey = savedInstanceState.getString(STATE_KEY_ADD_GROUP_REQ_CACHE_KEY);
            newMsgReqCacheKey = savedInstanceState.getString(STATE_KEY_NEW_MESSAGE_REQ_CACHE_KEY);
            newGroupId = savedInstanceState.getString(STATE_KEY_NEW_GROUP_ID);
            // The same key strings serve as state keys here and as result extras in onChatCreated.
            groupChat = savedInstanceState.getBoolean("FragArgKeys.Chat.IsGroup");
            subject = savedInstanceState.getString("FragArgKeys.Chat.Name");
        }

        toLabel = (TextView) findViewById(R.id.toLabel);
        toText = (TextView) findViewById(R.id.toText);
        // Runs after state is restored, so a recreated activity shows the restored recipients.
        updateToText();

        subjectEditText = (NonEmptyEditText) findViewById(R.id.subjectText);

        addMemberBtn = (ImageButton) findViewById(R.id.addMemberBtn);
        addMemberBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startContactListActivity();
            }
        });

        // request listener
        addGroupReqListener = new PendingRequestListener<Group>() {

            @Override
            public void onRequestFailure(SpiceException e) {
                // On failure, the cached entry and the key are dropped so that nothing resumes
                // this request, and the attachments are cleared.
                Future<?> future =
                    userSpiceMgr.removeDataFromCache(Group.class, addGroupReqCacheKey);

                addGroupReqCacheKey = null;

                ProgressUtils.dismissProgressDialog(NewChatActivity.this);

                attachments = null;

                if (e != null)
                    e.printStackTrace();

                ProgressUtils.showErrorToast(NewChatActivity.this, e, R.string.error_msg_new_chat);

                try {
                    // Waits for the cache removal only after the dialog and the error toast have
                    // been handled.
                    future.get();
                } catch (Exception ie) {
                    ie.printStackTrace();
                }

            }

            @Override
            public void onRequestNotFound() {
                // The request is no longer running, for example because it ended while the
                // activity was stopped, so its result is read from the cache; a null result is
                // then handled as a failure in onRequestSuccess.
                userSpiceMgr.getFromCache(Group.class, addGroupReqCacheKey,
                    DurationInMillis.ALWAYS_RETURNED, this);
            }

            @Override
            public void onRequestSuccess(Group result) {
                if (result != null) {
                    Future<?> future =
                        userSpiceMgr.removeDataFromCache(Group.class, addGroupReqCacheKey);

                    addGroupReqCacheKey = null;

                    ProgressUtils.dismissProgressDialog(NewChatActivity.this);

                    // The group id must be stored before sendChatMessage runs, because the message
                    // is addressed to it.
                    newGroupId = result.getId();

                    sendChatMessage();

                    try {
                        future.get();
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                } else {
                    // A null result means the cached entry was missing, and it goes through the
                    // same cleanup as a failure.
                    TokKnoxLog
                        .w(
                            TAG,
                            "Cache key %s found for api request but result not found. Treat as error.",
                            addGroupReqCacheKey);
                    onRequestFailure(null);
                }
            }
        };

        // Same pattern as the group listener, but success ends the activity through onChatCreated.
        newMsgReqListener = new PendingRequestListener<Message>() {

            @Override
            public void onRequestFailure(SpiceException e) {
                Future<?> future =
                    msgSpiceMgr.removeDataFromCache(Message.class, newMsgReqCacheKey);

                newMsgReqCacheKey = null;

                ProgressUtils.dismissProgressDialog(NewChatActivity.this);

                attachments = null;

                if (e != null)
                    e.printStackTrace();

                ProgressUtils.showErrorToast(NewChatActivity.this, e, R.string.error_msg_new_chat);

                try {
                    future.get();
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }

            @Override
            public void onRequestNotFound() {
                msgSpiceMgr.getFromCache(Message.class, newMsgReqCacheKey,
                    DurationInMillis.ALWAYS_RETURNED, this);
            }

            @Override
            public void onRequestSuccess(Message result) {
                if (result != null) {
                    Future<?> future =
                        msgSpiceMgr.removeDataFromCache(Message.class, newMsgReqCacheKey);

                    newMsgReqCacheKey = null;

                    ProgressUtils.dismissProgressDialog(NewChatActivity.this);

                    // onChatCreated sets the result and finishes; the cache removal is still
                    // awaited afterwards.
                    onChatCreated();

                    try {
                        future.get();
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                } else {
                    TokKnoxLog
                        .w(
                            TAG,
                            "Cache key %s found for api request but result not found. Treat as error.",
                            newMsgReqCacheKey);
                    onRequestFailure(null);
                }
            }
        };

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // storing the membership list
        if (members != null) {
            if (gson == null) {
                gson = new GsonBuilder().create();
            }
            outState.putString(STATE_KEY_MEMBERS,
                gson.toJson(members));
        }
        // Attachments are saved only when the list holds at least one item.
        if (attachments != null && attachments.size() > 0) {
            if (gson == null) {
                gson = new GsonBuilder().create();
            }
            outState.putString(STATE_KEY_NEW_MESSAGE_ATTACHMENTS, gson.toJson(attachments));
        }
        if (newGroupId != null) {
            outState.putString(STATE_KEY_NEW_GROUP_ID, newGroupId);
        }
        if (addGroupReqCacheKey != null) {
            outState.putString(STATE_KEY_ADD_GROUP_REQ_CACHE_KEY, addGroupReqCacheKey);
        }
        if (newMsgReqCacheKey != null) {
            outState.putString(STATE_KEY_NEW_MESSAGE_REQ_CACHE_KEY, newMsgReqCacheKey);
        }
        // The group flag and subject are saved so that onChatCreated can still build the result
        // after recreation.
        outState.putBoolean("FragArgKeys.Chat.IsGroup", groupChat);
        outState.putString("FragArgKeys.Chat.Name", subject);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Started here and stopped in onStop, so request callbacks reach this activity only while
        // it is started.
        userSpiceMgr.start(this);
        msgSpiceMgr.start(this);

        // The group key is checked first, because the message key is set only after the group key
        // has been cleared.
        if (addGroupReqCacheKey != null) {
            userSpiceMgr.addListenerIfPending(Group.class, addGroupReqCacheKey, addGroupReqListener);
        } else if (newMsgReqCacheKey != null) {
            msgSpiceMgr.addListenerIfPending(Message.class, newMsgReqCacheKey, newMsgReqListener);
        }
    }

    @Override
    protected void onStop() {
        msgSpiceMgr.shouldStop();
        userSpiceMgr.shouldStop();

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (ACTIVITY_REQ_ADD_MEMBER == requestCode) {

            if (RESULT_OK == resultCode) {
                // The contact list returns the chosen users as a UsersList JSON string, which
                // replaces the previous members rather than adding to them.
                String json = data.getStringExtra("FragArgKeys.ContactListSelectedContacts");
                if (gson == null) {
                    gson = new Gson();
                }
                members = gson.fromJson(json, UsersList.class);
                updateToText();
                // Clears the warning icon that addNewMessage shows when no recipient was chosen.
                toText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

        } else {

            super.onActivityResult(requestCode, resultCode, data);

        }

    }

    private void updateToText() {
        if (members == null || members.size() == 0) {
            toText.setText(null);
            toLabel.setText(R.string.fragment_new_group_to_label_without_members);
        } else {
            StringBuilder sb = new StringBuilder();
            for (User u : members) {
                sb.append(UserFormatter.formatName(u)).append(", ");
            }
            // Drops the trailing ", " separator. For example, users A and B first build "A, B, "
            // and end as "A, B". The list is non-empty here, so at least two characters exist to
            // delete.
            sb.delete(sb.length() - 2, sb.length());

            toText.setText(sb.toString());
            toLabel.setText(R.string.fragment_new_group_to_label);
        }
    }

    private void startContactListActivity() {
        // start the contact list activity
        Intent intent = null;
        // The contact list activity's class name is read from a string resource; if no such class
        // exists, the error is logged and nothing opens.
        String clazzName = getString(R.string.appconfig_contacts_list_activity_class);
        try {
            intent = new Intent(this, Class.forName(clazzName));
        } catch (ClassNotFoundException e) {
            TokKnoxLog
                .e(
                    TAG,
                    "Class %s specified in config \"appconfig_contacts_list_activity_class\" not found!",
                    clazzName);
            return;
        }

        // The contact list opens without groups, with selection enabled, without the current user,
        // and showing only registered users.
        intent.putExtra("FragArgKeys.ContactListShowGroups", false);
        intent.putExtra("FragArgKeys.ContactListEnableSelection", true);
        intent.putExtra("FragArgKeys.ContactListExcludeMyself", true);
        intent.putExtra("FragArgKeys.ContactListOnlyRegisteredUsers", true);
        // Current members are passed as ids so they come up already selected.
        if (members != null && members.size() > 0) {
            ArrayList<String> ids = new ArrayList<String>(members.size());
            for (User u : members) {
                ids.add(u.getUserId());
            }
            intent.putExtra("FragArgKeys.ContactListSelectedContacts", ids);
        }

        startActivityForResult(intent, ACTIVITY_REQ_ADD_MEMBER);
    }

    private void createChatGroup(String subject) {

        // storing the subject and the group chat flag
        groupChat = true;
        // The group flag and subject are stored before the request runs, so a saved state has what
        // onChatCreated needs.
        this.subject = subject;

        ProgressUtils.showProgressDialog(this, R.string.progress_msg_new_chat);

        Set<String> memberIds = new StringSet();
        for (User u : members) {
            memberIds.add(u.getUserId());
        }
        // The group cache key is fixed, so any earlier result under it is removed first, waiting
        // up to one second, so the listener cannot read a leftover group.
        addGroupReqCacheKey = "NewGroupChat";
        Future<?> future =
            userSpiceMgr.removeDataFromCache(Group.class, addGroupReqCacheKey);
        try {
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ALWAYS_EXPIRED treats cached data as expired, so the request is sent to the service
        // instead of being answered from the cache.
        userSpiceMgr.execute(new AddGroupRequest(subject, "adhoc", memberIds),
            addGroupReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, addGroupReqListener);
    }

    private void sendChatMessage() {

        // The message key is built from the current time so each send gets its own key; any entry
        // under it is still cleared first.
        newMsgReqCacheKey = CacheKeyUtils.generateFromCurrentTime("NewMessage");
        Future<?> future =
            msgSpiceMgr.removeDataFromCache(Message.class, newMsgReqCacheKey);
        try {
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A group send uses the id from the group step; a private send goes to the first, and
        // only, member.
        if (groupChat) {
            msgSpiceMgr.execute(NewMessageRequest.newMessageToGroup(newGroupId, attachments),
                newMsgReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, newMsgReqListener);
        } else {
            msgSpiceMgr.execute(NewMessageRequest.newMessageToUser(members.get(0).getUserId(),
                attachments), newMsgReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, newMsgReqListener);
        }
    }

    private void onChatCreated() {

        // The result carries the group flag, the other party's id (group id or user id) and a
        // display name (the subject or the formatted user name).
        Intent resultIntent = new Intent();
        resultIntent.putExtra("FragArgKeys.Chat.IsGroup", groupChat);
        if (groupChat) {
            resultIntent.putExtra("FragArgKeys.Chat.OtherPartyId", newGroupId);
            resultIntent.putExtra("FragArgKeys.Chat.Name", subject);
        } else {
            resultIntent.putExtra("FragArgKeys.Chat.OtherPartyId", members.get(0)
                .getUserId());
            resultIntent.putExtra("FragArgKeys.Chat.Name", UserFormatter.formatName(members
                .get(0)));
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected MessageComposerFragment getMessageComposerFragment() {
        return (MessageComposerFragment) getSupportFragmentManager().findFragmentById(R.id.composer);
    }

    /**
     * Returns false when nothing was sent: either there are no recipients, or there are several
     * recipients and the subject was not accepted.
     */
    @Override
    public boolean addNewMessage(List<Attachment> attachments) {
        boolean handled = true;

        if (members == null || members.size() == 0) {
            // The warning icon on the recipient line stays until a contact list result arrives.
            toText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangular_warning, 0);
            handled = false;
        } else if (members.size() > 1) {
            // check to ensure we have a non-empty subject
            String s = subjectEditText.validate();
            // A null result from validate means the subject was not accepted, so nothing is sent.
            if (s != null) {
                // create the group first
                this.attachments = attachments;
                createChatGroup(s);
            } else {
                handled = false;
            }
        } else {
            // single recipient: send a private message unless a subject was given
            this.attachments = attachments;
            String s = subjectEditText.getText().toString().trim();
            if(StringUtils.isBlank(s)) {
                // an earlier failed group creation may have left the group flag set
                groupChat = false;
                ProgressUtils.showProgressDialog(this, R.string.progress_msg_new_chat);
                sendChatMessage();
            } else {
                createChatGroup(s);
            }
        }

        return handled;
    }
}
