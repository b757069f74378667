/*
 * Shows one chat conversation, with a single user or with a group, as a list, and keeps it
 * current. The list starts from a cached copy, then reloads from the network, and merges in
 * outgoing messages that have not been confirmed yet. It also resolves sender names, downloads and
 * opens attachments, and drives poll voting, ending and deletion. onCreate builds the adapter, the
 * three data sources with their listeners, and the broadcast receivers, and restores saved state.
 * onAttach hooks into the activity's outbox, onStart attaches the sources and starts loads, and
 * onResume registers the receivers, each undone by its paired callback. The message list, pending
 * list, name map and download fields are shared by all these callbacks and saved as JSON across
 * recreation.
 */
package com.valrenex.gps.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valrenex.gps.library.R;
import com.valrenex.gps.messaging.ui.DeletePollDialogFragment;
import com.valrenex.gps.messaging.ui.EndPollDialogFragment;
import com.valrenex.gps.messaging.ui.VoteDialogFragment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.model.MessagesSource;
import com.valrenex.tokknox.messaging.model.OutBox;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.model.PollOption;
import com.valrenex.tokknox.messaging.robospice.SpiceMessagesSource;
import com.valrenex.tokknox.notification.MessageDeletedBroadcast;
import com.valrenex.tokknox.notification.MessageUpdateBroadcast;
import com.valrenex.tokknox.notification.NewMessageBroadcast;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.widget.LoadMoreButton;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The hosting activity must implement OutBox, because onAttach and onDetach cast it without a
 * check and would throw a ClassCastException otherwise.
 */
