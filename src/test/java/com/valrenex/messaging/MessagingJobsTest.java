/*
 * Exercises the messaging screens under Robolectric against a stub server whose Store holds
 * message, group, user, device, push and file tables. Each test seeds the store, builds the
 * activity the app would open, clicks its views, and then polls with TestHost.idleUntil until the
 * screen and the store show the expected result. Helpers read message bubbles from the chat's
 * "Conversation" fragment list, press dialogs held in fragments' child managers, and pass captured
 * intents back as activity results. setUp runs before every test and starts the server, signs in
 * u1 and binds the request services. Pushes are simulated by turning queued push rows into ordered
 * broadcasts and running the services those broadcasts start.
 */
package com.valrenex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.valrenex.gps.library.R;
import com.valrenex.gps.messaging.ChatActivity;
import com.valrenex.gps.messaging.ChatMessagesAdapter;
import com.valrenex.gps.messaging.ConversationFragment;
import com.valrenex.gps.messaging.CreatePollActivity;
import com.valrenex.gps.messaging.DisplayImageAttachmentActivity;
import com.valrenex.gps.messaging.NewChatActivity;
import com.valrenex.testhost.TestHost;
import com.valrenex.tokknox.google.notification.BroadcastService;
import com.valrenex.tokknox.google.notification.MsgInfoSpiceService;
import com.valrenex.tokknox.messaging.MessagingModule;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.notification.NewMessageHandlerService;
import com.valrenex.tokknox.storage.robospice.AttachmentsService;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.utils.ExternalStorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.MessagingApi;
import stubserver.Store;

