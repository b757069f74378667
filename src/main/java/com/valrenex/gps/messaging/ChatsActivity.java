/*
 * Lists the user's conversations and opens one in ChatActivity, either when a row is tapped or
 * when NewChatActivity returns a new chat. The screen's data comes from three asynchronous loads:
 * recent messages fill the rows, unread messages are counted per other party, and users and groups
 * supply the display names. All three write into the single ChatsAdapter, which redraws whenever
 * any of them arrives. The sources get their listeners and are started in onStart, and are stopped
 * and detached in onStop, so results only arrive while the screen is visible.
 */
package com.valrenex.gps.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.model.MessagesSource;
import com.valrenex.tokknox.messaging.robospice.SpiceMessagesSource;
import com.valrenex.tokknox.notification.NotificationFormatter;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The messaging module's home: the user's conversations, newest first, each with its latest
 * message and the number of its unread messages. A conversation opens in ChatActivity; the new
 * chat button starts NewChatActivity, whose new chat then opens.
 */
public class ChatsActivity extends TokKnoxActivity {

    /**
     * Request code for NewChatActivity; onActivityResult matches only this code and passes every
     * other code on to the superclass.
     */
    private static final int ACTIVITY_REQ_NEW_CHAT = 30;

    private SpiceMessagesSource msgSource;
    private MessagesSource.MessagesSourceListener msgSourceListener;
    private SpiceUsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    /**
     * Created in onCreate before any listener can fire, because every source callback writes into
     * it.
     */
    private ChatsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chats);
        setUpAppBar(R.id.appBar);

        adapter = new ChatsAdapter(this);
        ListView list = (ListView) findViewById(R.id.chatsList);
        list.setEmptyView(findViewById(R.id.emptyText));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each message in the adapter is one row, so the tapped position gives the message
                // that identifies the conversation.
                Message msg = adapter.getItem(position);
                String otherId = adapter.getOtherPartyId(msg);
                // A message with a receiver group ID opens as a group chat, and the ID passed is
                // then the group's; otherwise it is the other user's ID.
                startChat(otherId, msg.getReceiverGroupId() != null, adapter.getName(msg));
            }
        });
        findViewById(R.id.newChatBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ChatsActivity.this, NewChatActivity.class), ACTIVITY_REQ_NEW_CHAT);
            }
        });

        msgSource = new SpiceMessagesSource();
        // Results replace the adapter's lists wholesale, so a later load overwrites an earlier one
        // rather than merging with it.
        msgSourceListener = new MessagesSource.SimpleMessagesSourceListener() {
            @Override
            public void onRecentMessagesLoaded(MessagesSource source, MessagesList messages) {
                adapter.setMessages(chatsOnly(messages));
            }

            @Override
            public void onUnreadMessagesLoaded(MessagesSource source, MessagesList messages) {
                // Counts unread messages per other party, keyed the same way getView looks them
                // up. For example, two unread from user u1 and one in group g1 give {u1: 2, g1:
                // 1}.
                Map<String, Integer> counts = new HashMap<>();
                for (Message m : chatsOnly(messages)) {
                    String key = adapter.getOtherPartyId(m);
                    Integer n = counts.get(key);
                    counts.put(key, n == null ? 1 : n + 1);
                }
                adapter.setUnreadCounts(counts);
            }
        };

        usersSource = new SpiceUsersSource(this);
        // 900000 ms is 15 minutes.
        usersSource.setCacheExpiryDuration(900000L);
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUsersLoaded(UsersSource source, UsersList users) {
                // User IDs and group IDs share one names map, so getName resolves either kind of
                // other party with a single lookup.
                for (User u : users) {
                    adapter.names.put(u.getUserId(), UserFormatter.formatName(u));
                }
                // Names arrive after the rows may already be drawn, so the visible rows are
                // rebuilt to replace the unknown-sender text.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUsersNotFoundInCache(UsersSource source) {
                // A cache miss triggers a plain load from the source.
                usersSource.load();
            }

            @Override
            public void onGroupsLoaded(UsersSource source, GroupsList groups) {
                for (Group g : groups) {
                    adapter.names.put(g.getId(), g.getDisplayName());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onGroupsNotFoundInCache(UsersSource source) {
                usersSource.loadGroups();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are attached before the sources start and before any request, so no result can
        // be delivered to an unregistered listener.
        msgSource.addListener(msgSourceListener);
        msgSource.start(this);
        usersSource.addListener(usersSourceListener);
        usersSource.start();

        usersSource.load(true);
        usersSource.loadGroups(true);
        // Both requests accept the cached lists, so those show first and the server's follow
        msgSource.getRecentMessages();
        msgSource.getUnreadMessages();
    }

    @Override
    protected void onStop() {
        // Teardown runs in the reverse order of onStart: each source is stopped before its
        // listener is removed.
        usersSource.stop();
        usersSource.removeListener(usersSourceListener);
        msgSource.stop();
        msgSource.removeListener(msgSourceListener);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ACTIVITY_REQ_NEW_CHAT == requestCode) {
            // A cancelled or empty result is consumed here without opening a chat. The extra keys
            // are the ones startChat writes, so the new chat opens exactly as a tapped row would.
            if (RESULT_OK == resultCode && data != null) {
                startChat(data.getStringExtra("FragArgKeys.Chat.OtherPartyId"),
                        data.getBooleanExtra("FragArgKeys.Chat.IsGroup", false),
                        data.getStringExtra("FragArgKeys.Chat.Name"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The messages of conversations: as in ConversationFragment, those to the session's alert and
     * video groups are left out.
     */
    private static MessagesList chatsOnly(MessagesList messages) {
        // Messages with no receiver group are private and always kept. A group message is dropped
        // only when its group equals the session's alert or video group; the null-safe comparison
        // keeps it if those IDs are unset.
        Session current = Session.getCurrent();
        MessagesList chats = new MessagesList();
        for (Message m : messages) {
            String groupId = m.getReceiverGroupId();
            if (groupId == null || (!StringUtils.equals(groupId, current.getAlertGroupId())
                    && !StringUtils.equals(groupId, current.getVideoGroupId()))) {
                chats.add(m);
            }
        }
        return chats;
    }

    private void startChat(String otherPartyId, boolean isGroup, String name) {
        startActivity(new Intent(this, ChatActivity.class)
                .putExtra("FragArgKeys.Chat.OtherPartyId", otherPartyId)
                .putExtra("FragArgKeys.Chat.IsGroup", isGroup)
                .putExtra("FragArgKeys.Chat.Name", name));
    }

    /**
     * One row per conversation: the latest message with the other party's name.
     */
    private static class ChatsAdapter extends BaseAdapter {
        /**
         * Context used to inflate rows and to read the fallback strings.
         */
        private final Context context;
        /**
         * Filled from outside by the users listener; missing entries fall back to the
         * unknown-sender string.
         */
        private final Map<String, String> names = new HashMap<>();
        private Map<String, Integer> unreadCounts = new HashMap<>();
        /**
         * Null until the first recent-messages result arrives; getCount treats that as empty, so
         * the list's empty view shows.
         */
        private MessagesList messages;

        ChatsAdapter(Context context) {
            this.context = context;
        }

        void setMessages(MessagesList messages) {
            this.messages = messages;
            notifyDataSetChanged();
        }

        void setUnreadCounts(Map<String, Integer> counts) {
            this.unreadCounts = counts;
            notifyDataSetChanged();
        }

        /**
         * The group of a group message; for a private message, whoever of sender and recipient is
         * not me.
         */
        String getOtherPartyId(Message msg) {
            if (msg.getReceiverGroupId() != null) {
                return msg.getReceiverGroupId();
            }
            // For example, if the current user is me and the message goes from me to u2, the
            // result is u2; a reply from u2 to me also gives u2.
            return StringUtils.equals(Session.getCurrent().getUserId(), msg.getSenderId())
                    ? msg.getReceiverUserId() : msg.getSenderId();
        }

        String getName(Message msg) {
            String name = names.get(getOtherPartyId(msg));
            return name != null ? name : context.getString(R.string.chat_unknown_sender);
        }

        @Override
        public int getCount() {
            return messages != null ? messages.size() : 0;
        }

        @Override
        public Message getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item ID, so IDs are not stable across setMessages calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set on each call to clear values
            // left over from an earlier row.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.list_item_chat, parent, false);
            Message msg = getItem(position);

            ((TextView) view.findViewById(R.id.chatName)).setText(getName(msg));

            // Preview text is chosen in order: the poll question if there is a poll, otherwise the
            // first attachment typed "text" (any case) with non-blank text, otherwise the
            // attachment-only string.
            String text = null;
            if (msg.getPoll() != null) {
                text = msg.getPoll().getQuestion();
            } else {
                for (Attachment att : msg.getAttachments()) {
                    if (StringUtils.equalsIgnoreCase("text", att.getType()) && StringUtils.isNotBlank(att.getText())) {
                        text = att.getText();
                        break;
                    }
                }
            }
            ((TextView) view.findViewById(R.id.chatText)).setText(text != null ? text
                    : context.getString(R.string.chat_attachment_only_text));
            ((TextView) view.findViewById(R.id.chatTime)).setText(DateUtils.getRelativeTimeSpanString(
                    msg.getCreationTime().getMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));

            // A party with no unread entry is formatted as 0; the badge is shown only when the
            // formatter returns a non-null string.
            Integer unread = unreadCounts.get(getOtherPartyId(msg));
            String count = NotificationFormatter.formatCount(unread != null ? unread : 0);
            TextView unreadText = (TextView) view.findViewById(R.id.unreadCount);
            unreadText.setText(count);
            unreadText.setVisibility(count != null ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
