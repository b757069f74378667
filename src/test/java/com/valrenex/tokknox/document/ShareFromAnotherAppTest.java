/*
 * Runs the share-target screen under Robolectric against a local stub server. The user signs in
 * first, then an ACTION_SEND or ACTION_SEND_MULTIPLE intent opens ChooseShareMethodActivity. Its
 * list is checked once the view switcher shows child 1. One test gives a user admin rights on a
 * group in the store and follows the tap on the one offered entry to the ShareItemsActivity
 * intent. The other signs in a user without such rights and checks the text shown for an empty
 * list.
 */
package com.valrenex.tokknox.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.document.ChooseShareMethodActivity;
import com.valrenex.testhost.TestHost;
import com.valrenex.tokknox.users.robospice.UserApiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.Store;

/**
 * Sharing from another app (job 1): the share screen offers the album and documents groups the
 * user administers.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFromAnotherAppTest {
    /**
     * Set in setUp from TestHost.startServer; tests edit it before signing in, so the server's
     * answers include the edit.
     */
    private Store store;
    private Application app;

    @Before
    public void setUp() throws Exception {
        store = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        TestHost.bindServices(UserApiService.class);
    }

    @Test
    public void sharingFromAnotherAppOffersOnlyTheGroupsTheUserAdministers() throws Exception {
        // Edited before the share screen is built, so when the screen loads its groups, u5 is
        // already in g7's adminIds.
        store.group("g7").add("adminIds", Store.array(Arrays.asList("u5")));
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        Uri photo = Uri.fromFile(DocumentsTest.file("photo.png", DocumentsTest.png(10, 10)));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);
        // Resolving the intent through the package manager checks that the app routes image shares
        // to ChooseShareMethodActivity, not only that the activity works when built directly.
        assertEquals(ChooseShareMethodActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);

        ChooseShareMethodActivity a = Robolectric.buildActivity(ChooseShareMethodActivity.class, send).setup().get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Waits for the switcher to reach child 1, so the counts below are read after the groups
        // have loaded and not from an unfilled adapter.
        assertTrue(TestHost.idleUntil(() -> ((ViewSwitcher) a.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Album", list.getAdapter().getItem(0));

        // Clicks row 0 with a null view; only the intent the activity starts is checked: method 1,
        // recipient g6, and the shared Uri passed on as a one-item list.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareItemsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("Extras.method", 0));
        assertEquals("g6", next.getStringExtra("Extras.recipientId"));
        assertEquals(Arrays.asList(photo), next.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aUserWithNoAdminRightsIsToldSo() throws Exception {
        TestHost.signIn("ben.member@example.org", "benpass1");
        // Two files with a wildcard type cover the multi-item share path as well as the single one
        // above.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.fromFile(DocumentsTest.file("a.pdf", new byte[]{1})), Uri.fromFile(DocumentsTest.file("b.pdf", new byte[]{2})))));

        ChooseShareMethodActivity a = Robolectric.buildActivity(ChooseShareMethodActivity.class, send).setup().get();
        assertTrue(TestHost.idleUntil(() -> ((ViewSwitcher) a.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1));
        // No rows at all, and the empty view shows the no-permission text from resources instead.
        assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(app.getString(R.string.activity_choose_share_method_no_permission),
                ((TextView) a.findViewById(android.R.id.empty)).getText().toString());
    }
}
