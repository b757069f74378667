/*
 * Drives the app's home-screen flows end to end under Robolectric, against a local stub server
 * whose state is held in a Store. Each test gets a fresh server and bound user and calendar
 * services from setUp, then signs in through the real sign-in screen. It then inspects started
 * intents, dialogs, toasts and the server's tables. The helpers signIn and backHome must run in
 * that order: the first returns the intent that the second hands back to the home controller, and
 * signedInHome wraps both. Server answers arrive asynchronously, so most checks poll with
 * TestHost.idleUntil rather than asserting straight away.
 */
package com.valrenex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrenex.campustouch.pkp.HomeActivity;
import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.alerts.AlertsListActivity;
import com.valrenex.campustouch.pkp.contacts.ContactListActivity;
import com.valrenex.campustouch.pkp.profiles.ProfilesActivity;
import com.valrenex.campustouch.pkp.settings.PkpSettingsActivity;
import com.valrenex.campustouch.pkp.settings.privacy.ManageProfilePrivacyActivity;
import com.valrenex.gps.calendar.FlightCalendarActivity;
import com.valrenex.testhost.TestHost;
import com.valrenex.tokknox.analytics.AnalyticsPreference;
import com.valrenex.tokknox.calendar.CalendarColorPreference;
import com.valrenex.tokknox.calendar.CalendarModule;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.messaging.MessagingModule;
import com.valrenex.tokknox.settings.DisplayWebpageActivity;
import com.valrenex.tokknox.support.SendFeedbackActivity;
import com.valrenex.tokknox.update.AppUpdateDialogFragment;
import com.valrenex.tokknox.wallpaper.ChooseWallpapersActivity;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;

import com.google.gson.JsonObject;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;

