/*
 * Robolectric tests cover the contacts list, the contact picker, groups and profiles against the
 * test server, with a Store that each test edits or reads. Each test builds a screen and uses
 * TestHost.idleUntil to wait for server replies. Screen-to-screen results are passed by hand: the
 * next started intent is captured with nextStartedActivity and the answer is fed back with
 * receiveResult, as the system would. Helpers show a pager page and return its fragment, read
 * first names from list adapters, render single rows, and click buttons in dialogs held by child
 * fragment managers. field reads private state such as newAvatarUri to tell when an image pick has
 * been handled.
 */
package com.valrenex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.JsonObject;
import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.contacts.ContactListActivity;
import com.valrenex.campustouch.pkp.contacts.settings.UsersSortingActivity;
import com.valrenex.campustouch.pkp.profiles.ProfilesActivity;
import com.valrenex.campustouch.pkp.profiles.UserProfileActivity;
import com.valrenex.gps.contacts.GroupInfoActivity;
import com.valrenex.gps.contacts.GroupsListActivity;
import com.valrenex.gps.contacts.NewGroupActivity;
import com.valrenex.gps.contacts.UpdateGroupActivity;
import com.valrenex.testhost.TestHost;
import com.valrenex.tokknox.contacts.ContactsModule;
import com.valrenex.tokknox.robospice.LocalTaskService;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.robospice.UserApiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.Store;

