package com.valrenex.alerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.SpiceServiceAdapter;
import com.valrenex.campustouch.pkp.alerts.AlertsListActivity;
import com.valrenex.firsttouch.alerts.ViewAlertsActivity;
import com.valrenex.firsttouch.alerts.database.FeedsSQLiteHelper;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.robospice.request.SaveAlertsToCacheRequest;
import com.valrenex.gps.alerts.AlertListActivity;
import com.valrenex.gps.alerts.NewAlertActivity;
import com.valrenex.gps.alerts.ViewAlertActivity;
import com.valrenex.gps.library.R;
import com.valrenex.testhost.TestHost;
import com.valrenex.tokknox.alerts.robospice.AlertsApiService;
import com.valrenex.tokknox.alerts.robospice.request.GetAlertsRequest;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.notification.NewMessageBroadcast;
import com.valrenex.tokknox.storage.robospice.AttachmentsService;
import com.valrenex.tokknox.users.robospice.UserApiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.CalendarApi;
import stubserver.MessagingApi;
import stubserver.Store;

/**
 * The alert jobs of both stacks, each from the screen the app reaches it by, against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsJobsTest {
    private static final String ICAL = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:e1\r\n"
            + "DTSTART:20270110T180000Z\r\nDTEND:20270110T190000Z\r\nSUMMARY:Chapter meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    private Store store;
    private Application app;

    @Before
    public void setUp() throws Exception {
        store = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /** Signs in to the server as the sign-in screens do, makes the session current and binds the services. */
    private void signIn(String email, String password) throws Exception {
        TestHost.signIn(email, password);
        TestHost.bindServices(AlertsApiService.class, UserApiService.class, AttachmentsService.class, MessagingApiService.class);
    }

    /** An alert as NewAlertActivity sends it: a message with feature "alert" to the alert group g4. */
    private JsonObject alert(String senderId, String subject, String text) {
        JsonObject info = new JsonObject();
        info.addProperty("feature", "alert");
        info.addProperty("subject", subject);
        return MessagingApi.newMessage(store, "org1", senderId, null, "g4", text, info, true);
    }

    private static void addCalendarPart(JsonObject alert) {
        JsonObject part = new JsonObject();
        part.addProperty("type", "calendar");
        part.addProperty("text", ICAL);
        alert.getAsJsonArray("messageParts").add(part);
    }

    private static String id(JsonObject msg) {
        return msg.get("messageId").getAsString();
    }

    private boolean readBy(JsonObject msg, String userId) {
        return msg.getAsJsonArray("readBy").contains(new JsonPrimitive(userId));
    }

    private int feedRows() {
        return (int) android.database.DatabaseUtils.queryNumEntries(
                FeedsSQLiteHelper.getInstance(app).getReadableDatabase(), "Feeds");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The item of the contextual action bar with this title. */
    private static View actionItem(Activity a, int titleResId) {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(titleResId), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static ListFragment list(android.support.v4.app.FragmentActivity a) {
        return (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.alertsList);
    }

    /** Job 1: the pkp alert list from the server, saved to the feed cache; create and delete for the alert group's admin. */
    @Test
    public void pkpAlertListShowsAlertsAndLetsAdminCreateAndDelete() throws Exception {
        signIn("ada.admin@example.org", "adminpass1");
        JsonObject other = alert("u2", "Practice moved", "Field B");
        alert("u1", "Dues", "Pay by Friday");

        AlertsListActivity act = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        ListFragment frag = list(act);
        assertTrue(TestHost.idleUntil(() -> frag.getListAdapter().getCount() == 2
                && act.findViewById(R.id.fab).getVisibility() == View.VISIBLE && feedRows() == 2));
        assertEquals("Dues", text(frag.getListView().getAdapter().getView(0, null, frag.getListView()), R.id.subject));

        ListView list = frag.getListView();
        // The fragment loads the alert group for its delete permission apart from the screen's fab:
        // a long press is refused (returns false, does nothing) until that load is in.
        assertTrue(TestHost.idleUntil(() -> list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.idleUntil(() -> frag.getListAdapter().getCount() == 1 && feedRows() == 1));
        assertNull(store.find("messages", "messageId", id(other)));

        // A batch with an alert that lacks its organization is saved not at all, and fails
        Gson joda = Converters.registerAll(new GsonBuilder()).create();
        List<Alert> batch = Arrays.asList(
                joda.fromJson("{messageId:'m8',orgId:'org1',receiverGid:'g4',createTime:'2026-01-01T00:00:00.000Z'}", Alert.class),
                joda.fromJson("{messageId:'m9',receiverGid:'g4',createTime:'2026-01-01T00:00:00.000Z'}", Alert.class));
        assertThrows(IllegalArgumentException.class, () -> new SaveAlertsToCacheRequest(app, batch).loadDataFromNetwork());
        assertEquals(1, feedRows());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Job 2: the recent unread alerts open in the pkp viewer, page by page, with event and audio, and are marked read. */
    @Test
    public void pkpViewerPagesThroughRecentAlertsAndMarksThemRead() throws Exception {
        signIn("ben.member@example.org", "benpass1");
        JsonObject meeting = alert("u1", "Meeting", "Bring notes");
        addCalendarPart(meeting);
        JsonObject audio = alert("u1", "Listen", null);
        MessagingApi.addPart(store, audio, "audio", "mp4", new byte[] {1, 2, 3}, 0, 0, 75000);

        AlertsListActivity list = Robolectric.buildActivity(AlertsListActivity.class).setup().get();
        Intent intent = TestHost.nextStartedActivity(list);
        assertEquals(ViewAlertsActivity.class.getName(), intent.getComponent().getClassName());
        ViewAlertsActivity viewer = Robolectric.buildActivity(ViewAlertsActivity.class, intent).setup().get();
        assertEquals("Recent alerts", viewer.getTitle().toString());
        assertEquals("Listen", text(viewer, R.id.subject));
        assertEquals("01:15", text(viewer, R.id.duration));
        assertTrue(text(viewer, R.id.timeCreated).startsWith("1 of 2"));

        // Audio that can't be played, or fails while it prepares, leaves the play button for another try
        ImageButton play = (ImageButton) viewer.findViewById(R.id.playBtn);
        play.performClick();
        assertTrue(TestHost.showsSnackbar(viewer.getString(R.string.error_msg_playback_alert_attachment)));
        assertEquals(View.VISIBLE, play.getVisibility());
        failWhilePreparing(play, 75000);

        shadowOf(viewer).clickMenuItem(R.id.action_forward);
        TestHost.idleUntil(() -> "Meeting".equals(text(viewer, R.id.subject)));
        assertEquals("Bring notes", text(viewer, R.id.message));
        assertEquals("Chapter meeting", text(viewer, R.id.eventTitle));
        assertEquals(View.GONE, viewer.findViewById(R.id.playbackBtnPanel).getVisibility());
        assertTrue(TestHost.idleUntil(() -> readBy(meeting, "u2") && readBy(audio, "u2")));
    }

    /** Job 3: the gps list loads, loads more, updates live when an alert arrives, marks selected read and deletes selected. */
    @Test
    public void gpsAlertListUpdatesLiveMarksReadAndDeletes() throws Exception {
        signIn("ada.admin@example.org", "adminpass1");
        for (int i = 0; i < 9; i++) {
            alert("u1", "Old " + i, null);
        }
        JsonObject trip = alert("u2", "Field trip", "Bus at 8");
        alert("u1", "Dues", "Pay by Friday");
        // The list loads its first page from the server, then again as a refresh; RoboSpice merges a
        // load under the same cache key into one still running, so load more waits for both.
        AlertsApiService service = Robolectric.setupService(AlertsApiService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AlertsApiService.class),
                new ComponentName(app, AlertsApiService.class), service.onBind(null));
        int[] listLoads = new int[1];
        service.addSpiceServiceListener(new SpiceServiceAdapter() {
            @Override
            public void onRequestProcessed(CachedSpiceRequest<?> request, RequestProcessingContext context) {
                listLoads[0] += request.getSpiceRequest() instanceof GetAlertsRequest ? 1 : 0;
            }
        });

        AlertListActivity act = Robolectric.buildActivity(AlertListActivity.class).setup().get();
        ListFragment frag = list(act);
        assertTrue(TestHost.idleUntil(() -> frag.getListAdapter() != null && frag.getListAdapter().getCount() == 10
                && listLoads[0] == 2));
        ListView list = frag.getListView();
        // A load more that fails (the session has expired on the server) can be tapped again
        Map<String, Store.Session> sessions = new HashMap<>(store.sessions);
        store.sessions.clear();
        list.performItemClick(null, 10, 10);
        assertTrue(TestHost.idleUntil(() -> app.getString(R.string.error_msg_load_alerts).equals(ShadowToast.getTextOfLatestToast())));
        store.sessions.putAll(sessions);
        list.performItemClick(null, 10, 10);
        assertTrue(TestHost.idleUntil(() -> frag.getListAdapter().getCount() == 11));

        JsonObject storm = alert("u2", "Storm warning", "Stay inside");
        NewMessageBroadcast.send(app, new Gson().fromJson(MessagingApi.view(storm, "u1"), Message.class));
        assertTrue(TestHost.idleUntil(() -> frag.getListAdapter().getCount() == 12));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        actionItem(act, R.string.action_mark_as_read).performClick();
        assertTrue(TestHost.idleUntil(() -> readBy(trip, "u1")));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 1, 1);
        actionItem(act, R.string.action_delete).performClick();
        assertTrue(TestHost.idleUntil(() -> frag.getListAdapter().getCount() == 10
                && store.find("messages", "messageId", id(storm)) == null));
        assertEquals(11, store.table("messages").size());
    }

    /** Job 4: an unread alert opens in the gps viewer, is marked read, and its audio is downloaded and played. */
    @Test
    public void gpsViewerShowsAlertAndPlaysItsAudio() throws Exception {
        signIn("ben.member@example.org", "benpass1");
        JsonObject msg = alert("u1", "Listen", "Coach speaking");
        addCalendarPart(msg);
        MessagingApi.addPart(store, msg, "audio", "mp4", new byte[] {1, 2, 3}, 0, 0, 3000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        AlertListActivity list = Robolectric.buildActivity(AlertListActivity.class).setup().get();
        Intent intent = TestHost.nextStartedActivity(list);
        assertEquals(ViewAlertActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ViewAlertActivity> controller = Robolectric.buildActivity(ViewAlertActivity.class, intent).setup();
        ViewAlertActivity viewer = controller.get();
        assertTrue(TestHost.idleUntil(() -> "Listen".equals(text(viewer, R.id.subject)) && readBy(msg, "u2")));
        assertEquals("Chapter meeting", text(viewer, R.id.eventTitle));
        assertEquals("Coach speaking", text(viewer, R.id.message));

        ImageButton play = (ImageButton) viewer.findViewById(R.id.playBtn);
        play.performClick();
        assertTrue(TestHost.idleUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.button_record_alert_stop));

        // The alert stays shown when the user leaves the screen and comes back
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewSwitcher) viewer.findViewById(R.id.viewSwitcher)).getDisplayedChild());

        // An error while the audio prepares leaves the play button for another try
        failWhilePreparing(play, 3000);

        // An alert that fails to load (the session has expired on the server) is reported
        JsonObject later = alert("u1", "Later", null);
        store.sessions.clear();
        Robolectric.buildActivity(ViewAlertActivity.class, new Intent(app, ViewAlertActivity.class)
                .putStringArrayListExtra("IntentKey.AlertMessageIds", new ArrayList<>(Arrays.asList(id(later))))).setup();
        assertTrue(TestHost.idleUntil(() -> app.getString(R.string.error_msg_load_alerts).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Job 5: an alert composed from an edited event, with recorded audio and a picked photo, is sent; an empty subject is refused. */
    @Test
    public void newAlertFromEditedEventIsSentWithAudioAndPhoto() throws Exception {
        signIn("ada.admin@example.org", "adminpass1");
        String eventId = CalendarApi.addEvent(store, "org1", "u1", "cal1", ICAL).get("_id").getAsString();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, NewAlertActivity.class).putExtra("Extras.relatedEventId", eventId)
                .putExtra("Extras.newAlertSubject", "Change notice").putExtra("Extras.newAlertMessage", "Moved to 6pm");
        ActivityController<NewAlertActivity> controller = Robolectric.buildActivity(NewAlertActivity.class, intent).setup();
        NewAlertActivity act = controller.get();
        EditText subject = (EditText) act.findViewById(R.id.subject);
        assertEquals("Change notice", subject.getText().toString());
        assertEquals("Moved to 6pm", text(act, R.id.message));

        subject.setText(" ");
        act.findViewById(R.id.sendBtn).performClick();
        assertNotNull(subject.getError());
        subject.setText("Change notice");

        act.findViewById(R.id.recordBtn).performClick();
        Files.write(new File(act.getCacheDir(), "alert-audio.mp4").toPath(), new byte[] {7, 8, 9});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        act.findViewById(R.id.recordBtn).performClick();

        act.findViewById(R.id.attachBtn).performClick();
        Intent pick = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A photo that can't be read is reported
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(act.getCacheDir(), "gone.png"))));
        assertTrue(TestHost.showsSnackbar(act.getString(R.string.error_msg_new_message_attachment)));
        File photo = new File(act.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(9, 6, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The user leaves while the photo is being prepared; the screen comes back after its process died, and as it was
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Robolectric.buildActivity(NewAlertActivity.class, intent).create(parcel.readBundle(getClass().getClassLoader()));
        parcel.recycle();
        controller.restart().resume();
        assertTrue(TestHost.idleUntil(() -> "Image attached".equals(text(act, R.id.attachmentStatus))));
        act.findViewById(R.id.sendBtn).performClick();
        assertTrue(TestHost.idleUntil(act::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());

        JsonObject sent = store.table("messages").get(0);
        assertEquals("g4", sent.get("receiverGid").getAsString());
        assertEquals("Change notice", sent.getAsJsonObject("info").get("subject").getAsString());
        String parts = sent.getAsJsonArray("messageParts").toString();
        assertTrue(parts, parts.contains("Moved to 6pm") && parts.contains("Chapter meeting") && parts.contains("\"durationMs\":2000"));
        // The photo's own bytes are stored with the alert
        JsonObject image = sent.getAsJsonArray("messageParts").get(sent.getAsJsonArray("messageParts").size() - 1).getAsJsonObject();
        assertEquals("image", image.get("type").getAsString());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), store.files.get(image.getAsJsonObject("info").get("fileName").getAsString()));
    }

    /** Taps play with audio that never finishes preparing, then fails the player: the play button must come back. */
    private static void failWhilePreparing(ImageButton play, int durationMs) {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, -1));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        play.performClick();
        assertTrue(TestHost.idleUntil(() -> player[0] != null && play.getVisibility() == View.INVISIBLE));
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.VISIBLE, play.getVisibility());
    }
}
