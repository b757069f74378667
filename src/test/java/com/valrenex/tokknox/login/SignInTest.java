/*
 * Drives the sign-in screens under Robolectric against a local stub server. Each test checks both
 * the screens and what the server store and saved preferences hold afterwards. Helpers build
 * activities, type credentials, press the keyboard action and wait through TestHost.idleUntil for
 * async results, such as the loaded organization list or the Session written to "Sessions.pref".
 * Each test follows one path: password errors and retries, a lifecycle change while a login runs,
 * choosing an organization, a forced password change, reset by code, and restoring a Session after
 * a simulated restart. Screens are chained by building the next activity from the intent the
 * previous one started.
 */
package com.valrenex.tokknox.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.squareup.okhttp.OkHttpClient;
import com.valrenex.testhost.TestHost;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.settings.AccountActivity;
import com.valrenex.tokknox.settings.ChangePasswordActivity;
import com.valrenex.tokknox.settings.ReqPwdResetCodeActivity;
import com.valrenex.tokknox.settings.ResetPwdActivity;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.LoginRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Store;

/** The sign-in path, each job started from SignInActivity against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Store store;

    @Before
    public void setUp() throws Exception {
        store = TestHost.startServer();
        TestHost.bindServices(UserApiService.class);
    }

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned;
     * a null intent is passed where the test needs none.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static SignInActivity signInScreen() {
        return start(SignInActivity.class, null);
    }

    /**
     * Fills both fields, then fires IME_ACTION_GO on the password field, which is how each login
     * in these tests is submitted.
     */
    private static void typeAndGo(SignInActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.email)).setText(email);
        EditText pwd = (EditText) a.findViewById(R.id.password);
        pwd.setText(password);
        pwd.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /**
     * The expected text is also the assertion message, so a failure names the snackbar text that
     * was not found.
     */
    private static void assertSnackbar(Activity a, int resId) {
        String expected = a.getString(resId);
        assertTrue(expected, TestHost.showsSnackbar(expected));
    }

    /** The organization list once loaded with the given number of rows (plus its footer). */
    private static ListView orgList(SignInOrgActivity a, int rows) {
        ListView list = ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.orgList)).getListView();
        // rows + 1 counts the footer. For example, two organizations need an adapter count of 3
        // before this returns, so click positions 0 and 1 are the two rows.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1));
        return list;
    }

    /** Signed in to the organization: the Session is saved with it, for the home screen to read. */
    private static boolean signedInTo(String orgId) {
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("Sessions.pref", 0);
        // Matches the JSON fragment "orgId":"org1" inside the saved "Current" string rather than
        // parsing it; the empty default keeps this false until a session is saved.
        return TestHost.idleUntil(() -> saved.getString("Current", "").contains("\"orgId\":\"" + orgId + "\""));
    }

    private static void assertOpensHome(Activity a) {
        Intent home = TestHost.nextStartedActivity(a);
        assertNotNull(home);
        // The home class name is read from a resource, so the check follows the app configuration,
        // not a fixed class.
        assertEquals(a.getString(R.string.appconfig_home_activity_class), home.getComponent().getClassName());
    }

    private static void assertStarts(Class<?> cls, Intent started) {
        assertNotNull("nothing started, expected " + cls.getSimpleName(), started);
        assertEquals(cls.getName(), started.getComponent().getClassName());
    }

    @Test
    public void signInWithEmailAndPassword() {
        SignInActivity a = signInScreen();

        typeAndGo(a, "ben.member@example.org", "");
        // An empty password shows the field error and keeps the switcher on child 0.
        assertEquals(View.VISIBLE, a.findViewById(R.id.passwordErrorText).getVisibility());
        assertEquals(0, ((ViewSwitcher) a.findViewById(R.id.viewSwitcher)).getDisplayedChild());

        typeAndGo(a, "ben.member@example.org", "wrong");
        // A wrong password gives the wrong-credential snackbar and clears the password field.
        assertSnackbar(a, R.string.error_msg_sign_in_wrong_credential);
        assertEquals("", ((EditText) a.findViewById(R.id.password)).getText().toString());
        // A later login still gets its own retries
        LoginRequest next = new LoginRequest(((TokKnoxApplication) a.getApplication()).getDeviceTokenStore(), "ben.member@example.org", "wrong");
        next.setOkHttpClient(new OkHttpClient());
        // The request is built by hand, with serverBaseUrl written by reflection, and then run
        // directly instead of through the service.
        ReflectionHelpers.setField(next, "serverBaseUrl", a.getString(R.string.appconfig_server_base_url));
        try {
            // A failure is expected here with wrong credentials; the exception is swallowed
            // because only the retry count is checked afterwards.
            next.loadDataFromNetwork();
        } catch (Exception expected) {
        }
        // After a failed call this request still reports 3 retries.
        assertEquals(3, next.getRetryPolicy().getRetryCount());

        // Ben belongs to one organization: he is signed in to it at once.
        typeAndGo(a, "ben.member@example.org", "benpass1");
        assertTrue(signedInTo("org1"));
        assertOpensHome(a);
        Session s = Session.getCurrent();
        // The current Session carries Ben's user id and role. The first row of the store's devices
        // table belongs to u2, so the device was registered for him.
        assertEquals("u2", s.getUserId());
        assertEquals("player", s.getRole());
        assertEquals("u2", store.table("devices").get(0).get("userId").getAsString());
    }

    @Test
    public void signInFailsAfterLeavingAndReturning() {
        // Kept as a controller so the test can drive pause, stop, restart and resume itself.
        ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity a = screen.get();
        ViewSwitcher switcher = (ViewSwitcher) a.findViewById(R.id.viewSwitcher);
        typeAndGo(a, "ben.member@example.org", "wrong");
        // The user leaves the app and comes back while the login runs
        screen.pause().stop().restart().resume();
        // Just after resuming, the switcher is still on child 1 because the wrong login has not
        // finished yet.
        assertEquals(1, switcher.getDisplayedChild());
        // The private loginReqCacheKey going null marks the request's end. Only then must the
        // switcher be back on child 0, which shows that the failure still reached the activity
        // after it came back.
        assertTrue(TestHost.idleUntil(() -> ReflectionHelpers.getField(a, "loginReqCacheKey") == null));
        assertEquals(0, switcher.getDisplayedChild());
    }

    @Test
    public void listOrganizationsAndSignInToOne() {
        SignInActivity a = signInScreen();
        typeAndGo(a, "dan.blank@example.org", "danpass1");
        Intent chooser = TestHost.nextStartedActivity(a);
        // Dan has two organizations (the list below has two rows), so his login opens the chooser
        // instead of home.
        assertStarts(SignInOrgActivity.class, chooser);

        // The same chooser intent builds a fresh SignInOrgActivity here and again below.
        SignInOrgActivity orgs = start(SignInOrgActivity.class, chooser);
        shadowOf(orgList(orgs, 2)).performItemClick(1); // "Beta Chapter", sorted after "Alpha Chapter"
        assertTrue(signedInTo("org2"));
        assertOpensHome(orgs);

        // Dan has no role in Alpha Chapter: he is asked to complete his account.
        orgs = start(SignInOrgActivity.class, chooser);
        shadowOf(orgList(orgs, 2)).performItemClick(0);
        Intent account = TestHost.nextStartedActivity(orgs);
        assertStarts(AccountActivity.class, account);
        // The Session already holds org1 before the account screen saves anything.
        assertEquals("org1", Session.getCurrent().getOrgId());

        AccountActivity acct = start(AccountActivity.class, account);
        EditText first = (EditText) acct.findViewById(R.id.firstName);
        // Waiting for the loaded first name keeps the edit below from being made on a form that
        // has not been filled yet.
        assertTrue(TestHost.idleUntil(() -> "Dan".equals(first.getText().toString())));
        first.setText("Daniel");
        shadowOf(acct).clickMenuItem(R.id.action_done);
        assertTrue(TestHost.idleUntil(acct::isFinishing));
        // The store shows that the edited name reached the server.
        assertEquals("Daniel", store.user("u4").get("firstName").getAsString());
    }

    @Test
    public void forcedPasswordChangeAfterLogin() {
        ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity a = screen.get();
        typeAndGo(a, "cara.new@example.org", "temporary1");
        Intent change = TestHost.nextStartedActivity(a);
        // Sign-in is paused and stopped as it would be under the new screen; the controller is
        // kept so the test can restart it below.
        screen.pause().stop();
        assertStarts(ChangePasswordActivity.class, change);
        // EXTRA_SHOW_MESSAGE must be true on this path.
        assertTrue(change.getBooleanExtra(ChangePasswordActivity.EXTRA_SHOW_MESSAGE, false));

        ChangePasswordActivity c = start(ChangePasswordActivity.class, change);
        ((EditText) c.findViewById(R.id.newPasswordInput)).setText("brandnew1");
        EditText confirm = (EditText) c.findViewById(R.id.confirmNewPasswordInput);
        confirm.setText("brandnew1");
        // IME_ACTION_DONE on the confirm field submits the change.
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(TestHost.idleUntil(c::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The store holds the new password and the changePassword flag has been cleared.
        assertEquals("brandnew1", store.userByEmail("cara.new@example.org").get("password").getAsString());
        assertFalse(store.userByEmail("cara.new@example.org").get("changePassword").getAsBoolean());

        // Back on sign-in (onStart comes before the result), Cara goes on to her organization
        screen.restart();
        // The result is delivered with the same intent that started the change screen.
        shadowOf(a).receiveResult(change, Activity.RESULT_OK, null);
        screen.resume();
        assertOpensHome(a);
        assertTrue(signedInTo("org1"));
    }

    @Test
    public void resetCodeRequestForUnknownEmailFails() {
        SignInActivity a = signInScreen();
        ((EditText) a.findViewById(R.id.email)).setText("nobody@example.org");
        a.findViewById(R.id.forgotPwdButton).performClick();
        Intent req = shadowOf(a).getNextStartedActivity();
        assertStarts(ReqPwdResetCodeActivity.class, req);

        ReqPwdResetCodeActivity r = start(ReqPwdResetCodeActivity.class, req);
        // The email typed on sign-in is carried into the reset-code screen.
        assertEquals("nobody@example.org", ((EditText) r.findViewById(R.id.email)).getText().toString());
        shadowOf(r).clickMenuItem(R.id.action_done);
        assertSnackbar(r, R.string.error_msg_send_reset_code_failed);
        // No code was stored for the unknown address.
        assertTrue(store.resetCodes.isEmpty());
    }

    @Test
    public void resetPasswordWithCodeThenSignIn() {
        SignInActivity a = signInScreen();
        ((EditText) a.findViewById(R.id.email)).setText("ben.member@example.org");
        a.findViewById(R.id.forgotPwdButton).performClick();
        ReqPwdResetCodeActivity r = start(ReqPwdResetCodeActivity.class, shadowOf(a).getNextStartedActivity());
        shadowOf(r).clickMenuItem(R.id.action_done);
        Intent reset = TestHost.nextStartedActivity(r);
        assertStarts(ResetPwdActivity.class, reset);

        ActivityController<ResetPwdActivity> screen = Robolectric.buildActivity(ResetPwdActivity.class, reset).setup();
        ResetPwdActivity p = screen.get();
        ((EditText) p.findViewById(R.id.newPwd)).setText("fresh-pass2");
        ((EditText) p.findViewById(R.id.confirmPwd)).setText("fresh-pass2");
        EditText code = (EditText) p.findViewById(R.id.resetCode);
        String sent = store.resetCodes.get("ben.member@example.org"); // the mail the server sent
        // The wrong code always differs from the sent one: it is "111111" only when "000000" was
        // sent, and "000000" otherwise.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A wrong code gives the reset-failed snackbar.
        assertSnackbar(p, R.string.error_msg_reset_password_failed);

        code.setText(sent);
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The reset ends while the screen is stopped (e.g. rotated): its answer is read back
        screen.pause().stop();
        // Both conditions are met while the screen is stopped: the "ResetPwd" answer is cached and
        // the store holds the new password.
        assertTrue(TestHost.idleUntil(() -> TestHost.cached("ResetPwd")
                && "fresh-pass2".equals(store.userByEmail("ben.member@example.org").get("password").getAsString())));
        screen.restart().resume();
        String done = p.getString(R.string.info_msg_update_password);
        // After the restart, the toast and the home screen can only come from the cached answer,
        // because the reset ended while the screen was stopped.
        assertTrue(TestHost.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast())));
        assertOpensHome(p);

        SignInActivity again = signInScreen();
        typeAndGo(again, "ben.member@example.org", "benpass1");
        // The old password now fails, and only the new one signs in.
        assertSnackbar(again, R.string.error_msg_sign_in_wrong_credential);
        typeAndGo(again, "ben.member@example.org", "fresh-pass2");
        assertTrue(signedInTo("org1"));
        assertOpensHome(again);
    }

    @Test
    public void sessionSurvivesRestart() {
        SignInActivity a = signInScreen();
        typeAndGo(a, "ben.member@example.org", "benpass1");
        assertTrue(signedInTo("org1"));
        String cookie = Session.getCurrent().getAuthenticationParameters();

        // A new process: nothing in memory, the application starts again.
        ReflectionHelpers.setStaticField(Session.class, "current", null);
        RuntimeEnvironment.getApplication().onCreate();
        Session s = Session.getCurrent();
        assertEquals("org1", s.getOrgId());
        assertEquals(cookie, s.getAuthenticationParameters());

        // The restored cookie still opens the server: the organization switcher loads the list.
        orgList(start(SignInOrgActivity.class, null), 1);
    }
}