/**
 * The contacts, groups and profiles jobs, each from the screen the app reaches it by, against the
 * replacement server. Ada (u1, staff) is signed in to org1 unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    /**
     * Extra key for the picked contacts, a JSON array of objects holding userId and, optionally,
     * displayName; tests fill it by hand to skip the picker.
     */
    private static final String PICKED = "FragArgKeys.ContactListSelectedContacts";
    private Store store;
    private Application app;

    @Before
    public void setUp() throws Exception {
        store = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // Every test begins as u1 in org1; leaveAndDeleteGroup switches users and back.
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        TestHost.bindServices(UserApiService.class, LocalTaskService.class);
    }

    @Test
    public void browseContactsByRole() {
        Intent intent = ContactsModule.createHomeActivityIntent(app);
        assertEquals(ContactListActivity.class.getName(), intent.getComponent().getClassName());
        // The home intent is checked to point at the contact list, then used to build it.
        ContactListActivity a = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        ViewPager pager = loadedPager(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        // Tabs are All, the three roles, then Groups.
        assertEquals(Arrays.asList("All", "Staff", "Player", "Family", "Groups"), titles);
        // The All page holds all five users; the order is checked by first name.
        assertEquals(Arrays.asList("Ada", "Ben", "Cara", "Dan", "Eve"), firstNames(page(a, pager, 0)));
        ListFragment players = page(a, pager, 2);
        assertEquals(Arrays.asList("Ben", "Cara"), firstNames(players));
        // Row 1 of the player page is u3, who is expected to show the newcomer indicator.
        assertEquals(View.VISIBLE, row(players, 1).findViewById(R.id.newcomerStatus).getVisibility());
        assertEquals("Not registered yet", ((TextView) row(page(a, pager, 3), 0).findViewById(R.id.description)).getText().toString());

        // Clicking the first player, u2, starts their profile with u2 as the user id.
        players.getListView().performItemClick(null, 0, 0);
        Intent profile = TestHost.nextStartedActivity(a);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u2", profile.getStringExtra("FragArgKeys.UserId"));
    }

    @Test
    public void browseTournamentContactsKeepsNoGroupsTabOnRotation() {
        // Turning on the org's tournament flag removes the Groups tab.
        store.org("org1").getAsJsonObject("orgExtras").addProperty("tournament", true);
        ActivityController<ContactListActivity> c = Robolectric.buildActivity(ContactListActivity.class,
                ContactsModule.createHomeActivityIntent(app)).setup();
        List<String> before = titles(loadedPager(c.get()));
        assertFalse(before.contains("Groups"));
        // recreate destroys the activity and builds a new one, so c.get() after it returns the new
        // instance whose tabs are compared.
        c.recreate();
        assertEquals(before, titles(loadedPager(c.get())));
    }

    @Test
    public void pickContactsForTheScreenThatAsked() {
        NewGroupActivity newGroup = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
        newGroup.findViewById(R.id.addMemberBtn).performClick();
        // The intent the group screen sends is used as-is to build the picker, so the picker runs
        // in the mode that screen requested.
        Intent pick = TestHost.nextStartedActivity(newGroup);
        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
        ViewPager pager = loadedPager(picker);
        // The picker is expected to have four tabs instead of the home screen's five.
        assertEquals(4, pager.getAdapter().getCount());
        // Myself and the unregistered Eve are left out
        ListFragment all = page(picker, pager, 0);
        assertEquals(Arrays.asList("Ben", "Cara", "Dan"), firstNames(all));
        // Positions 0 and 1 are u2 and u3; a tap toggles the selection.
        all.getListView().performItemClick(null, 0, 0);
        all.getListView().performItemClick(null, 1, 1);
        // Called only for its idling, with a condition that always holds and a result that is
        // ignored.
        TestHost.idleUntil(() -> true);
        assertEquals(View.VISIBLE, row(all, 1).findViewById(R.id.selectionIndicator).getVisibility());
        assertEquals(View.GONE, row(all, 2).findViewById(R.id.selectionIndicator).getVisibility());
        picker.findViewById(R.id.action_add).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Hands the picker's result to the group screen under the same request intent, as the
        // system would.
        shadowOf(newGroup).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The recipients show full names joined by ", ".
        assertEquals("Ben Baker, Cara Cole", ((TextView) newGroup.findViewById(R.id.toText)).getText().toString());
    }

    @Test
    public void chooseNameSortOrder() {
        // With u2's last name moved to the end of the alphabet, a last-name order puts u2 last,
        // which tells the two orders apart.
        store.user("u2").addProperty("lastName", "Zimmer");
        ContactListActivity a = Robolectric.buildActivity(ContactListActivity.class,
                ContactsModule.createHomeActivityIntent(app)).setup().get();
        assertEquals(Arrays.asList("Ada", "Cara", "Dan", "Eve", "Ben"), firstNames(page(a, loadedPager(a), 0)));

        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent settings = TestHost.nextStartedActivity(a);
        UsersSortingActivity sorting = Robolectric.buildActivity(UsersSortingActivity.class, settings).setup().get();
        assertTrue(((RadioButton) sorting.findViewById(R.id.sortByLastName)).isChecked());
        ((RadioButton) sorting.findViewById(R.id.sortByFirstName)).setChecked(true);
        shadowOf(sorting).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(sorting).getResultCode());
        // Receiving the sort result finishes the list, so a new instance is needed to see the new
        // order.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());

        ContactListActivity again = Robolectric.buildActivity(ContactListActivity.class,
                ContactsModule.createHomeActivityIntent(app)).setup().get();
        // Sorted by first name, u2 moves back to second place.
        assertEquals(Arrays.asList("Ada", "Ben", "Cara", "Dan", "Eve"), firstNames(page(again, loadedPager(again), 0)));
    }

    @Test
    public void browseAndPickGroup() {
        GroupsListActivity a = Robolectric.buildActivity(GroupsListActivity.class).setup().get();
        ListFragment groups = (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.groupsList);
        // The adapter is set only after the groups load.
        assertTrue(TestHost.idleUntil(() -> groups.getListAdapter() != null));
        ListAdapter adapter = groups.getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Group) adapter.getItem(i)).getDisplayName());
        }
        // Six groups are expected, in alphabetical order of display name.
        assertEquals(Arrays.asList("Album", "Alerts", "Documents", "Families", "Members", "Officers"), names);

        groups.getView().findViewById(R.id.fab).performClick();
        Intent newGroup = TestHost.nextStartedActivity(a);
        assertEquals(NewGroupActivity.class.getName(), newGroup.getComponent().getClassName());
        // A group made there shows up when the list comes back
        JsonObject made = store.group("g2").deepCopy();
        made.addProperty("groupId", "g9");
        made.addProperty("displayName", "Study group");
        store.table("groups").add(made);
        shadowOf(a).receiveResult(newGroup, Activity.RESULT_OK, null);
        assertTrue(TestHost.idleUntil(() -> groups.getListAdapter() != null && groups.getListAdapter().getCount() == 7));

        ListView list = groups.getListView();
        // Positions in the ListView count header views, so the header count is added. Adapter
        // index 4 after adding "Study group" is: Album, Alerts, Documents, Families, Members,
        // which is g1.
        list.performItemClick(null, list.getHeaderViewsCount() + 4, 4);
        assertTrue(a.isFinishing());
        // Picking a group finishes the screen and returns its id and name.
        assertEquals("g1", shadowOf(a).getResultIntent().getStringExtra("ExtrasKey.selectedGroupId"));
        assertEquals("Members", shadowOf(a).getResultIntent().getStringExtra("ExtrasKey.selectedGroupName"));
    }

    @Test
    public void createGroupWithMembers() {
        NewGroupActivity a = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
        // An empty subject sets an error on the field and the screen stays open.
        a.findViewById(R.id.doneBtn).performClick();
        EditText subject = (EditText) a.findViewById(R.id.subjectText);
        assertNotNull(subject.getError());
        assertFalse(a.isFinishing());

        subject.setText("Study group");
        a.findViewById(R.id.addMemberBtn).performClick();
        Intent pick = TestHost.nextStartedActivity(a);
        // Two contacts come back from the picker without the picker screen being run.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PICKED,
                "[{\"userId\":\"u2\",\"displayName\":\"Ben Baker\"},{\"userId\":\"u3\",\"displayName\":\"Cara Cole\"}]"));
        a.findViewById(R.id.doneBtn).performClick();

        assertTrue(TestHost.idleUntil(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonObject g = store.find("groups", "displayName", "Study group");
        // The creator u1 is stored first, ahead of the picked members.
        assertEquals("[\"u1\",\"u2\",\"u3\"]", g.get("userIds").toString());
        assertEquals("u1", g.get("creator").getAsString());
    }

    @Test
    public void viewGroup() {
        GroupInfoActivity a = groupInfo("g1");
        assertEquals("Members", ((TextView) a.findViewById(R.id.name)).getText().toString());
        ListView members = (ListView) a.findViewById(R.id.memberList);
        assertEquals(4, members.getAdapter().getCount());
        // Item 1 is expected to be u2, the user that a click on position 1 opens below.
        assertEquals("Ben", ((User) members.getAdapter().getItem(1)).getFirstName());
        Toolbar appBar = (Toolbar) a.findViewById(R.id.appBar);
        assertTrue(appBar.getMenu().findItem(R.id.action_edit).isVisible());
        // For u1 this group shows edit but not leave.
        assertFalse(appBar.getMenu().findItem(R.id.action_leave).isVisible());

        members.performItemClick(null, 1, 1);
        Intent profile = TestHost.nextStartedActivity(a);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u2", profile.getStringExtra("FragArgKeys.UserId"));
    }

    @Test
    public void leaveAndDeleteGroup() throws Exception {
        TestHost.signIn("ben.member@example.org", "benpass1");
        GroupInfoActivity a = groupInfo("g1");
        Toolbar appBar = (Toolbar) a.findViewById(R.id.appBar);
        assertTrue(appBar.getMenu().findItem(R.id.action_leave).isVisible());
        assertFalse(appBar.getMenu().findItem(R.id.action_delete).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_leave);
        // The leave confirmation lives in the child fragment manager of the content fragment, not
        // the activity's.
        clickPositive(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_CONTENT"), "LeaveGroupDialog");
        assertTrue(TestHost.idleUntil(a::isFinishing));
        // Leaving finishes with result code 3 and removes u2 from the stored members.
        assertEquals(3, shadowOf(a).getResultCode());
        assertFalse(store.group("g1").get("userIds").toString().contains("u2"));

        TestHost.signIn("ada.admin@example.org", "adminpass1");
        GroupInfoActivity b = groupInfo("g2");
        shadowOf(b).clickMenuItem(R.id.action_delete);
        clickPositive(b.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_CONTENT"), "DeleteGroupDialog");
        assertTrue(TestHost.idleUntil(b::isFinishing));
        // Deleting finishes with result code 4 and removes g2 from the store.
        assertEquals(4, shadowOf(b).getResultCode());
        assertNull(store.group("g2"));
    }

    @Test
    public void editGroup() throws Exception {
        UpdateGroupActivity a = Robolectric.buildActivity(UpdateGroupActivity.class,
                new Intent(app, UpdateGroupActivity.class).putExtra("FragArgKeys.GroupId", "g1")).setup().get();
        // Child 1 of the view switcher is shown once the group has loaded.
        assertTrue(TestHost.idleUntil(() -> ((ViewSwitcher) a.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1));
        assertEquals("Members", ((EditText) a.findViewById(R.id.newSubject)).getText().toString());

        a.findViewById(R.id.editMembersBtn).performClick();
        Intent pick = TestHost.nextStartedActivity(a);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PICKED,
                "[{\"userId\":\"u2\"},{\"userId\":\"u5\"}]"));
        // The member list holds u1 plus the two picked users.
        assertEquals(3, ((android.view.ViewGroup) a.findViewById(R.id.memberList)).getChildCount());

        ((Toolbar) a.findViewById(R.id.avatarToolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // The avatar source dialog opens from the toolbar's edit action; list item 1 is taken as
        // the gallery.
        chooseGallery(a.getSupportFragmentManager(), "avatarDlg");
        Intent gallery = TestHost.nextStartedActivity(a);
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        // The picked image is handled asynchronously, so the test waits for the private
        // newAvatarUri field to be set before saving.
        assertTrue(TestHost.idleUntil(() -> null != field(a, "newAvatarUri")));

        ((EditText) a.findViewById(R.id.newSubject)).setText("All members");
        ((EditText) a.findViewById(R.id.newDescription)).setText("Everyone");
        shadowOf(a).clickMenuItem(R.id.action_done);

        assertTrue(TestHost.idleUntil(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonObject g = store.group("g1");
        assertEquals("All members", g.get("displayName").getAsString());
        assertEquals("Everyone", g.get("description").getAsString());
        // A non-empty profilePicture shows the new avatar was uploaded with the save.
        assertFalse(g.get("profilePicture").getAsString().isEmpty());
        // The stored members are u1 followed by the picked ids.
        assertEquals("[\"u1\",\"u2\",\"u5\"]", g.get("userIds").toString());
    }

    @Test
    public void viewMemberProfileAndContactThem() {
        JsonObject ben = store.user("u2");
        ben.getAsJsonObject("extras").addProperty("memberType", "Undergraduate");
        // The address parts are stored joined by "=//=".
        ben.addProperty("address", "1 Main St=//=Apt 2=//=Springfield=//=12345");
        UserProfileActivity a = profile(new Intent(app, UserProfileActivity.class).putExtra("FragArgKeys.UserId", "u2"));
        View mobile = a.findViewById(R.id.mobilePhoneContainer);
        mobile.performClick();
        assertEquals("tel:555-0102", TestHost.nextStartedActivity(a).getData().toString());
        // icon2 inside the mobile row starts a text message instead of a call.
        mobile.findViewById(android.R.id.icon2).performClick();
        assertEquals("smsto:555-0102", TestHost.nextStartedActivity(a).getData().toString());
        a.findViewById(R.id.addressContainer).performClick();
        assertTrue(TestHost.nextStartedActivity(a).getData().toString().startsWith("geo:"));

        // Registers an activity that answers the mailto intent, so the package manager has a mail
        // app to resolve it to.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "ben.member@example.org", null));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        a.findViewById(R.id.emailContainer).performClick();
        assertEquals(mail.getData(), TestHost.nextStartedActivity(a).getData());
    }

    @Test
    public void clearNewcomerStatusAndRemoveUser() {
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class,
                ContactsModule.createHomeActivityIntent(app)).setup().get();
        ViewPager pager = loadedPager(list);
        ListFragment players = page(list, pager, 2);
        // Player row 1 is u3, whose profile is opened.
        players.getListView().performItemClick(null, 1, 1);
        Intent cara = TestHost.nextStartedActivity(list);
        UserProfileActivity a = profile(cara);
        Toolbar bar = (Toolbar) a.findViewById(R.id.appBar);
        assertTrue(bar.getMenu().findItem(R.id.action_clear_newcomer).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_clear_newcomer);
        // The item goes once the app has the server's answer
        assertTrue(TestHost.idleUntil(() -> !bar.getMenu().findItem(R.id.action_clear_newcomer).isVisible()));
        // The server now stores u3 as no longer a newcomer.
        assertFalse(store.user("u3").get("newcomer").getAsBoolean());
        a.onBackPressed();
        // Going back after the change returns result code 2.
        assertEquals(2, shadowOf(a).getResultCode());

        // A second profile is built from the same intent as the first.
        UserProfileActivity b = profile(cara);
        shadowOf(b).clickMenuItem(R.id.action_delete);
        // The remove confirmation lives in the child fragment manager of the content fragment.
        clickPositive(b.getSupportFragmentManager().findFragmentByTag("ContentFragment"), "RemoveUserDialog");
        assertTrue(TestHost.idleUntil(b::isFinishing));
        assertEquals(1, shadowOf(b).getResultCode());
        // Removing the user deletes their org1 role.
        assertNull(store.role(store.user("u3"), "org1"));
        // The list loads the users again without the removed one
        shadowOf(list).receiveResult(cara, 1, shadowOf(b).getResultIntent());
        // Result code 1 makes the list load again, leaving u2 as the only player.
        assertEquals(Arrays.asList("Ben"), firstNames(page(list, loadedPager(list), 2)));
    }

    @Test
    public void editMyOwnProfileKeepsOtherExtras() throws Exception {
        JsonObject extras = store.user("u1").getAsJsonObject("extras");
        // Extras the edit form does not show, which must survive the save.
        extras.addProperty("phoneNumberVisible", true);
        extras.addProperty("chapter", "Alpha");
        ProfilesActivity a = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        Fragment personal = page(a, (ViewPager) a.findViewById(R.id.pager), 0);
        EditText nickname = (EditText) personal.getView().findViewById(R.id.nickname);
        // The nickname field is filled from the loaded profile, which marks the end of loading.
        assertTrue(TestHost.idleUntil(() -> "Ada Admin".equals(nickname.getText().toString())));
        nickname.setText("Ada A.");
        ((EditText) personal.getView().findViewById(R.id.facebook)).setText("ada.fb");

        ((Toolbar) personal.getView().findViewById(R.id.avatarToolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // Here the source dialog is held by the page fragment's child manager, but the gallery
        // result comes back through the activity.
        chooseGallery(personal.getChildFragmentManager(), "AvatarSourceDialog");
        Intent gallery = TestHost.nextStartedActivity(a);
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        assertTrue(TestHost.idleUntil(() -> null != field(personal, "newAvatarUri")));
        shadowOf(a).clickMenuItem(R.id.action_done);

        // facebook appears in the stored extras only once the save has reached the server.
        assertTrue(TestHost.idleUntil(() -> extras(store.user("u1")).has("facebook")));
        JsonObject me = store.user("u1");
        // The nickname field is saved as displayName.
        assertEquals("Ada A.", me.get("displayName").getAsString());
        assertEquals("ada.fb", extras(me).get("facebook").getAsString());
        assertTrue(extras(me).get("phoneNumberVisible").getAsBoolean());
        assertEquals("Alpha", extras(me).get("chapter").getAsString());
        assertFalse(me.get("profilePicture").getAsString().isEmpty());
    }

    @Test
    public void viewChapterAndNationalProfiles() {
        ProfilesActivity a = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        View chapter = page(a, pager, 1).getView();
        // The chapter page fills in after its load; the name marks when it is done.
        assertTrue(TestHost.idleUntil(() -> "Alpha Chapter".equals(text(chapter, R.id.chapterName))));
        View president = chapter.findViewById(R.id.presidentContainer);
        // The president row gets its click listener later than its text; the click below needs it.
        assertTrue(TestHost.idleUntil(president::hasOnClickListeners));
        assertEquals("Ada Admin", text(president, R.id.name));
        // Each officer row shows the name in text1; the first officer is checked.
        TextView officer = (TextView) ((android.view.ViewGroup) chapter.findViewById(R.id.officersContainer))
                .getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("Cara Cole", officer.getText().toString());
        president.performClick();
        Intent profile = TestHost.nextStartedActivity(a);
        assertEquals("u1", profile.getStringExtra("FragArgKeys.UserId"));

        View national = page(a, pager, 2).getView();
        assertTrue(TestHost.idleUntil(() -> "National Office".equals(text(national, R.id.chapterName))));
        // The national page hides the president row.
        assertEquals(View.GONE, national.findViewById(R.id.presidentContainer).getVisibility());
    }

    /**
     * Waits until the pager has an adapter, which it gets once the data is loaded, and fails the
     * test otherwise.
     */
    private static ViewPager loadedPager(Activity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertTrue(TestHost.idleUntil(() -> pager.getAdapter() != null));
        return pager;
    }

    /** Shows the page and returns its fragment. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(FragmentActivity a, ViewPager pager, int index) {
        // Switches without animation so the page is set at once.
        pager.setCurrentItem(index, false);
        Fragment[] found = new Fragment[1];
        // Among all the support fragments, takes the last one that is user-visible, resumed and
        // has a view. A ListFragment must also have its adapter. The array holds the result
        // because the lambda can only capture effectively final variables.
        assertTrue(TestHost.idleUntil(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f != null && f.getUserVisibleHint() && f.isResumed() && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null && (!(found[0] instanceof ListFragment) || ((ListFragment) found[0]).getListAdapter() != null);
        }));
        // The cast is unchecked; a caller that expects the wrong fragment type gets a
        // ClassCastException at the call site.
        return (T) found[0];
    }

    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /**
     * Assumes every adapter item is a User; any other row would throw ClassCastException.
     */
    private static List<String> firstNames(ListFragment list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            names.add(((User) list.getListAdapter().getItem(i)).getFirstName());
        }
        return names;
    }

    /**
     * Builds a new view for the position with no view to reuse, so it reflects the adapter's state
     * now and not a row on screen.
     */
    private static View row(ListFragment list, int position) {
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private GroupInfoActivity groupInfo(String groupId) {
        GroupInfoActivity a = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent(app, GroupInfoActivity.class).putExtra("FragArgKeys.GroupId", groupId)).setup().get();
        // Child 1 of the view switcher is shown once the group has loaded, and the group screen
        // tests start from that point.
        assertTrue(TestHost.idleUntil(() -> ((ViewSwitcher) a.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1));
        return a;
    }

    private UserProfileActivity profile(Intent intent) {
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        assertTrue(TestHost.idleUntil(() -> ((ViewSwitcher) a.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1));
        return a;
    }

    /**
     * Waits for the dialog to be added, then clicks its positive button. A wrong tag leaves dialog
     * null and throws.
     */
    private static void clickPositive(Fragment host, String dialogTag) {
        TestHost.idleUntil(() -> true);
        DialogFragment dialog = (DialogFragment) host.getChildFragmentManager().findFragmentByTag(dialogTag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Clicks list item 1 of the image source dialog, which these tests take as the gallery.
     */
    private static void chooseGallery(FragmentManager fm, String dialogTag) {
        TestHost.idleUntil(() -> true);
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag(dialogTag)).getDialog()).getListView().performItemClick(null, 1, 1);
    }

    /** A picture as the gallery app would hand it over. */
    private File photo() throws Exception {
        // A 400 by 300 RGB PNG written with ImageIO into the app's cache directory, overwriting
        // the same file on every call.
        File f = new File(app.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses; any
            // reflection failure is turned into an AssertionError.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject extras(JsonObject user) {
        return user.getAsJsonObject("extras");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
