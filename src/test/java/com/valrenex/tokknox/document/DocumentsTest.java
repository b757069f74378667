/*
 * Drives the app's document-sharing and gallery screens end to end under Robolectric against the
 * replacement API server. setUp gets a fresh store from the seed and binds the user, messaging and
 * attachments services. Each test signs Ada in, seeds messages straight into the store with post,
 * builds the activities, and polls with TestHost.idleUntil until the app's asynchronous requests
 * land. The tests then check what the app wrote to the store's messages and files, or what its
 * lists and views show. The helpers name, types and part read list rows and stored message JSON,
 * and file and png build the inputs.
 */
package com.valrenex.tokknox.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.JsonObject;
import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.gallery.GalleryActivity;
import com.valrenex.campustouch.pkp.gallery.SharedAlbumActivity;
import com.valrenex.testhost.TestHost;
import com.valrenex.tokknox.gallery.album.collection.MyCollectionActivity;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.AttachmentsService;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.utils.ExternalStorageHelper;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.ApiServer;
import stubserver.MessagingApi;
import stubserver.Store;

/**
 * Documents and gallery jobs against the replacement server. In the seed organization the album
 * (video) group is g6 and the documents group g7, and Ada (u1) administers both.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * A new store from TestHost.startServer for each test; tests both change it (post, new admins,
     * removed files) and read what the app wrote to it.
     */
    private Store store;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Must run before anything else touches the server; it also clears the app's caches and
        // databases, so the seed's ids and cached answers do not carry over from the last test.
        store = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // The services are bound before any activity is built, because activities bind them when
        // they start.
        TestHost.bindServices(UserApiService.class, MessagingApiService.class, AttachmentsService.class);
    }

    @Test
    public void sharedDocumentsGoIntoTheChosenFolder() throws Exception {
        // signIn stores the current Session for Ada; ShareItemsActivity is built after this.
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        // A prior g7 message with text /minutes; the folder dialog then offers exactly one entry,
        // and each shared message must carry that text as its first part.
        post("u1", "g7", "/minutes", "document", "pdf", new byte[]{7});
        byte[] pdf = "%PDF-1.4 agenda".getBytes(StandardCharsets.US_ASCII);
        // A short buffer that begins like an MP3 tag; the test expects it to be posted as an audio
        // part.
        byte[] mp3 = new byte[]{'I', 'D', '3', 3};
        // The order here is the order of the posted messages, and the assertions below index them
        // by position.
        ArrayList<Uri> items = new ArrayList<>(Arrays.asList(Uri.fromFile(file("photo.png", png(20, 10))),
                Uri.fromFile(file("agenda.pdf", pdf)), Uri.fromFile(file("song.mp3", mp3))));
        Intent share = new Intent(app, ShareItemsActivity.class).putExtra("Extras.method", 2)
                .putExtra("Extras.recipientId", "g7").putExtra("Extras.recipientIsGroup", true)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, items);

        // setup runs the activity through create, start and resume; the folder dialog is added
        // later, so the next line polls the fragment manager for it.
        ShareItemsActivity a = Robolectric.buildActivity(ShareItemsActivity.class, share).setup().get();
        ChooseFolderDialog[] dlg = new ChooseFolderDialog[1];
        // A one-element array lets the lambda hand the found fragment back to the test.
        assertTrue(TestHost.idleUntil(() -> (dlg[0] = (ChooseFolderDialog) a.getSupportFragmentManager().findFragmentByTag("ChooseFolderDlg")) != null));
        AlertDialog dialog = (AlertDialog) dlg[0].getDialog();
        // The folder list is the first child of the AlertDialog's custom panel.
        ListView folders = (ListView) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(1, folders.getAdapter().getCount());
        // Selecting row 0 with a null view, then pressing the positive button, picks the only
        // folder and confirms.
        folders.performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes once the sharing is done; its result must be RESULT_OK.
        assertTrue(TestHost.idleUntil(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // subList(1, ...) drops the first stored message, which the test expects to be the one
        // post added above, so only the three shared items remain.
        List<JsonObject> posted = store.table("messages").subList(1, store.table("messages").size());
        assertEquals(3, posted.size());
        // The PNG becomes text, thumbnail and image parts, the PDF text and document, the MP3 text
        // and audio.
        assertEquals("[text, thumbnail, image]", types(posted.get(0)));
        assertEquals("[text, document]", types(posted.get(1)));
        assertEquals("[text, audio]", types(posted.get(2)));
        for (JsonObject m : posted) {
            assertEquals("u1", m.get("senderUid").getAsString());
            assertEquals("/minutes", m.getAsJsonArray("messageParts").get(0).getAsJsonObject().get("text").getAsString());
        }
        // Part 2 of the first message is the image; its width 20 comes from png(20, 10).
        assertEquals(20, part(posted.get(0), 2).get("width").getAsInt());
        // store.files maps each uploaded fileName to its bytes, so equal arrays show the PDF
        // reached the server unchanged.
        assertArrayEquals(pdf, store.files.get(part(posted.get(1), 1).get("fileName").getAsString()));
        assertArrayEquals(mp3, store.files.get(part(posted.get(2), 1).get("fileName").getAsString()));
    }

    @Test
    public void aDocumentFromAFileSharingAppIsShared() throws Exception {
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        byte[] pdf = "%PDF-1.4 budget".getBytes(StandardCharsets.US_ASCII);
        // The file must exist so that SharingProvider's query reports its real length; File.length
        // is 0 for a missing file.
        file("budget.pdf", pdf);
        // Registers the provider under this authority so the app can look up the content URI's
        // name and size.
        Robolectric.setupContentProvider(SharingProvider.class, "org.example.files");
        Uri uri = Uri.parse("content://org.example.files/budget.pdf");
        // The provider has no openFile, so the bytes the app reads come from this supplier on
        // Robolectric's content resolver.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(pdf));
        ArrayList<Uri> items = new ArrayList<>(Arrays.asList(uri));
        Intent share = new Intent(app, ShareItemsActivity.class).putExtra("Extras.method", 1)
                .putExtra("Extras.recipientId", "g6").putExtra("Extras.recipientIsGroup", true)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, items);

        ShareItemsActivity a = Robolectric.buildActivity(ShareItemsActivity.class, share).setup().get();
        assertTrue(TestHost.idleUntil(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The newest message in the table is the one this share posted.
        JsonObject posted = store.table("messages").get(store.table("messages").size() - 1);
        // Unlike the folder share above, this message holds a single document part and no text
        // part.
        assertEquals("[document]", types(posted));
        assertEquals("pdf", part(posted, 0).get("format").getAsString());
        assertArrayEquals(pdf, store.files.get(part(posted, 0).get("fileName").getAsString()));
    }

    /** Serves the app's files with only the name and size columns, as file-sharing apps do. */
    public static class SharingProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The last path segment names a file in the app's files dir; for budget.pdf the row is
            // budget.pdf with size 15, the length of the bytes written by file.
            File f = new File(getContext().getFilesDir(), uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{f.getName(), f.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the PDF type, whatever it names.
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported; insert returns null, and delete and update below report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theGalleryOpensMyCollectionWithMyItems() throws Exception {
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        // Ada posts one image to g6 and one document to g7, and u2 posts one image; My Collection
        // should list only Ada's two items.
        String mine = post("u1", "g6", null, "image", "png", png(4, 4));
        post("u2", "g6", null, "image", "png", png(4, 4));
        post("u1", "g7", "/minutes", "document", "pdf", new byte[]{1});

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ListView albums = (ListView) gallery.findViewById(android.R.id.list);
        // The gallery's list holds four albums; position 3 opens My Collection.
        assertEquals(4, albums.getAdapter().getCount());
        Intent[] next = new Intent[1];
        // Sharing is allowed once both groups show Ada among their admins
        assertTrue(TestHost.idleUntil(() -> {
            // Each pass taps again and reads the newest started intent, as the sharing extra only
            // turns true after the groups' admin data has loaded.
            albums.performItemClick(null, 3, 3);
            next[0] = shadowOf(gallery).getNextStartedActivity();
            return next[0].getBooleanExtra("IntentKey.allowSharing", false);
        }));

        MyCollectionActivity collection = Robolectric.buildActivity(MyCollectionActivity.class, next[0]).setup().get();
        ListView items = (ListView) collection.findViewById(android.R.id.list);
        // The count of 2 matches Ada's two posts; the order of the rows is not fixed, so the next
        // line checks both positions.
        assertTrue(TestHost.idleUntil(() -> items.getAdapter().getCount() == 2));
        assertTrue(mine.equals(name(items, 0)) || mine.equals(name(items, 1)));
        // The add-items action is shown in My Collection.
        assertNotNull(((Toolbar) collection.findViewById(R.id.appBar)).getMenu().findItem(R.id.action_add_items));
    }

    @Test
    public void aSharedAlbumIsReadOnlyForNonAdmins() throws Exception {
        // JsonObject.add replaces adminIds, so g7's only admin is now u5 and Ada loses her admin
        // role there.
        store.group("g7").add("adminIds", Store.array(Arrays.asList("u5")));
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        String minutes = post("u5", "g7", "/minutes", "document", "pdf", new byte[]{1});
        String lost = post("u5", "g7", null, "document", "pdf", new byte[]{2});
        // Removing the bytes makes the server unable to serve this file, which the snackbar check
        // at the end relies on.
        store.files.remove(lost);

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ListView albums = (ListView) gallery.findViewById(android.R.id.list);
        Intent[] next = new Intent[1];
        assertTrue(TestHost.idleUntil(() -> {
            // Position 2 is the g7 album, as the videoGroupId check below confirms.
            albums.performItemClick(null, 2, 2);
            next[0] = shadowOf(gallery).getNextStartedActivity();
            return next[0].hasExtra(SharedAlbumActivity.INTENT_KEY_READ_ONLY);
        }));
        assertEquals("g7", next[0].getStringExtra("IntentKey.videoGroupId"));
        assertTrue(next[0].getBooleanExtra(SharedAlbumActivity.INTENT_KEY_READ_ONLY, false));

        SharedAlbumActivity album = Robolectric.buildActivity(SharedAlbumActivity.class, next[0]).setup().get();
        ListView items = (ListView) album.findViewById(android.R.id.list);
        assertTrue(TestHost.idleUntil(() -> items.getAdapter().getCount() == 2));
        // The album shows a minutes folder and the loose document, in no fixed order.
        int folder = "minutes".equals(name(items, 0)) ? 0 : 1;
        // Opening the folder replaces the rows with its content, so row 0 is now the minutes
        // document.
        items.performItemClick(null, folder, folder);
        assertEquals(minutes, name(items, 0));
        // Back returns to the album's top level, where the folder row is at its old position
        // again.
        album.onBackPressed();
        assertEquals("minutes", name(items, folder));
        // No add-items action for a user who is not an admin.
        assertNull(((Toolbar) album.findViewById(R.id.appBar)).getMenu().findItem(R.id.action_add_items));

        // A file that the server no longer has is reported
        items.performItemClick(null, 1 - folder, 1 - folder);
        assertTrue(TestHost.showsSnackbar(app.getString(R.string.error_msg_download_attachment)));
    }

    @Test
    public void aSharedImageOpensInTheViewer() throws Exception {
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        byte[] image = png(6, 6);
        // Posted with no text, so the viewer's description is expected to stay hidden.
        String name = post("u2", "g6", null, "image", "png", image);

        ImageViewerActivity viewer = openFromAlbum(name);
        View description = viewer.findViewById(R.id.description);
        // Child 1 of the switcher is shown once the image has loaded.
        assertTrue(TestHost.idleUntil(() -> ((ViewSwitcher) viewer.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1));
        assertTrue(((TextView) viewer.findViewById(R.id.title)).getText().length() > 0);
        assertEquals(View.GONE, description.getVisibility());
        // The viewer saves the downloaded image to external storage byte for byte.
        assertArrayEquals(image, FileUtils.readFileToByteArray(ExternalStorageHelper.getImageFile(app, name)));
    }

    @Test
    public void anAttachmentIsDownloadedOnceThenReadFromLocalStorage() throws Exception {
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        String name = post("u2", "g6", null, "image", "png", png(6, 6));
        String lost = post("u2", "g6", null, "image", "png", png(6, 6));
        store.files.remove(lost);

        File local = ExternalStorageHelper.getImageFile(app, name);
        ImageViewerActivity first = openFromAlbum(name);
        // The first open downloads the file; waiting for it to exist makes sure the second open
        // can use it.
        assertTrue(TestHost.idleUntil(local::exists));
        first.finish();
        // Shown from local storage at once: the server no longer has it
        store.files.remove(name);
        // No idling before this check, so child 1 must already be showing when the activity is set
        // up.
        assertEquals(1, ((ViewSwitcher) openFromAlbum(name).findViewById(R.id.viewSwitcher)).getDisplayedChild());

        ImageViewerActivity missing = openFromAlbum(lost);
        ImageView image = (ImageView) missing.findViewById(R.id.image);
        assertTrue(TestHost.idleUntil(() -> ((ViewSwitcher) missing.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1));
        // A file the server lacks still ends the loading state, showing the missing-item thumbnail
        // resource.
        assertEquals(R.drawable.album_item_thumbnail_missing, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aListenerMayUnregisterItselfWhenItsAttachmentArrives() throws Exception {
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        String name = post("u2", "g6", null, "image", "png", png(6, 6));
        SpiceAttachmentsSource source = new SpiceAttachmentsSource(app);
        List<String> heard = new ArrayList<>();
        // The first listener removes itself while the download is being delivered; the second must
        // still be told, so removal during delivery must not disturb it.
        source.addListener(new AttachmentsSource.SimpleAttachmentsSourceListener() {
            @Override
            public void onAttachmentDownloaded(AttachmentsSource s, String attName, String path) {
                s.removeListener(this);
            }
        });
        source.addListener(new AttachmentsSource.SimpleAttachmentsSourceListener() {
            @Override
            public void onAttachmentDownloaded(AttachmentsSource s, String attName, String path) {
                heard.add(attName);
            }
        });
        // The source is started before download and stopped after the check.
        source.start();
        source.download(name, "image");
        assertTrue(TestHost.idleUntil(() -> heard.contains(name)));
        source.stop();
    }

    @Test
    public void avatarsAndIconsComeFromTheServerOrTheDefaults() throws Exception {
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        // Only u2 gets a profile picture, as base64 of an 8x5 PNG.
        store.user("u2").addProperty("profilePicture", android.util.Base64.encodeToString(png(8, 5), android.util.Base64.DEFAULT));
        String preview = post("u2", "g6", null, "image", "png", png(3, 7));

        assertSize(8, 5, ThumbnailUtils.getImageLoader(app).loadImageSync("tokknox://user/u2"));
        // g1 and org1 have no pictures in the store, and the test expects 96x96 default bitmaps
        // for them.
        assertSize(96, 96, ThumbnailUtils.getImageLoader(app).loadImageSync("tokknox://group/g1"));
        assertSize(96, 96, ThumbnailUtils.getImageLoader(app).loadImageSync("tokknox://org/org1"));
        // A thumbnail URI for the posted 3x7 image must yield that size.
        assertSize(3, 7, ThumbnailUtils.getImageLoader(app).loadImageSync("tokknox://thumbnail/" + preview));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // One string per side, so a failure shows both dimensions at once.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Opens the album (g6 photos) as the gallery does and taps the named image. */
    private ImageViewerActivity openFromAlbum(String name) {
        // The extras open the g6 album filtered to images, as the gallery's intent would.
        Intent open = new Intent(app, SharedAlbumActivity.class).putExtra("IntentKey.videoGroupId", "g6")
                .putExtra("arg_media_type", "image");
        SharedAlbumActivity album = Robolectric.buildActivity(SharedAlbumActivity.class, open).setup().get();
        ListView items = (ListView) album.findViewById(android.R.id.list);
        // Stays -1 until the named row appears; if the name shows up more than once, the last
        // index found wins.
        int[] pos = {-1};
        assertTrue(TestHost.idleUntil(() -> {
            for (int i = 0; i < items.getAdapter().getCount(); ++i) {
                if (name.equals(name(items, i))) {
                    pos[0] = i;
                }
            }
            return pos[0] >= 0;
        }));
        // Tapping the row starts the viewer; its intent is then used to build ImageViewerActivity.
        items.performItemClick(null, pos[0], pos[0]);
        Intent next = shadowOf(album).getNextStartedActivity();
        return Robolectric.buildActivity(ImageViewerActivity.class, next).setup().get();
    }

    private static String name(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so the name can be read without
        // any layout pass.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    /**
     * Lists the part types in order; a document message with text gives "[text, document]".
     */
    private static String types(JsonObject message) {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < message.getAsJsonArray("messageParts").size(); ++i) {
            types.add(message.getAsJsonArray("messageParts").get(i).getAsJsonObject().get("type").getAsString());
        }
        return types.toString();
    }

    private static JsonObject part(JsonObject message, int index) {
        JsonObject part = message.getAsJsonArray("messageParts").get(index).getAsJsonObject();
        // File parts keep their details under info; other parts are returned as they are.
        return part.has("info") ? part.getAsJsonObject("info") : part;
    }

    /** A message with one file part posted to the group on the server; returns the file's name. */
    private String post(String senderId, String groupId, String text, String type, String format, byte[] data) {
        // The message is written to org1 in the store directly, not through the app.
        JsonObject msg = MessagingApi.newMessage(store, "org1", senderId, null, groupId, text, null, true);
        // The returned fileName is the key into store.files and the name the app's lists show for
        // the item.
        return MessagingApi.addPart(store, msg, type, format, data, 0, 0, 0).getAsJsonObject("info").get("fileName").getAsString();
    }

    static File file(String name, byte[] data) throws Exception {
        // Writes into the app's files dir, the same dir SharingProvider reads from.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileUtils.writeByteArrayToFile(f, data);
        return f;
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image of the given size; only its dimensions matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static HttpURLConnection call(String api, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ApiServer.configuredPort() + "/" + api).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c;
    }
}