/**
 * The home jobs, each from the app's start (GooglePlayApplication and HomeActivity) against the
 * replacement server. Ben (u2) belongs to org1 alone, so signing in takes him straight home.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Server-side state from startServer; tests change it (clearing sessions, editing the app
     * notice) to steer responses, and read it to check what the app wrote.
     */
    private Store store;
    private Application app;

    /**
     * Runs before each test, so every test starts on an empty server; the services are bound
     * before any activity can send user or calendar requests.
     */
    @Before
    public void setUp() throws Exception {
        store = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        TestHost.bindServices(UserApiService.class, CalendarApiService.class);
    }

    @Test
    public void startSignInAndRestart() {
        // With no session, setting up the home screen launches sign-in at once; Robolectric
        // records that launch instead of running it, and no dashboard has been inflated yet.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Intent signInIntent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        assertNull(dashboard(home.get()));

        // signIn returns the intent the sign-in screen started, and backHome delivers it to the
        // same home controller, which then builds the five module buttons.
        backHome(home, signIn(signInIntent, "ben.member@example.org", "benpass1"));
        assertEquals(Arrays.asList("Chats", "Contacts", "Alerts", "Calendar", "Profiles"), moduleNames(home.get()));

        // A restart reads the saved session and goes straight to the dashboard
        forgetCurrentSession();
        // Rerunning onCreate after the in-memory session is cleared forces the application to
        // restore it from storage, so getting u2 back proves the session was persisted.
        app.onCreate();
        assertEquals("u2", Session.getCurrent().getUserId());
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No recorded launch means the restored session skipped sign-in entirely.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(5, moduleNames(again).size());
    }

    @Test
    public void openEachModule() {
        // Clicks each dashboard button in layout order and records the class it starts.
        HomeActivity home = signedInHome().get();
        LinearLayout buttons = dashboard(home);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).performClick();
            opened.add(shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Two expected entries come from the modules' own intent factories, so the check follows
        // whichever screen those modules pick.
        assertEquals(Arrays.asList(MessagingModule.createHomeActivityIntent(app).getComponent().getClassName(),
                ContactListActivity.class.getName(), AlertsListActivity.class.getName(),
                CalendarModule.createHomeActivityIntent(app).getComponent().getClassName(),
                ProfilesActivity.class.getName()), opened);

        // A destination string can route to a screen that has no dashboard button; this call
        // passes null as its first argument.
        home.onDestinationRequested(null, "com.valrenex.gps.tournament_calendar");
        assertEquals(FlightCalendarActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void browseOrganizationPageAndBookmarks() {
        HomeActivity home = signedInHome().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Page 1 of the pager holds the organization web page; the load finishes later, so the URL
        // is polled for.
        pager.setCurrentItem(1);
        WebView web = (WebView) home.findViewById(R.id.webView);
        assertTrue(TestHost.idleUntil(() -> "https://alpha.example.org/".equals(shadowOf(web).getLastLoadedUrl())));
        // The payment-app item shows only when that app is installed
        Toolbar bar = (Toolbar) home.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertFalse(bar.getMenu().findItem(R.id.action_venmo).isVisible());
        // Registering a launcher activity for the payment app's package makes the package manager
        // report it as installed; the options menu must be invalidated before the item's
        // visibility is computed again.
        ResolveInfo venmo = new ResolveInfo();
        venmo.activityInfo = new ActivityInfo();
        venmo.activityInfo.packageName = "com.venmo";
        venmo.activityInfo.name = "com.venmo.MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.venmo"), venmo);
        home.supportInvalidateOptionsMenu();
        TestHost.idleUntil(() -> bar.getMenu().findItem(R.id.action_venmo).isVisible());
        assertTrue(bar.getMenu().findItem(R.id.action_venmo).isVisible());

        // The bookmarks dialog is looked up by its tag; clicking row 1 loads the events page in
        // the same web view.
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        TestHost.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("BookmarksDialog") != null);
        AlertDialog dlg = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("BookmarksDialog")).getDialog();
        ListView items = dlg.getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertEquals("https://alpha.example.org/events", shadowOf(web).getLastLoadedUrl());

        // Back while on the web page returns the pager to page 0 and leaves the activity running.
        home.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(home.isFinishing());
    }

    @Test
    public void accountMenuSignsOut() {
        HomeActivity home = signedInHome().get();
        // Sign-in created exactly one session and one device record; sign-out must delete both on
        // the server as well as clearing the local session.
        assertEquals(1, store.sessions.size());
        assertEquals(1, store.table("devices").size());
        chooseInAccountMenu(home, R.string.action_sign_out);
        Intent next = TestHost.nextStartedActivity(home);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertNull(Session.getCurrent());
        assertTrue(store.sessions.isEmpty());
        assertTrue(store.table("devices").isEmpty());
    }

    @Test
    public void signOutFailureKeepsSession() {
        HomeActivity home = signedInHome().get();
        // With the server's sessions cleared, the sign-out request fails; the app then shows the
        // failure toast and keeps its local session.
        store.sessions.clear();
        chooseInAccountMenu(home, R.string.action_sign_out);
        assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.error_msg_sign_out_failure), ShadowToast.getTextOfLatestToast());
        assertNotNull(Session.getCurrent());
    }

    @Test
    public void accountMenuSwitchesOrganizationAndOpensSettings() {
        HomeActivity home = signedInHome().get();
        // chooseInAccountMenu dismisses the menu after each choice, so the menu can be opened a
        // second time on the same screen.
        chooseInAccountMenu(home, R.string.action_switch_organization);
        assertEquals(SignInOrgActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        chooseInAccountMenu(home, R.string.action_settings);
        assertEquals(PkpSettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsScreen() throws Exception {
        // This home screen exists before any wallpaper is chosen, so it keeps the default button
        // drawable for the comparison later on.
        HomeActivity home = signedInHome().get();
        ActivityController<PkpSettingsActivity> settingsScreen = Robolectric.buildActivity(PkpSettingsActivity.class).setup();
        PkpSettingsActivity settings = settingsScreen.get();
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals("ben.member@example.org", prefs.findPreference("pref_key_account").getSummary());
        assertEquals("1.3.3", prefs.findPreference("pref_key_version").getSummary());
        Intent terms = prefs.findPreference("pref_key_terms_of_service").getIntent();
        assertEquals(DisplayWebpageActivity.class.getName(), terms.getComponent().getClassName());
        // The terms link opens DisplayWebpageActivity with the configured URL as its data.
        assertEquals(app.getString(R.string.appconfig_terms_of_service_url), terms.getDataString());
        // The page that the screen loads is served
        DisplayWebpageActivity page = Robolectric.buildActivity(DisplayWebpageActivity.class, terms).setup().get();
        // A real HTTP request to the URL the web view loaded checks that the stub server serves
        // that page.
        HttpURLConnection loaded = (HttpURLConnection) new URL(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl()).openConnection();
        assertEquals(200, loaded.getResponseCode());
        assertTrue(IOUtils.toString(loaded.getInputStream(), StandardCharsets.UTF_8).contains("<title>Terms of service</title>"));
        // Clicking the analytics preference records the opt-out against the user id u2.
        prefs.findPreference("pref_key_analytics_opt_out").performClick(prefs.getPreferenceScreen());
        assertTrue(AnalyticsPreference.hasOptedOut(app, "u2"));
        ((ListPreference) prefs.findPreference("pref_key_contact_name_sorting")).setValue("firstname");
        assertEquals("By first name", prefs.findPreference("pref_key_contact_name_sorting").getSummary());

        // A chosen wallpaper is saved, and the dashboard's buttons turn semi-transparent over it
        click(prefs, "pref_key_wallpaper");
        Intent choose = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChooseWallpapersActivity.class.getName(), choose.getComponent().getClassName());
        ActivityController<ChooseWallpapersActivity> chooser = Robolectric.buildActivity(ChooseWallpapersActivity.class, choose).setup();
        chooser.get().onChooseImageButtonClicked(null);
        Intent pick = shadowOf(chooser.get()).getNextStartedActivity();
        // Simulates the image picker returning a file URI; the chooser saves it and finishes.
        shadowOf(chooser.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/beach.png")));
        assertTrue(chooser.get().isFinishing());
        // Pausing and resuming makes the settings screen re-read the wallpaper state, so the item
        // now offers to reset it.
        settingsScreen.pause().resume();
        assertEquals(app.getString(R.string.pref_title_reset_wallpaper), prefs.findPreference("pref_key_wallpaper").getTitle());
        assertEquals(R.drawable.button_default, background(home));
        // Only a home screen built after the choice uses the semi-transparent button drawable; the
        // earlier one keeps the default.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        moduleNames(again);
        assertEquals(R.drawable.button_semi_transparent, background(again));

        // A colour update of Ben's calendar that ends while the screen is stopped is read back
        CalendarColorPreference color = (CalendarColorPreference) prefs.findPreference("pref_key_calendar_color");
        // The colour preference stays disabled until the user's calendar has loaded.
        assertTrue(TestHost.idleUntil(color::isEnabled));
        int picked = pickColor(prefs, 0);
        // The screen is stopped while the update is still running; the result must be cached under
        // UpdateCalendar and shown after restart. The stored colour is compared with the picked
        // value's low 24 bits, so 0xFF3366CC must be saved as 0x3366CC.
        settingsScreen.pause().stop();
        assertTrue(TestHost.idleUntil(() -> (picked & 0xffffff) == store.find("calendars", "_id", "cal3")
                .getAsJsonObject("info").get("color").getAsInt() && TestHost.cached("UpdateCalendar")));
        settingsScreen.restart().resume();
        assertTrue(TestHost.idleUntil(() -> app.getString(R.string.info_msg_update_calendar).equals(ShadowToast.getTextOfLatestToast())));
        // Offline, the update says so
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        pickColor(prefs, 1);
        assertTrue(TestHost.idleUntil(() -> app.getString(R.string.error_msg_no_network).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void manageProfilePrivacy() {
        // Only the signed-in session is needed here; the home screen itself goes unused.
        signedInHome();
        PkpSettingsActivity settings = Robolectric.buildActivity(PkpSettingsActivity.class).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        click(prefs, "pref_key_manage_profile_privacy");
        Intent manage = shadowOf(settings).getNextStartedActivity();
        ManageProfilePrivacyActivity privacy = Robolectric.buildActivity(ManageProfilePrivacyActivity.class, manage).setup().get();
        ListView list = (ListView) privacy.findViewById(android.R.id.list);
        // The list fills asynchronously; more than two rows means the header and the settings rows
        // are present.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2));
        // Row 1 (after the header) is the mobile number; it starts hidden
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(privacy).clickMenuItem(R.id.action_done);
        assertTrue(TestHost.idleUntil(privacy::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        assertTrue(store.user("u2").getAsJsonObject("extras").get("phoneNumberVisible").getAsBoolean());
    }

    @Test
    public void sendFeedback() {
        signedInHome();
        PkpSettingsActivity settings = Robolectric.buildActivity(PkpSettingsActivity.class).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        Intent feedback = prefs.findPreference("pref_key_send_feedback").getIntent();
        SendFeedbackActivity send = Robolectric.buildActivity(SendFeedbackActivity.class, feedback).setup().get();
        // With no app able to take the mail intent, the draft button shows only a toast.
        send.onDraftButtonClicked(null);
        assertEquals(app.getString(R.string.activity_send_feedback_email_app_absent), ShadowToast.getTextOfLatestToast());

        // Registering an activity for a SENDTO intent to the support address lets the second click
        // start it, with a body that begins with the app name and version and contains the account
        // email.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", app.getString(R.string.appconfig_support_email), null));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        send.onDraftButtonClicked(null);
        String text = shadowOf(send).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("CampusTouch 1.3.3\n"));
        assertTrue(text, text.contains("ben.member@example.org"));
    }

    @Test
    public void updatePrompt() {
        // Raising latestVersion in the server's notice for this app brings up an update prompt
        // that is optional and can be cancelled.
        JsonObject notice = store.find("apps", "appId", "com.valrenex.campustouch.pkp");
        notice.addProperty("latestVersion", 32);
        HomeActivity home = signedInHome().get();
        assertTrue(TestHost.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("appUpdateDlg") != null));
        AppUpdateDialogFragment optional = (AppUpdateDialogFragment) home.getSupportFragmentManager().findFragmentByTag("appUpdateDlg");
        assertFalse(optional.isMandatory());
        assertTrue(optional.isCancelable());

        // Checked at most once a day for the same version: a new start asks no more
        notice.addProperty("minimumVersion", 32);
        // The time of the last check is kept in the activity's preferences, so this start asks
        // nothing even though minimumVersion changed; settle gives any request time to answer
        // before the absence is asserted.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("appUpdateDlg"));

        // Once the check is due, a mandatory update cannot be put off
        again.getPreferences(Activity.MODE_PRIVATE).edit().clear().commit();
        // With those preferences cleared the check is due again, and since minimumVersion now
        // equals latestVersion the prompt is mandatory and cannot be cancelled.
        HomeActivity third = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(TestHost.idleUntil(() -> third.getSupportFragmentManager().findFragmentByTag("appUpdateDlg") != null));
        AppUpdateDialogFragment mandatory = (AppUpdateDialogFragment) third.getSupportFragmentManager().findFragmentByTag("appUpdateDlg");
        assertTrue(mandatory.isMandatory());
        assertFalse(mandatory.isCancelable());
    }

    /** The home screen of a new start after Ben signed in. */
    private ActivityController<HomeActivity> signedInHome() {
        // Builds a fresh home screen, completes sign-in, and waits through moduleNames for the
        // dashboard, so callers get a fully loaded screen.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        backHome(home, signIn(shadowOf(home.get()).getNextStartedActivity(), "ben.member@example.org", "benpass1"));
        moduleNames(home.get());
        return home;
    }

    private static int background(HomeActivity home) {
        // Compares drawables by the resource id the first button's background was created from,
        // which is why the tests assert ids rather than images.
        return shadowOf(dashboard(home).getChildAt(0).getBackground()).getCreatedFromResId();
    }

    private static void click(PreferenceFragment prefs, String key) {
        Preference pref = prefs.findPreference(key);
        // Calls the listener directly; a preference without a click listener would throw a
        // NullPointerException here.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    /** Picks the colour at this position in the calendar colour dialog; returns it. */
    private static int pickColor(PreferenceFragment prefs, int position) {
        // Opens the colour dialog, clicks the given position in its sample grid, and returns the
        // adapter's colour at that position; the item click needs no view, so null is passed.
        prefs.findPreference("pref_key_calendar_color").performClick(prefs.getPreferenceScreen());
        GridView samples = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.samples);
        samples.performItemClick(null, position, position);
        return (Integer) samples.getAdapter().getItem(position);
    }

    /** Lets running requests finish. */
    private static void settle() {
        // Polls until 1500 ms of wall-clock time have passed; the condition cannot become true
        // sooner, and the result of idleUntil is ignored.
        long end = System.currentTimeMillis() + 1500;
        TestHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The sign-in screen covered the home screen; its intent brings it back to the front. */
    private static void backHome(ActivityController<HomeActivity> home, Intent intent) {
        // The home activity is stopped before newIntent, as it would be behind the sign-in screen;
        // restart and resume then run the path that handles its return to the front.
        home.pause().stop();
        home.newIntent(intent);
        home.restart().resume();
    }

    private static void chooseInAccountMenu(HomeActivity home, int choice) {
        // The avatar opens a dialog tagged SignOutDialog; rows are matched by their text against
        // the given string resource, and every matching row is clicked.
        home.findViewById(R.id.userAvatar).performClick();
        TestHost.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("SignOutDialog") != null);
        AlertDialog dlg = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SignOutDialog")).getDialog();
        ListView items = dlg.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (home.getString(choice).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        // Dismissing lets a later call find a newly created dialog instead of this one.
        dlg.dismiss();
        TestHost.idleUntil(() -> true);
    }

    /** Signs in on the sign-in screen the home screen opened; returns the intent that brings the home screen back. */
    private Intent signIn(Intent signInIntent, String email, String password) {
        // The GO action on the password field submits the form as the keyboard would; the next
        // started activity must be the home screen.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        EditText pwd = (EditText) signIn.findViewById(R.id.password);
        pwd.setText(password);
        pwd.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent back = TestHost.nextStartedActivity(signIn);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        return back;
    }

    /** As a new process would start: no session in memory. */
    private static void forgetCurrentSession() {
        try {
            // Clears the static field current through reflection, as a new process would start; if
            // the field cannot be found or set, the test fails with an AssertionError.
            java.lang.reflect.Field current = Session.class.getDeclaredField("current");
            current.setAccessible(true);
            current.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static LinearLayout dashboard(HomeActivity home) {
        // Returns null until the dashboard has been inflated, which the sign-in test relies on
        // before signing in.
        return (LinearLayout) home.findViewById(R.id.moduleButtons);
    }

    private static List<String> moduleNames(HomeActivity home) {
        // Waits for the dashboard, then reads the button labels in child order.
        TestHost.idleUntil(() -> dashboard(home) != null);
        LinearLayout buttons = dashboard(home);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            names.add(((Button) buttons.getChildAt(i)).getText().toString());
        }
        return names;
    }
}