/**
 * The messaging jobs, each from the screen the app reaches it by, against the replacement server.
 * Ada (u1) is signed in to org1; Ben (u2) writes to her; g1 is a group of both.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    /**
     * The stub server's data, reassigned by setUp before every test; tests seed it and then read
     * it back to check what the app sent.
     */
    private Store store;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets the Store returned by this call, so the rows a test adds or edits are the
        // ones its assertions later read.
        store = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // Every screen in these tests acts as this signed-in account, which is u1 in the store.
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        // The screens send their message, user, attachment and message-info requests through these
        // spice services, so they are bound before any activity is built.
        TestHost.bindServices(MessagingApiService.class, UserApiService.class, AttachmentsService.class, MsgInfoSpiceService.class);
    }

    /** A message stored on the server as if its sender had sent it. */
    private JsonObject fromBen(String toUser, String toGroup, String text) {
        // The arguments are organisation org1, sender u2, and then a user or a group receiver (the
        // other one null), with no info object; the final true is passed through unchanged. The
        // returned object can be handed to MessagingApi.addPart to attach files to the message.
        return MessagingApi.newMessage(store, "org1", "u2", toUser, toGroup, text, null, true);
    }

    /**
     * Returns the messages rows, in table order, whose field (receiverUid or receiverGid here)
     * equals id. The result is empty rather than null when nothing matches.
     */
    private List<JsonObject> messagesTo(String field, String id) {
        List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonObject m : store.table("messages")) {
            // The has and isJsonNull checks come before getAsString because Gson's JsonNull throws
            // from getAsString. A message sent to a group therefore never matches a receiverUid
            // query.
            if (m.has(field) && !m.get(field).isJsonNull() && id.equals(m.get(field).getAsString())) {
                found.add(m);
            }
        }
        return found;
    }

    /** Opens a chat as the group screen and the messaging home do. */
    private static ChatActivity openChat(String otherPartyId, boolean isGroup, String name) {
        // Robolectric's setup() drives create, start, postCreate, resume and visible, so the
        // returned chat is already running.
        return chatController(otherPartyId, isGroup, name).setup().get();
    }

    /**
     * Returns a controller that has not been started, so a test can drive pause, stop and resume
     * itself, as openingAnAttachmentDownloadsAndViewsIt does.
     */
    private static ActivityController<ChatActivity> chatController(String otherPartyId, boolean isGroup, String name) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("FragArgKeys.Chat.OtherPartyId", otherPartyId)
                .putExtra("FragArgKeys.Chat.IsGroup", isGroup)
                .putExtra("FragArgKeys.Chat.Name", name));
    }

    /** Whether the conversation has loaded all the server holds (its "load earlier" button hidden). */
    private static boolean loaded(AppCompatActivity chat) {
        // Position 0 of the wrapping adapter is the header, which is the "load earlier" control.
        // The chat counts as fully loaded only when that header is INVISIBLE, not merely GONE.
        ListView list = conversationList(chat);
        return ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).getVisibility() == View.INVISIBLE;
    }

    private static ListView conversationList(AppCompatActivity chat) {
        // Requires the chat to have added its conversation fragment under the tag "Conversation"
        // before this is called.
        ConversationFragment frag = (ConversationFragment) chat.getSupportFragmentManager().findFragmentByTag("Conversation");
        return frag.getListView();
    }

    private static ChatMessagesAdapter bubbles(AppCompatActivity chat) {
        // Unwrapping the HeaderViewListAdapter gives positions and a count that cover messages
        // only. Bubble 0 is then the oldest message shown, not the header.
        return (ChatMessagesAdapter) ((HeaderViewListAdapter) conversationList(chat).getAdapter()).getWrappedAdapter();
    }

    private static View bubble(AppCompatActivity chat, int position) {
        // Passing a null convertView builds a fresh row from the adapter's current data each time,
        // so repeated calls see updates such as new vote counts.
        return bubbles(chat).getView(position, null, conversationList(chat));
    }

    private static String bubbleText(AppCompatActivity chat, int position) {
        ViewGroup parts = (ViewGroup) bubble(chat, position).findViewById(R.id.partsPanel);
        // The first child of partsPanel is read as the text part. A bubble with no parts yields
        // null instead of throwing.
        return parts.getChildCount() > 0 ? ((TextView) parts.getChildAt(0)).getText().toString() : null;
    }

    /** Presses a button of the dialog fragment shown under the tag in the fragment's child manager. */
    private static void pressDialog(Fragment parent, String tag, int which) {
        // The dialog fragment may be added only after a pending transaction runs, so the lookup
        // waits for it first. which is a DialogInterface.BUTTON_* constant, as getButton expects.
        TestHost.idleUntil(() -> parent.getChildFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.getButton(which).performClick();
    }

    private File pngFile(String name) throws Exception {
        // Writes a real, decodable 10x10 RGB PNG into the cache directory. Tests compare its exact
        // bytes with what the server stored or what was downloaded.
        File f = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    public void messagingHomeListsConversationsWithUnreadCounts() {
        // The two direct messages and then the group message are created in this order, and the
        // expected row order below puts g1 first.
        fromBen("u1", null, "Hello Ada");
        fromBen("u1", null, "Are you there?");
        fromBen(null, "g1", "Meeting at six");
        // An alert, newest of all, is no conversation
        JsonObject alert = new JsonObject();
        alert.addProperty("feature", "alert");
        // The info object marks this message as an alert sent to g4. The expected count of two
        // rows shows that it adds neither a conversation nor an unread count.
        MessagingApi.newMessage(store, "org1", "u2", null, "g4", "Storm warning tonight", alert, true);
        Intent home = MessagingModule.createHomeActivityIntent(app);
        // The home intent names its activity only by class name, so chatsClass loads that class
        // for Robolectric to build.
        Activity chats = Robolectric.buildActivity(chatsClass(home), home).setup().get();

        // Expected rows read "name|latest text|unread": g1 shows its group name, its one message
        // and 1 unread, while u2 counts both direct messages as 2 unread.
        ListView list = (ListView) chats.findViewById(R.id.chatsList);
        // Newest conversation first, each with its other party's name, latest message and unread count
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 2
                && "Members|Meeting at six|1".equals(rowText(list, 0))
                && "Ben Baker|Are you there?|2".equals(rowText(list, 1))));
    }

    /**
     * Joining the three text views with "|" lets one string comparison check a row's name, latest
     * text and unread count together.
     */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.chatName)).getText() + "|" + ((TextView) row.findViewById(R.id.chatText)).getText()
                + "|" + ((TextView) row.findViewById(R.id.unreadCount)).getText();
    }

    @Test
    public void readingConversationsLoadsEarlierAndMarksThemRead() {
        // Twenty-five messages exceed the first page. The chat first shows the newest 20, so
        // position 0 holds Note 6 (25 - 20 + 1) and position 19 holds Note 25.
        for (int i = 1; i <= 25; i++) {
            fromBen("u1", null, "Note " + i);
        }
        ChatActivity chat = openChat("u2", false, "Ben Baker");
        assertTrue(TestHost.idleUntil(() -> bubbles(chat).getCount() == 20));
        assertEquals("Note 6", bubbleText(chat, 0));
        assertEquals("Note 25", bubbleText(chat, 19));
        ListView list = conversationList(chat);
        // HeaderViewListAdapter returns the header's own view for position 0, so loadEarlier is
        // the live button and its later visibility can be polled.
        View loadEarlier = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
        assertEquals(View.VISIBLE, loadEarlier.getVisibility());

        // The click fetches the remaining five (Note 1 to Note 5), which raises the count to 25
        // and puts Note 1 at position 0. With nothing left on the server, the button turns
        // INVISIBLE.
        loadEarlier.performClick();
        assertTrue(TestHost.idleUntil(() -> bubbles(chat).getCount() == 25));
        assertEquals("Note 1", bubbleText(chat, 0));
        assertTrue(TestHost.idleUntil(() -> loadEarlier.getVisibility() == View.INVISIBLE));
        // Every message shown is marked read on the server
        assertTrue(TestHost.idleUntil(() -> messagesTo("receiverUid", "u1").stream()
                .allMatch(m -> m.getAsJsonArray("readBy").toString().contains("u1"))));

        // In a group chat each bubble also names its sender, which is checked through the
        // senderName view.
        fromBen(null, "g1", "Group hello");
        ChatActivity group = openChat("g1", true, "Members");
        assertTrue(TestHost.idleUntil(() -> bubbles(group).getCount() == 1 && "Group hello".equals(bubbleText(group, 0))
                && "Ben Baker".equals(((TextView) bubble(group, 0).findViewById(R.id.senderName)).getText().toString())));
    }

    @Test
    public void aConversationThatCannotLoadStopsWaiting() {
        // Ada has left the group since her chats were listed: the server refuses its history
        store.group("g2").getAsJsonArray("userIds").remove(new JsonPrimitive("u1"));
        // The group row is edited in the store before the chat opens, so the history request for
        // g2 is refused.
        ChatActivity chat = openChat("g2", true, "Officers");
        // After the refusal the list's parent container becomes VISIBLE with zero bubbles, which
        // means the chat stopped waiting instead of loading forever.
        assertTrue(TestHost.idleUntil(() -> ((View) conversationList(chat).getParent()).getVisibility() == View.VISIBLE));
        assertEquals(0, bubbles(chat).getCount());
    }

    @Test
    public void sendingTextAndImageMessagesAndRefusingEmptyOnes() throws Exception {
        ChatActivity chat = openChat("u2", false, "Ben Baker");
        View composer = chat.findViewById(R.id.composer);
        // The test waits for the empty first load to finish, so a late load cannot disturb the
        // bubble counts checked next.
        assertTrue(TestHost.idleUntil(() -> loaded(chat)));
        // Pressing send with no text and no attachment must store nothing and add no bubble.
        composer.findViewById(R.id.sendButton).performClick();
        assertTrue(store.table("messages").isEmpty());
        assertEquals(0, bubbles(chat).getCount());

        ((EditText) composer.findViewById(R.id.messageText)).setText("See you at six");
        composer.findViewById(R.id.sendButton).performClick();
        // Besides the count, the bubble's item id must equal the messageId of the row the server
        // stored for u2.
        assertTrue(TestHost.idleUntil(() -> messagesTo("receiverUid", "u2").size() == 1 && bubbles(chat).getCount() == 1
                && bubbles(chat).getItem(0).getId().equals(messagesTo("receiverUid", "u2").get(0).get("messageId").getAsString())));
        assertEquals("See you at six", bubbleText(chat, 0));

        // Attach an image picked in another app
        shadowOf(chat).clickMenuItem(R.id.action_add_attachment);
        // The composer is a fragment found by its container id, and its attachment choices dialog
        // sits under "addAttachDlg" in its child manager.
        Fragment composerFrag = chat.getSupportFragmentManager().findFragmentById(R.id.composer);
        TestHost.idleUntil(() -> composerFrag.getChildFragmentManager().findFragmentByTag("addAttachDlg") != null);
        AlertDialog choices = (AlertDialog) ((DialogFragment) composerFrag.getChildFragmentManager()
                .findFragmentByTag("addAttachDlg")).getDialog();
        choices.getListView().performItemClick(null, 0, 0);
        Intent picker = TestHost.nextStartedActivity(chat);
        assertEquals("image/*", picker.getType());
        File png = pngFile("photo.png");
        // The picked PNG comes back as a file Uri. The attachment counts as ready only once the
        // composer's preview shows a drawable.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The attachment is ready once its preview shows
        assertTrue(TestHost.idleUntil(() -> ((android.widget.ImageView) composer.findViewById(R.id.attachmentPreview)).getDrawable() != null));

        // The second send is checked only once its row has two parts: a thumbnail first, then the
        // image.
        composer.findViewById(R.id.sendButton).performClick();
        assertTrue(TestHost.idleUntil(() -> messagesTo("receiverUid", "u2").size() == 2
                && messagesTo("receiverUid", "u2").get(1).getAsJsonArray("messageParts").size() == 2));
        JsonArray parts = messagesTo("receiverUid", "u2").get(1).getAsJsonArray("messageParts");
        assertEquals("thumbnail", parts.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("image", parts.get(1).getAsJsonObject().get("type").getAsString());
        // The image part's info.fileName keys store.files, which must hold exactly the bytes of
        // the picked PNG.
        String stored = parts.get(1).getAsJsonObject().getAsJsonObject("info").get("fileName").getAsString();
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(png.toPath()), store.files.get(stored)));
    }

    @Test
    public void openingAnAttachmentDownloadsAndViewsIt() throws Exception {
        JsonObject msg = fromBen("u1", null, "The photo");
        byte[] bytes = Files.readAllBytes(pngFile("sent.png").toPath());
        // addPart's arguments are the part type, extension, bytes, a 10 by 10 size and a 0 passed
        // through. The returned part's info.fileName names the stored file.
        String name = MessagingApi.addPart(store, msg, "image", "png", bytes, 10, 10, 0)
                .getAsJsonObject("info").get("fileName").getAsString();
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        JsonObject later = fromBen("u1", null, "Another photo");
        String laterName = MessagingApi.addPart(store, later, "image", "png", bytes, 10, 10, 0)
                .getAsJsonObject("info").get("fileName").getAsString();

        // The controller is kept so the chat can later be stopped and resumed while a download is
        // in flight.
        ActivityController<ChatActivity> controller = chatController("u2", false, "Ben Baker").setup();
        ChatActivity chat = controller.get();
        assertTrue(TestHost.idleUntil(() -> bubbles(chat).getCount() == 2));
        // The two bubbles' order is not assumed; first is whichever bubble shows "The photo".
        // Child 1 of its partsPanel is the image part after the text.
        int first = "The photo".equals(bubbleText(chat, 0)) ? 0 : 1;
        ((ViewGroup) bubble(chat, first).findViewById(R.id.partsPanel)).getChildAt(1).performClick();

        Intent view = TestHost.nextStartedActivity(chat);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The view intent must point at ExternalStorageHelper's local file for the server file
        // name, and that file must already hold the full downloaded bytes.
        File downloaded = new File(view.getData().getPath());
        assertEquals(ExternalStorageHelper.getImageFile(app, name), downloaded);
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(downloaded.toPath())));

        // The user leaves the chat while the other photo downloads; back in it, the photo shows
        ((ViewGroup) bubble(chat, 1 - first).findViewById(R.id.partsPanel)).getChildAt(1).performClick();
        // The chat is stopped and resumed while the second download runs. After resume it still
        // starts a viewer for laterName, so the finished download is not lost.
        controller.pause().stop();
        controller.start().resume();
        view = TestHost.nextStartedActivity(chat);
        assertTrue(view != null && ExternalStorageHelper.getImageFile(app, laterName).equals(new File(view.getData().getPath())));
    }

    @Test
    public void startingNewChatsWithPickedContacts() {
        Intent home = MessagingModule.createHomeActivityIntent(app);
        Activity chats = Robolectric.buildActivity(chatsClass(home), home).setup().get();
        // The new chat screen is started for a result, which is captured here and built as its own
        // activity.
        chats.findViewById(R.id.newChatBtn).performClick();
        Intent newChatIntent = TestHost.nextStartedActivity(chats);
        NewChatActivity newChat = Robolectric.buildActivity(NewChatActivity.class, newChatIntent).setup().get();

        // Two members and a subject make a group chat
        JsonArray picked = new JsonArray();
        // The picked entries are u2 and u3 in the public form that store.publicUser gives for
        // org1.
        picked.add(user("u2"));
        picked.add(user("u3"));
        pickAndSend(newChat, picked, "Party planning", "Who brings snacks?");
        // The To field joins the picked members' display names with ", ".
        assertEquals("Ben Baker, Cara Cole", ((TextView) newChat.findViewById(R.id.toText)).getText().toString());

        // With two members and a subject, the result intent marks a group chat and carries the new
        // group's id. The group's displayName is the subject, and exactly one message with the
        // typed text went to it.
        assertTrue(TestHost.idleUntil(newChat::isFinishing));
        Intent result = shadowOf(newChat).getResultIntent();
        assertTrue(result.getBooleanExtra("FragArgKeys.Chat.IsGroup", false));
        String groupId = result.getStringExtra("FragArgKeys.Chat.OtherPartyId");
        assertEquals("Party planning", store.group(groupId).get("displayName").getAsString());
        List<JsonObject> sent = messagesTo("receiverGid", groupId);
        assertEquals(1, sent.size());
        assertEquals("Who brings snacks?", sent.get(0).getAsJsonArray("messageParts").get(0).getAsJsonObject().get("text").getAsString());

        // The home screen opens the new chat
        shadowOf(chats).receiveResult(newChatIntent, Activity.RESULT_OK, result);
        // When the home screen receives that result, it starts a ChatActivity for the new group
        // id.
        Intent open = TestHost.nextStartedActivity(chats);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(groupId, open.getStringExtra("FragArgKeys.Chat.OtherPartyId"));

        // A later group chat, recreated after its group request was lost, does not take this chat's group
        Bundle saved = new Bundle();
        // The saved state holds the members, the pending message parts as JSON, and the key of a
        // group request this activity never started. The recreated screen must neither finish nor
        // send to the earlier group, so that group still has one message.
        saved.putString("StateKey.members", picked.toString());
        saved.putString("StateKey.newMsgAtts", "[{\"type\":\"text\",\"text\":\"Games night?\"}]");
        saved.putString("StateKey.addGroupReqCacheKey", "NewGroupChat");
        saved.putBoolean("FragArgKeys.Chat.IsGroup", true);
        saved.putString("FragArgKeys.Chat.Name", "Games night");
        NewChatActivity recreated = Robolectric.buildActivity(NewChatActivity.class, newChatIntent).setup(saved).get();
        // Polling for either outcome makes a wrong finish fail at the assertFalse below rather
        // than by waiting.
        assertTrue(TestHost.idleUntil(() -> recreated.isFinishing() || newChatError()));
        assertFalse(recreated.isFinishing());
        assertEquals(1, messagesTo("receiverGid", groupId).size());

        // A group that cannot be made (Cara has left the organization) leaves a private chat with Ben possible
        ShadowToast.reset();
        // Dropping org1 from u3's orgRoles makes creating the group fail. The toast reset above
        // stops the earlier error toast from satisfying the check.
        store.user("u3").getAsJsonObject("orgRoles").remove("org1");
        NewChatActivity again = Robolectric.buildActivity(NewChatActivity.class, newChatIntent).setup().get();
        pickAndSend(again, picked, "Games night", "Games night?");
        assertTrue(TestHost.idleUntil(this::newChatError));
        JsonArray ben = new JsonArray();
        ben.add(picked.get(0));
        // With only u2 picked and an empty subject, the same screen sends a private chat instead.
        // The result is not marked as a group, and u2 receives exactly one message.
        pickAndSend(again, ben, "", "Games night?");
        assertTrue(TestHost.idleUntil(again::isFinishing));
        assertFalse(shadowOf(again).getResultIntent().getBooleanExtra("FragArgKeys.Chat.IsGroup", true));
        assertEquals(1, messagesTo("receiverUid", "u2").size());
    }

    /** Picks these members on the new chat screen, types the subject and the text, and sends. */
    private static void pickAndSend(NewChatActivity newChat, JsonArray members, String subject, String text) {
        // The member picker returns the chosen users as a JSON array string under
        // FragArgKeys.ContactListSelectedContacts. After that, the subject and text are filled in
        // and send is pressed.
        newChat.findViewById(R.id.addMemberBtn).performClick();
        Intent picker = TestHost.nextStartedActivity(newChat);
        shadowOf(newChat).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("FragArgKeys.ContactListSelectedContacts", members.toString()));
        ((EditText) newChat.findViewById(R.id.subjectText)).setText(subject);
        View composer = newChat.findViewById(R.id.composer);
        ((EditText) composer.findViewById(R.id.messageText)).setText(text);
        composer.findViewById(R.id.sendButton).performClick();
    }

    private boolean newChatError() {
        // An error is recognised only by the text of the latest toast, so older toasts must be
        // cleared with ShadowToast.reset before a later check.
        return app.getString(R.string.error_msg_new_chat).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a picked contact the same way the test builds every member it picks.
     */
    private JsonObject user(String userId) {
        return store.publicUser(store.user(userId), "org1");
    }

    @Test
    public void creatingVotingEndingAndDeletingAPoll() {
        ChatActivity chat = openChat("g1", true, "Members");
        assertTrue(TestHost.idleUntil(() -> loaded(chat)));
        shadowOf(chat).clickMenuItem(R.id.action_new_poll);
        Intent pollIntent = TestHost.nextStartedActivity(chat);
        CreatePollActivity create = Robolectric.buildActivity(CreatePollActivity.class, pollIntent).setup().get();
        ((EditText) create.findViewById(R.id.questionText)).setText("Where shall we meet?");
        // Each child of optionsPanel is one option row. With only the first option filled,
        // pressing send stores nothing.
        ViewGroup options = (ViewGroup) create.findViewById(R.id.optionsPanel);
        ((EditText) options.getChildAt(0).findViewById(R.id.optionText)).setText("Library");
        create.findViewById(R.id.sendPollBtn).performClick();
        assertTrue(store.table("messages").isEmpty()); // one option is not a poll
        ((EditText) options.getChildAt(1).findViewById(R.id.optionText)).setText("Cafe");
        // Once a second option is filled the poll is accepted and the screen finishes. Its result
        // is then passed to the chat, which posts the poll.
        create.findViewById(R.id.sendPollBtn).performClick();
        assertTrue(TestHost.idleUntil(create::isFinishing));
        shadowOf(chat).receiveResult(pollIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        assertTrue(TestHost.idleUntil(() -> bubbles(chat).getCount() == 1));
        // The poll's first part reads "Poll: " followed by the question.
        JsonObject stored = store.table("messages").get(0);
        assertEquals("Poll: Where shall we meet?", stored.getAsJsonArray("messageParts").get(0).getAsJsonObject().get("text").getAsString());

        // Vote for the second option
        ConversationFragment conversation = (ConversationFragment) chat.getSupportFragmentManager().findFragmentByTag("Conversation");
        // Item 1 of the vote dialog is the second option, confirmed with the positive button.
        bubble(chat, 0).findViewById(R.id.voteBtn).performClick();
        TestHost.idleUntil(() -> conversation.getChildFragmentManager().findFragmentByTag("VoteDialog") != null);
        AlertDialog vote = (AlertDialog) ((DialogFragment) conversation.getChildFragmentManager().findFragmentByTag("VoteDialog")).getDialog();
        vote.getListView().performItemClick(null, 1, 1);
        vote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Option labels read "text (votes)". The row fetched before voting now lists u1 under
        // option 1, so the server updated that same row.
        assertTrue(TestHost.idleUntil(() -> "Cafe (1)".equals(optionText(chat, 1))));
        assertEquals("Library (0)", optionText(chat, 0));
        assertEquals("[\"u1\"]", pollOption(stored, 1).getAsJsonArray("votedUserIds").toString());

        // End it: no more votes
        bubble(chat, 0).findViewById(R.id.endPollBtn).performClick();
        // The end-poll confirmation is tagged "AlertDialog" in the conversation fragment's child
        // manager.
        pressDialog(conversation, "AlertDialog", DialogInterface.BUTTON_POSITIVE);
        // An ended poll shows its status, is marked ended on the server, and hides the vote
        // button.
        assertTrue(TestHost.idleUntil(() -> bubble(chat, 0).findViewById(R.id.pollStatus).getVisibility() == View.VISIBLE));
        assertTrue(stored.getAsJsonObject("info").getAsJsonObject("poll").get("ended").getAsBoolean());
        assertEquals(View.GONE, bubble(chat, 0).findViewById(R.id.voteBtn).getVisibility());

        // Delete it
        bubble(chat, 0).findViewById(R.id.deletePollBtn).performClick();
        // The delete confirmation reuses the "AlertDialog" tag, so the test waits for that tag to
        // hold a DeletePollDialogFragment rather than the end-poll dialog.
        TestHost.idleUntil(() -> conversation.getChildFragmentManager().findFragmentByTag("AlertDialog") instanceof
                com.valrenex.gps.messaging.ui.DeletePollDialogFragment);
        pressDialog(conversation, "AlertDialog", DialogInterface.BUTTON_POSITIVE);
        // Confirming the delete removes both the bubble and the stored row.
        assertTrue(TestHost.idleUntil(() -> bubbles(chat).getCount() == 0));
        assertTrue(store.table("messages").isEmpty());
    }

    /**
     * Reads the label of one option row in the poll shown as bubble 0.
     */
    private static String optionText(AppCompatActivity chat, int option) {
        ViewGroup options = (ViewGroup) bubble(chat, 0).findViewById(R.id.pollOptions);
        return ((TextView) options.getChildAt(option).findViewById(R.id.optionText)).getText().toString();
    }

    /**
     * Reads one option, with its votedUserIds, from the stored message's info.poll.options.
     */
    private static JsonObject pollOption(JsonObject msg, int option) {
        return msg.getAsJsonObject("info").getAsJsonObject("poll").getAsJsonArray("options").get(option).getAsJsonObject();
    }

    @Test
    public void viewingAPollOptionImageFullScreen() throws Exception {
        // Option 0 points at attachment indexes 1 (thumbnail) and 2 (image); option 1 has none.
        // Part 0 is the text part, so the two addPart calls below fill indexes 1 and 2 in that
        // order.
        JsonObject info = JsonParser.parseString("{\"poll\":{\"question\":\"Logo?\",\"options\":["
                + "{\"text\":\"Blue\",\"thumbnailAttachmentIndex\":1,\"imageAttachmentIndex\":2},{\"text\":\"Red\"}]}}").getAsJsonObject();
        JsonObject poll = MessagingApi.newMessage(store, "org1", "u2", null, "g1", "Poll: Logo?", info, true);
        byte[] bytes = Files.readAllBytes(pngFile("blue.png").toPath());
        String thumb = MessagingApi.addPart(store, poll, "thumbnail", "png", bytes, 10, 10, 0).getAsJsonObject("info").get("fileName").getAsString();
        String image = MessagingApi.addPart(store, poll, "image", "png", bytes, 10, 10, 0).getAsJsonObject("info").get("fileName").getAsString();

        ChatActivity chat = openChat("g1", true, "Members");
        assertTrue(TestHost.idleUntil(() -> bubbles(chat).getCount() == 1));
        ViewGroup options = (ViewGroup) bubble(chat, 0).findViewById(R.id.pollOptions);
        // An option without an image hides its image view entirely (GONE).
        assertEquals(View.GONE, options.getChildAt(1).findViewById(R.id.optionImage).getVisibility());
        options.getChildAt(0).findViewById(R.id.optionImage).performClick();
        Intent full = TestHost.nextStartedActivity(chat);
        // The full-screen intent carries both the thumbnail and the full image file names.
        assertEquals(thumb, full.getStringExtra(DisplayImageAttachmentActivity.EXTRA_PREVIEW_FILE_NAME));
        assertEquals(image, full.getStringExtra(DisplayImageAttachmentActivity.EXTRA_IMAGE_FILE_NAME));

        DisplayImageAttachmentActivity viewer = Robolectric.buildActivity(DisplayImageAttachmentActivity.class, full).setup().get();
        File original = ExternalStorageHelper.getImageFile(app, image);
        // The viewer downloads the full image to ExternalStorageHelper's path and hides its
        // progress indicator (INVISIBLE) once done.
        assertTrue(TestHost.idleUntil(() -> original.exists()
                && viewer.findViewById(R.id.progress).getVisibility() == View.INVISIBLE));
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(original.toPath())));
    }

    /** Delivers the server's queued pushes for the device as the GCM host would (an ordered broadcast). */
    private void deliverPushes(String deviceId) {
        // Each queued push row for this device becomes one RECEIVE intent for the app's package,
        // carrying every field as a string extra.
        for (JsonObject push : store.table("pushes")) {
            if (deviceId.equals(push.get("deviceId").getAsString())) {
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
                for (String key : push.keySet()) {
                    // getAsString requires every field of a push row to be a JSON primitive.
                    intent.putExtra(key, push.get(key).getAsString());
                }
                app.sendOrderedBroadcast(intent, null);
                // Each delivery must lead to a BroadcastService start, which runService then runs
                // once.
                runService(BroadcastService.class);
            }
        }
        // The whole pushes table is cleared, including rows for other devices, so a later call
        // does not deliver them again.
        store.table("pushes").clear();
    }

    /** Runs the service of the class once something has started it, as the device would. */
    private void runService(Class<? extends android.app.Service> c) {
        // A one-element array lets the lambda hand the matched intent out of idleUntil.
        Intent[] started = new Intent[1];
        assertTrue(TestHost.idleUntil(() -> {
            Intent next;
            // This drains the started-service queue. Intents for other services are discarded on
            // the way, so a later search cannot see them.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (c.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        }));
        // The service is created and its start command runs once with flags 0 and start id 1,
        // using the intent that started it.
        Robolectric.buildService(c, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void pushesUpdateTheOpenConversationOrNotify() {
        // Registering the device for u1 lets the server queue pushes for messages addressed to u1.
        JsonObject device = new JsonObject();
        device.addProperty("userId", "u1");
        device.addProperty("deviceId", "ada-phone");
        store.table("devices").add(device);

        ChatActivity chat = openChat("u2", false, "Ben Baker");
        assertTrue(TestHost.idleUntil(() -> loaded(chat)));
        fromBen("u1", null, "Quick question");
        deliverPushes("ada-phone");
        // The push for u2's message updates the open chat with u2, which then shows the new
        // bubble.
        assertTrue(TestHost.idleUntil(() -> bubbles(chat).getCount() == 1 && "Quick question".equals(bubbleText(chat, 0))));
        // The open chat took it: no notification service was started
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // No NewMessageHandlerService start may appear while the open chat consumed the push.
            assertFalse(NewMessageHandlerService.class.getName().equals(started.getComponent().getClassName()));
        }

        // A message of another conversation is not this chat's: it is notified
        MessagingApi.newMessage(store, "org1", "u5", "u1", null, "Call me back", null, true);
        // A message from u5 belongs to another conversation, so its push goes to
        // NewMessageHandlerService, which posts a notification.
        deliverPushes("ada-phone");
        runService(NewMessageHandlerService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.idleUntil(() -> shadowOf(nm).getNotification(NewMessageHandlerService.NOTIFICATION_ID) != null));
        Notification n = shadowOf(nm).getNotification(NewMessageHandlerService.NOTIFICATION_ID);
        // The notification's title is the sender's display name and its text is the message.
        assertEquals("Eve Evans", shadowOf(n).getContentTitle().toString());
        assertEquals("Call me back", shadowOf(n).getContentText().toString());
    }

    @SuppressWarnings("unchecked")
    private static Class<AppCompatActivity> chatsClass(Intent intent) {
        try {
            return (Class<AppCompatActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