public class ConversationFragment extends BaseChatFragment
  implements VoteDialogFragment.Listener, AlertDialogFragment.OnClickListener {

  private static final String TAG = "ConversationFragment";

  /**
   * Loads always start at offset 0 and only the count grows. The first load asks for 20 messages,
   * and tapping the button with 20 shown asks for 40.
   */
  private static final int NEXT_LOAD_MESSAGE_INCREMENT = 20;

  /**
   * These keys are used only in onSaveInstanceState and onCreate. The last two are written only
   * while an attachment download is pending.
   */
  private static final String STATE_KEY_CACHED_MESSAGES_LOADED = "StateKey.cachedMsgsLoaded";
  private static final String STATE_KEY_USER_NAMES = "StateKey.userNames";
  private static final String STATE_KEY_MESSAGES = "StateKey.messages";
  private static final String STATE_KEY_SENDING_MESSAGES = "StateKey.sendingMessages";
  private static final String STATE_KEY_DOWNLOADING_MEDIA_TYPE = "StateKey.downloadingMediaType";
  private static final String STATE_KEY_DOWNLOADING_ATTACH_NAME = "StateKey.downloadingAttName";

  protected ChatMessagesAdapter msgAdapter;
  private LoadMoreButton loadMoreBtn;
  /**
   * Maps a user ID to its formatted display name. It stays null until names load or are restored,
   * and onStart uses that null to decide whether to request users.
   */
  private Map<String, String> userNames;
  /**
   * The negation of this flag is passed to every message load. The source listener sets it after
   * the first cache result or cache miss and then issues a second load.
   */
  private boolean cachedMessagesLoaded;
  private String otherPartyId;
  private boolean isGroup;
  /**
   * Null until the first load or restore. Every insertion path re-sorts it with the creation-time
   * comparator.
   */
  private MessagesList messages;
  /**
   * Messages the outbox has accepted but not yet reported as sent. They are merged into every
   * loaded list so they stay visible until the server copy replaces them.
   */
  private List<Message> sendingMessages;

  private MessagesSource msgSource;
  private OutBox.OnNewMessageAddedListener onNewMsgAddedListener;
  private OutBox.OnNewMessageSentListener onNewMsgSentListener;
  private MessagesSource.MessagesSourceListener msgSourceListener;
  private UsersSource usersSource;
  private UsersSource.UsersSourceListener usersSourceListener;
  private AttachmentsSource attSource;
  private AttachmentsSource.AttachmentsSourceListener attSourceListener;
  /**
   * The name and media type of a download outlive onStop and recreation, but this flag only
   * records that a request is in flight now. onStart uses it to avoid issuing the request twice.
   */
  private boolean downloadInProgress;
  private String downloadingMediaType;
  private String downloadingAttachmentName;
  private BroadcastReceiver newMsgBroadcastReceiver;
  private IntentFilter newMsgBroadcastIntentFilter;
  private BroadcastReceiver msgUpdateBcReceiver;
  private IntentFilter msgUpdateBcIntentFilter;
  private BroadcastReceiver msgDeletedBroadcastReceiver;
  private IntentFilter msgDeletedBroadcastIntentFilter;

  /* Let's refresh date & time in messages list every minute,
   * so that say, from "10:13 am" it'll update automatically to "10:14 am" without user
   * having to do anything */
  private BroadcastReceiver timeChangedBroadcastReceiver;
  private IntentFilter timeChangedBcIntentFilter;


  // Dialog fragment tags
  private static final String DIALOG_TAG_VOTE = "VoteDialog";
  private static final String DIALOG_TAG_ALERT = "AlertDialog";

  /**
   * Throws if the ID is null. The ID and group flag go into the arguments under the same keys that
   * onSaveInstanceState later writes.
   */
  public static ConversationFragment newInstance(String otherPartyId, boolean isGroup) {
    if (otherPartyId == null) {
      throw new IllegalArgumentException("Must supply the ID of the other party");
    }

    Bundle args = new Bundle();
    args.putString("FragArgKeys.Chat.OtherPartyId", otherPartyId);
    args.putBoolean("FragArgKeys.Chat.IsGroup", isGroup);
    ConversationFragment frag = new ConversationFragment();
    frag.setArguments(args);

    return frag;
  }


  public String getOtherPartyId() {
    return otherPartyId;
  }

  public boolean isOtherPartyAGroup() {
    return isGroup;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Both listeners are kept in fields so that onDetach can remove the same instances.
    OutBox outbox = (OutBox) activity;
    onNewMsgAddedListener = new OutBox.OnNewMessageAddedListener() {
      @Override
      public void onNewMessageAdded(OutBox outbox, Message newMessage) {
        // The pending list and the message list are created lazily, because the outbox may report
        // a new message before any load has finished.
        if (sendingMessages == null) {
          sendingMessages = new LinkedList<>();
        }
        sendingMessages.add(newMessage);

        if (messages == null) {
          messages = new MessagesList();
        }
        messages.add(newMessage);
        // Sorting is skipped when there is a single element, since it would change nothing.
        if (messages.size() > 1) {
          Collections.sort(messages, Message.CREATION_TIME_COMPARATOR);
        }
        msgAdapter.setMessages(messages);
      }
    };
    outbox.addOnNewMessageAddedListener(onNewMsgAddedListener);

    // Replaces the local copy with the server's copy in two passes. The first pass removes the
    // entry from the pending list by ID. The second pass finds the matching entry in the displayed
    // list, removes it, adds the sent message and re-sorts.
    onNewMsgSentListener = new OutBox.OnNewMessageSentListener() {
      @Override
      public void onNewMessageSent(OutBox outbox, String messageId, Message sentMessage) {
        Message localMsg = null;
        if (sendingMessages != null && sendingMessages.size() > 0) {
          for (Message msg : sendingMessages) {
            if (StringUtils.equals(msg.getId(), messageId)) {
              localMsg = msg;
              break;
            }
          }
          // The message is no longer pending
          if (localMsg != null) {
            sendingMessages.remove(localMsg);
            // Clearing the variable here means the removal from messages depends only on what the
            // second search finds.
            localMsg = null;
          }
        }

        // Replace sent message with actual sent message from server
        int msgCount = messages.size();
        // The search runs from the end of the list and stops at the first match. If nothing
        // matches, the sent message is simply added.
        for (int i = msgCount - 1; i >= 0; --i) {
          Message msg = messages.get(i);
          if (StringUtils.equals(msg.getId(), messageId)) {
            localMsg = msg;
            break;
          }
        }
        if (localMsg != null) {
          messages.remove(localMsg);
        }
        messages.add(sentMessage);
        if (messages.size() > 1) {
          Collections.sort(messages, Message.CREATION_TIME_COMPARATOR);
        }
        msgAdapter.setMessages(messages);
      }
    };
    outbox.addOnNewMessageSentListener(onNewMsgSentListener);
  }

  @Override
  public void onDetach() {
    // Removes the listeners while getActivity still returns the outbox, before super.onDetach.
    OutBox outbox = (OutBox) getActivity();
    outbox.removeOnNewMessageAddedListener(onNewMsgAddedListener);
    outbox.removeOnNewMessageSentListener(onNewMsgSentListener);
    super.onDetach();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Dialogs restored by the child fragment manager after recreation have no listener, so the
    // same instances are reconnected here by tag. The end-poll and delete-poll dialogs share the
    // alert tag.
    VoteDialogFragment voteDialog =
      (VoteDialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG_TAG_VOTE);
    if (voteDialog != null) {
      voteDialog.setListener(this);
    }
    AlertDialogFragment alertDialog =
      (AlertDialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG_TAG_ALERT);
    if (alertDialog != null) {
      alertDialog.setListener(this);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    
    // Each source gets its listener and is started here, and onStop stops it and removes the
    // listener. Results therefore arrive only between these two callbacks.
    msgSource.addListener(msgSourceListener);
    ((SpiceMessagesSource) msgSource).start(getActivity());
    usersSource.addListener(usersSourceListener);
    ((SpiceUsersSource) usersSource).start();
    attSource.addListener(attSourceListener);
    ((SpiceAttachmentsSource) attSource).start();

    // Names are requested only when none were restored. A group loads the whole users list, while
    // a one-to-one chat loads just the other party.
    if (userNames == null) {
      if (isGroup) {
        usersSource.load(true);
      } else {
        usersSource.load(otherPartyId, true);
      }
    }
    // Skips the initial load when messages came back from saved state.
    if (messages == null) {
      loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
    }
    // Resumes a download that onStop interrupted or that survived recreation. Setting the flag
    // first prevents a second request on a later start.
    if (downloadingAttachmentName != null && !downloadInProgress) {
      downloadInProgress = true;
      attSource.download(downloadingAttachmentName, downloadingMediaType);
    }
  }

  @Override
  public void onStop() {
    ((SpiceAttachmentsSource) attSource).stop();
    attSource.removeListener(attSourceListener);
    // The stopped source delivers no result, so onStart downloads the attachment again
    downloadInProgress = false;

    ((SpiceUsersSource) usersSource).stop();
    usersSource.removeListener(usersSourceListener);

    ((SpiceMessagesSource) msgSource).stop();
    msgSource.removeListener(msgSourceListener);

    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The receivers act only while the fragment is resumed. onPause unregisters them in reverse
    // order.
    getActivity().registerReceiver(newMsgBroadcastReceiver, newMsgBroadcastIntentFilter);
    getActivity().registerReceiver(msgUpdateBcReceiver, msgUpdateBcIntentFilter);
    getActivity().registerReceiver(msgDeletedBroadcastReceiver, msgDeletedBroadcastIntentFilter);
    getActivity().registerReceiver(timeChangedBroadcastReceiver, timeChangedBcIntentFilter);
  }

  @Override
  public void onPause() {
    getActivity().unregisterReceiver(timeChangedBroadcastReceiver);
    getActivity().unregisterReceiver(msgDeletedBroadcastReceiver);
    getActivity().unregisterReceiver(msgUpdateBcReceiver);
    getActivity().unregisterReceiver(newMsgBroadcastReceiver);
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The ID and group flag are saved again, because onCreate reads them from saved state instead
    // of the arguments whenever state exists.
    outState.putBoolean(STATE_KEY_CACHED_MESSAGES_LOADED, cachedMessagesLoaded);
    outState.putString("FragArgKeys.Chat.OtherPartyId", otherPartyId);
    outState.putBoolean("FragArgKeys.Chat.IsGroup", isGroup);
    // Media type and attachment name are saved only while a download is pending, so after restore
    // they are null unless a download was running.
    if (downloadingAttachmentName != null) {
      outState.putString(STATE_KEY_DOWNLOADING_MEDIA_TYPE, downloadingMediaType);
      outState.putString(STATE_KEY_DOWNLOADING_ATTACH_NAME, downloadingAttachmentName);
    }
    // A single Gson instance is created on first need and reused for the remaining fields.
    Gson gson = null;
    if (userNames != null) {
      gson = new GsonBuilder().create();
      outState.putString(STATE_KEY_USER_NAMES, gson.toJson(userNames));
    }
    if (messages != null) {
      if (gson == null) {
        gson = new Gson();
      }
      outState.putString(STATE_KEY_MESSAGES, gson.toJson(messages));
    }
    // An empty pending list is not saved, so it comes back as null rather than empty.
    if (sendingMessages != null && sendingMessages.size() > 0) {
      if (gson == null) {
        gson = new Gson();
      }
      outState.putString(STATE_KEY_SENDING_MESSAGES, gson.toJson(sendingMessages));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fresh instance reads only the arguments. A recreated one takes everything from saved
    // state, so arguments are ignored in that case.
    if (savedInstanceState == null) {
      Bundle args = getArguments();
      if (args != null) {
        otherPartyId = args.getString("FragArgKeys.Chat.OtherPartyId");
        isGroup = args.getBoolean("FragArgKeys.Chat.IsGroup", false);
      }
    } else {
      cachedMessagesLoaded = savedInstanceState.getBoolean(STATE_KEY_CACHED_MESSAGES_LOADED);
      otherPartyId = savedInstanceState.getString("FragArgKeys.Chat.OtherPartyId");
      isGroup = savedInstanceState.getBoolean("FragArgKeys.Chat.IsGroup", false);
      downloadingMediaType = savedInstanceState.getString(STATE_KEY_DOWNLOADING_MEDIA_TYPE);
      downloadingAttachmentName = savedInstanceState.getString(STATE_KEY_DOWNLOADING_ATTACH_NAME);

      Gson gson = null;
      String json = savedInstanceState.getString(STATE_KEY_USER_NAMES);
      if (json != null) {
        gson = new GsonBuilder().create();
        // The TypeToken keeps the generic map type at runtime, so Gson builds a String-to-String
        // map rather than a raw one.
        Type t = new TypeToken<Map<String, String>>(){}.getType();

        userNames = gson.fromJson(json, t);
      }
      json = savedInstanceState.getString(STATE_KEY_MESSAGES);
      if (json != null) {
        if (gson == null) {
          gson = new GsonBuilder().create();
        }

        // The list is read straight into MessagesList, unlike the pending messages, which need a
        // TypeToken for List<Message>.
        messages = gson.fromJson(json, MessagesList.class);
      }

      json = savedInstanceState.getString(STATE_KEY_SENDING_MESSAGES);
      if (json != null) {
        if (gson == null) {
          gson = new GsonBuilder().create();
        }
        Type t = new TypeToken<List<Message>>(){}.getType();

        sendingMessages = gson.fromJson(json, t);
      }
    }
    // Both creation paths must yield an ID, otherwise creation fails here before any source is
    // built.
    if (otherPartyId == null) {
      throw new IllegalArgumentException("Missing ID of other party in fragment arguments or saved instance state!");
    }

    // The adapter may receive a null list here. Sources, listeners and receivers are created after
    // it because their callbacks use it.
    msgAdapter = new ChatMessagesAdapter(getActivity());
    msgAdapter.setMessages(messages);
    msgAdapter.setOnPreviewClickedListener(new ChatMessagesAdapter.OnPreviewClickedListener() {
      @Override
      public void onPreviewClicked(View v, ChatMessagesAdapter.PreviewInfo previewInfo) {
        if (downloadingAttachmentName != null) {
          TokKnoxLog.i(TAG, "Another download of attachment %s is in progress. Ignored preview click of media file %s",
                       downloadingAttachmentName, previewInfo.mediaFileName);
        } else if (StringUtils.isBlank(previewInfo.mediaFileName)) {
          Toast.makeText(getActivity(), R.string.error_msg_media_file_missing, Toast.LENGTH_LONG).show();
        } else {
          File cachedCopy = attSource.getCacheCopy(previewInfo.mediaFileName, previewInfo.mediaType);
          if (cachedCopy != null) {
            displayAttachment(getActivity(), Uri.fromFile(cachedCopy), previewInfo.mediaType);
          } else {
            // Because there may be more than one attachment in the same chat message,
            // we need to provide a way for us to ignore preview click events while another download
            // is in progress
            downloadingMediaType = previewInfo.mediaType;
            // Name and media type are kept so the download listener can open the right file and
            // onStart can retry after a stop.
            downloadingAttachmentName = previewInfo.mediaFileName;
            msgAdapter.setDownloading(downloadingAttachmentName, true);
            downloadInProgress = true;
            attSource.download(downloadingAttachmentName, previewInfo.mediaType);
            Toast.makeText(getActivity(), R.string.progress_msg_download_attachment, Toast.LENGTH_SHORT)
                .show();
          }
        }
      }
    });
    msgAdapter.setOnPollActionListener(new ChatMessagesAdapter.OnPollActionListener() {
      @Override
      public void onVote(@NonNull Message pollMessage, @NonNull Poll poll) {
        // The two arrays run parallel to the poll's options. With three options where the current
        // user voted for the second, selections becomes {false, true, false}.
        List<PollOption> pollOptions = poll.getOptions();
        String[] optionTexts = new String[pollOptions.size()];
        boolean[] selections = new boolean[pollOptions.size()];
        String myUserId = Session.getCurrent().getUserId();
        int k = 0;
        for (PollOption op : pollOptions) {
          optionTexts[k] = op.getText();
          // An option counts as selected when the current session user's ID is among its voters.
          selections[k] = op.getVotedUserIds().contains(myUserId);
          ++k;
        }

        // The dialog gets the message ID so that onVote can send the vote for the right poll.
        VoteDialogFragment frag = VoteDialogFragment.newInstance(
            pollMessage.getId(), optionTexts, selections, poll.isMultipleOptionsInAnswerAllowed());
        frag.setListener(ConversationFragment.this);
        frag.show(getChildFragmentManager(), DIALOG_TAG_VOTE);
      }

      @Override
      public void onEnd(@NonNull Message pollMessage, @NonNull Poll poll) {
        // Ending and deleting both use the alert tag. onClick tells the two dialogs apart by their
        // title resource.
        EndPollDialogFragment frag = EndPollDialogFragment.newInstance(pollMessage.getId());
        frag.setListener(ConversationFragment.this);
        frag.show(getChildFragmentManager(), DIALOG_TAG_ALERT);
      }

      @Override
      public void onDelete(@NonNull Message pollMessage, @NonNull Poll poll) {
        DeletePollDialogFragment frag = DeletePollDialogFragment.newInstance(pollMessage.getId());
        frag.setListener(ConversationFragment.this);
        frag.show(getChildFragmentManager(), DIALOG_TAG_ALERT);
      }

      @Override
      public void onDisplayOptionImage(@NonNull String previewFileName, @NonNull String imageFileName) {
        // Passes both the preview file name and the full image file name to the image viewer
        // activity.
        startActivity(new Intent(getActivity(), DisplayImageAttachmentActivity.class)
                          .putExtra("Extras.preview", previewFileName)
                          .putExtra("Extras.image", imageFileName));
      }
    });
    msgSource = new SpiceMessagesSource();
    // On the first result, whether a cache hit or a miss, cachedMessagesLoaded is set and a second
    // load follows. Later results only refresh the list.
    msgSourceListener = new MessagesSource.SimpleMessagesSourceListener() {
      @Override
      public void onUserMessagesListLoaded(MessagesSource source, String otherId, MessagesList loadedMsgs) {
        onMessagesLoaded(loadedMsgs);

        // Time to load from network also
        if (!cachedMessagesLoaded) {
          cachedMessagesLoaded = true;
          loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
        }
      }

      @Override
      public void onUserMessagesListNotFoundInCache(MessagesSource source, String otherId) {
        TokKnoxLog.i(TAG, "Messages list with user %s not found in cache. Let's load from network", otherId);
        cachedMessagesLoaded = true;
        loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
      }

      @Override
      public void onGroupMessagesListLoaded(MessagesSource source, String groupId, MessagesList loadedMsgs) {
        onMessagesLoaded(loadedMsgs);

        // Time to load from network also
        if (!cachedMessagesLoaded) {
          cachedMessagesLoaded = true;
          loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
        }
      }

      @Override
      public void onGroupMessagesListNotFoundInCache(MessagesSource source, String groupId) {
        TokKnoxLog.i(TAG, "Messages list with group %s not found in cache. Let's load from network", groupId);
        cachedMessagesLoaded = true;
        loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
      }

      // On failure no list arrives, so the button stops spinning and the list is shown with
      // whatever it held before.
      @Override
      public void onMessagesListFailedToLoad(MessagesSource source, String otherId, Exception error) {
        // No list is coming for this load, so stop showing it as in progress
        if (loadMoreBtn != null) {
          loadMoreBtn.setLoading(false);
        }
        setListShown(true);
      }

      // Replaces the whole displayed list with the loaded one, then merges pending messages and
      // re-sorts. Unread messages from other senders are marked read, and the load-more state is
      // refreshed.
      private void onMessagesLoaded(MessagesList loadedMsgs) {
        messages = loadedMsgs;
        if (sendingMessages != null) {
          // Pending messages are added on every load, since server results do not include them
          // until they are sent.
          messages.addAll(sendingMessages);
          Collections.sort(messages, Message.CREATION_TIME_COMPARATOR);
        }

        msgAdapter.setMessages(messages);

        // Collects IDs of unread messages that the current user did not send. A single request
        // marks them all, and none is sent if there are none.
        String myId = Session.getCurrent().getUserId();
        StringSet toMarkReadIds = null;
        for (Message msg : messages) {
          if (!msg.isRead() && !StringUtils.equals(myId, msg.getSenderId())) {
            if (toMarkReadIds == null) {
              toMarkReadIds = new StringSet();
            }
            toMarkReadIds.add(msg.getId());
          }
        }
        if (toMarkReadIds != null) {
          markMessagesRead(toMarkReadIds);
        }
        if (loadMoreBtn != null) {
          // The size compared includes pending messages. With 20 loaded, none pending and a grand
          // total of 35, the button stays visible; at 35 of 35 it is hidden.
          loadMoreBtn.setLoading(false);
          // Hide load more button if we have reached the oldest message
          loadMoreBtn.setVisibility((messages.size() >= loadedMsgs.getGrandTotal()) ? View.INVISIBLE : View.VISIBLE);
        }

        setListShown(true);
      }
    };

    // The users source is built with a cache expiry setting passed straight through to it.
    usersSource = new SpiceUsersSource(getActivity());
    ((SpiceUsersSource) usersSource).setCacheExpiryDuration(900000L);
    usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
      @Override
      public void onUsersLoaded(UsersSource source, UsersList users) {
        if (userNames == null) {
          userNames = new HashMap<>();
        }
        for (User u : users) {
          userNames.put(u.getUserId(), UserFormatter.formatName(u));
        }

        msgAdapter.setUserNames(userNames);
      }

      @Override
      public void onUsersNotFoundInCache(UsersSource source) {
        TokKnoxLog.i(TAG, "Users list not found in cache. Let's load from network.");
        usersSource.load();
      }

      @Override
      public void onUserLoaded(UsersSource source, User user) {
        if (userNames == null) {
          userNames = new HashMap<>();
        }
        userNames.put(user.getUserId(), UserFormatter.formatName(user));
        msgAdapter.setUserNames(userNames);
      }

      @Override
      public void onUserNotFound(UsersSource source, String otherId) {
        TokKnoxLog.e(TAG, "User with ID %s does not exist on server.", otherPartyId);
        if (userNames == null) {
          userNames = new HashMap<>();
        }
        msgAdapter.setUserNames(userNames);
      }

      @Override
      public void onUserNotFoundInCache(UsersSource source, String otherId) {
        TokKnoxLog.i(TAG, "User with ID %s not found in cache. Let's load from network.", otherId);
        usersSource.load(otherId);
      }
    };

    attSource = new SpiceAttachmentsSource(getActivity());
    // Both results clear the download state only when they belong to the current download. Results
    // for any other name are logged and dropped.
    attSourceListener = new AttachmentsSource.SimpleAttachmentsSourceListener() {
      @Override
      public void onAttachmentDownloaded(AttachmentsSource source, String attName, String pathToDownloadedFile) {
        if (isCurrentDownload(attName)) {
          // The file URI is built by prefixing the downloaded path with the file scheme.
          displayAttachment(getActivity(), Uri.parse("file://" + pathToDownloadedFile), downloadingMediaType);
          onDownloadCompleted(attName);
        }
      }

      @Override
      public void onAttachmentNotFound(AttachmentsSource source, String attName) {
        if (isCurrentDownload(attName)) {
          Toast.makeText(getActivity(), R.string.error_msg_download_attachment, Toast.LENGTH_LONG).show();
          onDownloadCompleted(attName);
        }
      }

      private boolean isCurrentDownload(String attName) {
        boolean isCurrent = false;
        if (!StringUtils.equals(attName, downloadingAttachmentName)) {
          TokKnoxLog.w(TAG, "Download of %s finished, but we are waiting for %s. Skipped processing.",
                       attName, downloadingAttachmentName);
        } else {
          isCurrent = true;
        }

        return isCurrent;
      }

      // Clears the adapter's downloading mark and all three download fields, so the next preview
      // click can start a new download.
      private void onDownloadCompleted(String attName) {
        msgAdapter.setDownloading(attName, false);
        downloadingMediaType = null;
        downloadingAttachmentName = null;
        downloadInProgress = false;
      }
    };

    // Handles new-message broadcasts. Only messages in the session's organisation count, and
    // messages sent to the alert or video groups are skipped.
    newMsgBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String recipientId = intent.getStringExtra("Extras.recipientId");
        Session current = Session.getCurrent();
        if (StringUtils.equals(intent.getStringExtra("Extras.orgId"), current.getOrgId())
            && !StringUtils.equals(recipientId, current.getAlertGroupId())
            && !StringUtils.equals(recipientId, current.getVideoGroupId())) {

          // Only handle messages that are for the current conversation
          String senderId = intent.getStringExtra("Extras.senderId");
          // The ternary binds looser than the or. A group matches when the recipient is the group.
          // A one-to-one chat matches a message from the other party to the current user, or from
          // the current user to the other party.
          if (isGroup ? StringUtils.equals(recipientId, otherPartyId)
              : (StringUtils.equals(senderId, otherPartyId) && StringUtils.equals(recipientId, current.getUserId()))
                || (StringUtils.equals(senderId, current.getUserId()) && StringUtils.equals(recipientId, otherPartyId))) {
            if (messages == null) {
              // The broadcast is still stopped when no list exists yet, but no reload is issued.
              abortBroadcast();
            } else {
              // Now we need to load & show this new message
              loadMoreMessages(messages.size() + 1);

              // Stop the broadcast here because the message is in the current conversation
              abortBroadcast();

              // Plays the default notification sound if one can be resolved. A null ringtone is
              // skipped.
              Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
              Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
              if (ringtone != null) {
                ringtone.play();
              }
            }
          }
        }
      }
    };
    newMsgBroadcastIntentFilter = new IntentFilter(NewMessageBroadcast.getIntentAction(getActivity()));
    // Try to get this broadcast first
    newMsgBroadcastIntentFilter.setPriority(100);

    msgUpdateBcReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The extra under this key holds a parcelled Message rather than an ID. A non-poll message
        // is marked read before it replaces the displayed copy.
        Message m = intent.getParcelableExtra("Extras.messageId");
        if (m != null) {
          if (m.getPoll() == null) {
            m.setRead(true);
          }
          updateMessageAndNotifyAdapter(m);
        }
      }
    };
    msgUpdateBcIntentFilter = new IntentFilter(MessageUpdateBroadcast.getIntentAction(getActivity()));
    // Try to get this broadcast first
    msgUpdateBcIntentFilter.setPriority(100);

    msgDeletedBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Deletion broadcasts carry only the ID. A missing ID or an unknown message does nothing.
        String msgId = intent.getStringExtra("Extras.messageId");
        if (msgId != null) {
          deleteMessageAndNotifyAdapter(msgId);
        }
      }
    };
    msgDeletedBroadcastIntentFilter = new IntentFilter(MessageDeletedBroadcast.getIntentAction(getActivity()));
    // Try to get this broadcast first
    msgDeletedBroadcastIntentFilter.setPriority(100);

    // TIME_TICK fires every minute, and the other two actions cover manual clock and time zone
    // changes. The adapter then re-renders its date and time labels.
    timeChangedBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (msgAdapter != null) {
          msgAdapter.notifyTimeChanged();
        }
      }
    };
    timeChangedBcIntentFilter = new IntentFilter();
    timeChangedBcIntentFilter.addAction("android.intent.action.TIME_TICK");
    timeChangedBcIntentFilter.addAction("android.intent.action.TIME_SET");
    timeChangedBcIntentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
  }

  private static void displayAttachment(Context context, Uri uri, String mediaType) {
    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
    if (StringUtils.equalsIgnoreCase("image", mediaType)) {
      viewIntent.setDataAndType(uri, "image/*");
    } else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
      viewIntent.setDataAndType(uri, "video/*");
    } else if (StringUtils.equalsIgnoreCase("audio", mediaType)) {
      viewIntent.setDataAndType(uri, "audio/*");
    } else {
      throw new IllegalArgumentException("Unsupported media type of " + mediaType);
    }

    // The viewer starts only if some activity can handle the intent; otherwise the user sees a
    // toast instead of a crash.
    if (context.getPackageManager().queryIntentActivities(viewIntent, 0).size() > 0) {
      context.startActivity(viewIntent);
    } else {
      Toast.makeText(context, R.string.error_msg_view_attachment_app_not_found, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Dividers and the selector are transparent, and spacing comes from the divider height. The
    // list stacks from the bottom, and normal transcript mode scrolls to new items only when the
    // list is already at the bottom.
    final ListView convList = getListView();

    convList.setDivider(new ColorDrawable(Color.TRANSPARENT));
    convList.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.activity_element_spacing));
    convList.setSelector(new ColorDrawable(Color.TRANSPARENT));
    convList.setStackFromBottom(true);
    convList.setCacheColorHint(Color.TRANSPARENT);
    convList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

    // A kept list view already has its header, so the header is added only once. The button
    // instance is reused if the view is rebuilt.
    if (convList.getHeaderViewsCount() == 0) {
      if (loadMoreBtn == null) {
        loadMoreBtn = new LoadMoreButton(view.getContext());
        loadMoreBtn.setText(getString(R.string.message_list_load_earlier_msg));
        loadMoreBtn.setLoading(false);
        // The new count is the adapter's current count plus the increment, and the request still
        // starts at offset 0.
        loadMoreBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            loadMoreBtn.setLoading(true);
            loadMoreMessages(msgAdapter.getCount() + NEXT_LOAD_MESSAGE_INCREMENT);
          }
        });
      }
      // The header is selectable, so taps reach the button. The padding footer below is not
      // selectable.
      convList.addHeaderView(loadMoreBtn, null, true);
    }

    if (convList.getFooterViewsCount() == 0) {
      // Because conversation list is stacked from bottom,
      // the keyboard may at times block the last item inside the list.
      // So we make a footer here to ensure there is some space before the last chat bubble
      // (or otherwise known as the latest message) item !
      convList.addFooterView(getLayoutInflater(savedInstanceState).inflate(R.layout.material_list_padding,
                                                                           convList,
                                                                           false), null, false);
    }
    // The adapter is set after the header and footer are added, as ListView requires on older
    // platform releases.
    convList.setAdapter(msgAdapter);
  }

  /**
   * Every load starts at offset 0 for the given count. The negated flag lets the first request
   * behave differently from later ones.
   */
  private void loadMoreMessages(int count) {
    if (isGroup) {
      msgSource.loadGroupMessagesList(otherPartyId, 0, count, !cachedMessagesLoaded);
    } else {
      msgSource.loadUserMessagesList(otherPartyId, 0, count, !cachedMessagesLoaded);
    }
  }

  /**
   * Identifies the dialog by its title resource, since both share a tag, and acts only on the
   * positive button. The progress dialog is dismissed in the matching success or failure callback.
   */
  @Override
  public void onClick(AlertDialogFragment fragment, int which) {
    int titleResId = fragment.getTitleResId();
    if (R.string.dialog_end_poll_title == titleResId) {
      if (DialogInterface.BUTTON_POSITIVE == which) {
        String messageId = ((EndPollDialogFragment) fragment).getMessageId();
        endPoll(messageId);
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_end_poll);
      }
    } else if (R.string.dialog_delete_poll_title == titleResId) {
      if (DialogInterface.BUTTON_POSITIVE == which) {
        String messageId = ((DeletePollDialogFragment) fragment).getMessageId();
        deleteMessage(messageId);
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_delete_poll);
      }
    }
  }

  /**
   * Linear search by ID. Returns -1 when the list is null or has no match.
   */
  private int indexOfMessage(String messageId) {
    int i = -1;
    if (messages != null) {
      i = 0;
      for (Message m : messages) {
        if (StringUtils.equals(messageId, m.getId())) {
          return i;
        } else {
          ++i;
        }
      }
    }

    return -1;
  }

  /**
   * The server's updated poll message replaces the displayed one in place before the progress
   * dialog is closed.
   */
  @Override
  protected void onEndPollSucceeded(@NonNull Message pollMessage) {
    super.onEndPollSucceeded(pollMessage);

    updateMessageAndNotifyAdapter(pollMessage);
    ProgressUtils.dismissProgressDialog(this);
    ProgressUtils.showResult(getActivity(), R.string.info_msg_end_poll);
  }

  @Override
  protected void onEndPollFailed(@NonNull String messageId, Exception e) {
    super.onEndPollFailed(messageId, e);

    ProgressUtils.dismissProgressDialog(this);
    ProgressUtils.showError(getActivity(), R.string.error_msg_end_poll);
  }

  /**
   * Replaces the message at its current index without re-sorting. Unknown IDs are ignored, and the
   * adapter is told the index only when it exists.
   */
  private void updateMessageAndNotifyAdapter(Message m) {
    int index = indexOfMessage(m.getId());
    if (index >= 0) {
      messages.set(index, m);
      if (msgAdapter != null) {
        msgAdapter.notifyMessageUpdated(index);
      }
    }
  }

  /**
   * Removes the deleted poll from the list, then closes the progress dialog and reports success.
   */
  @Override
  protected void onDeleteMessageSucceeded(@NonNull String messageId) {
    super.onDeleteMessageSucceeded(messageId);

    deleteMessageAndNotifyAdapter(messageId);
    ProgressUtils.dismissProgressDialog(this);
    ProgressUtils.showResult(getActivity(), R.string.info_msg_delete_poll);
  }

  @Override
  protected void onDeleteMessagesFailed(@NonNull String messageId, Exception e) {
    super.onDeleteMessagesFailed(messageId, e);

    ProgressUtils.dismissProgressDialog(this);
    ProgressUtils.showError(getActivity(), R.string.error_msg_delete_poll);
  }

  /**
   * Removes by index and tells the adapter which position went away. Unknown IDs change nothing.
   */
  private void deleteMessageAndNotifyAdapter(String messageId) {
    int index = indexOfMessage(messageId);
    if (index >= 0) {
      messages.remove(index);
      if (msgAdapter != null) {
        msgAdapter.notifyMessageDeleted(index);
      }
    }
  }

  /**
   * Callback for user has completed voting in a poll and has chosen one or more options.
   *
   * @param fragment     The vote dialog fragment.
   * @param messageId    The ID of the message for this poll.
   * @param userChoices  Which of the poll's options are selected.
   */
  @Override
  public void onVote(@NonNull VoteDialogFragment fragment, @NonNull String messageId, boolean[] userChoices) {
    // The vote is sent for the current session user with the choices in the dialog's option order.
    vote(messageId, Session.getCurrent().getUserId(), userChoices);
    ProgressUtils.showProgressDialog(this, R.string.progress_msg_vote);
  }

  @Override
  protected void onVoteSucceeded(@NonNull Message pollMessage) {
    super.onVoteSucceeded(pollMessage);
    updateMessageAndNotifyAdapter(pollMessage);
    ProgressUtils.dismissProgressDialog(this);
    ProgressUtils.showResult(getActivity(), R.string.info_msg_vote);
  }

  @Override
  protected void onVoteFailed(@NonNull String messageId, Exception e) {
    super.onVoteFailed(messageId, e);
    ProgressUtils.dismissProgressDialog(this);
    ProgressUtils.showError(getActivity(), R.string.error_msg_vote);
  }

  /**
   * A new poll is appended, creating the list if needed, and re-sorted by creation time before the
   * adapter is refreshed.
   */
  @Override
  public void onPollCreated(@NonNull Message pollMessage) {
    super.onPollCreated(pollMessage);
    if (messages == null) {
      messages = new MessagesList();
    }
    messages.add(pollMessage);
    if (messages.size() > 1) {
      Collections.sort(messages, Message.CREATION_TIME_COMPARATOR);
    }
    msgAdapter.setMessages(messages);
  }
}
