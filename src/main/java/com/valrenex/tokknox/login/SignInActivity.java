/*
 * Runs the sign-in screen. It checks the typed email and password, sends a login request through a
 * RoboSpice manager, then loads the user's organizations and either signs into the only one or
 * opens an organization picker. A login that requires a password change first goes through the
 * change-password screen, and organizations are loaded once that screen returns. A view switcher
 * moves between the form and a progress view while requests run. The cache keys of running
 * requests are kept in fields and in the saved-state bundle, so onStart can reattach listeners or
 * read finished results from the cache after the activity was stopped or recreated.
 */
package com.valrenex.tokknox.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.settings.ChangePasswordActivity;
import com.valrenex.tokknox.settings.ReqPwdResetCodeActivity;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.users.robospice.request.LoginRequest;
import com.valrenex.tokknox.users.robospice.request.SignInOrgRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class SignInActivity extends FragmentActivity {

    private static final String TAG = "SignInActivity";

    /**
     * Passed to startActivityForResult and matched in onActivityResult to recognise the
     * change-password screen's result.
     */
    private static final int REQ_CODE_CHANGE_PASSWORD = 1;

    /**
     * Bundle keys written by onSaveInstanceState only when their value is non-blank or non-null,
     * so a missing key reads back as null in onCreate.
     */
    private static final String STATE_KEY_EMAIL = "SignInAct.email";
    private static final String STATE_KEY_PASSWORD = "SignInAct.password";
    private static final String STATE_KEY_LOGIN_REQ_CACHE_KEY = "SignInAct.loginReqCacheKey";
    private static final String STATE_KEY_SIGNIN_ORG_REQ_CACHE_KEY = "SignInAct.signInOrgReqCacheKey";

    /**
     * Bound to UserApiService; started in onStart and stopped in onStop, and every request and
     * cache read goes through it.
     */
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    private ViewSwitcher viewSwitcher;
    protected EditText emailEditText;
    private View emailError;
    private View passwordError;
    protected EditText passwordEditText;
    private PendingRequestListener<Session> loginReqListener;
    private OrgInfoSource orgInfoSource;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
    private PendingRequestListener<Session> signInOrgReqListener;
    /**
     * Non-null only while the matching request is in flight: set when it is sent and cleared in
     * both its success and failure callbacks, which is how onStart decides what to resume.
     */
    private String loginReqCacheKey;
    private String signInOrgReqCacheKey;
    /**
     * True from launching the change-password screen until its result arrives, so onStart does not
     * open a second copy in between.
     */
    private boolean changingPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

        emailEditText = (EditText) findViewById(R.id.email);
        emailEditText.requestFocus();

        emailError = findViewById(R.id.emailErrorText);
        passwordError = findViewById(R.id.passwordErrorText);

        passwordEditText = (EditText) findViewById(R.id.password);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft-keyboard actions pass a null event, hence the null check before reading the
                // key code; a hardware Enter counts only on key down, so a single press does not
                // trigger twice.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || ((event != null)
                                && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                                && (KeyEvent.ACTION_DOWN == event.getAction()))) {
                    // When we get here the "Go" or "Next" key, or Enter, is pressed.
                    InputMethodManager imeMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imeMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Both fields are checked separately so each shows its own error. isBlank
                    // treats whitespace-only input such as "   " as empty.
                    boolean emailOK = true;
                    boolean pwdOK = true;

                    String email = emailEditText.getText().toString();
                    if (StringUtils.isBlank(email)) {
                        emailOK = false;
                        emailError.setVisibility(View.VISIBLE);
                    } else {
                        emailError.setVisibility(View.INVISIBLE);
                    }

                    String password = passwordEditText.getText().toString();
                    if (StringUtils.isBlank(password)) {
                        pwdOK = false;
                        passwordError.setVisibility(View.VISIBLE);
                    } else {
                        passwordError.setVisibility(View.INVISIBLE);
                    }

                    if (emailOK && pwdOK) {
                        signIn(email, password);
                    }
                    // Returns true even when validation fails, so the editor's default handling of
                    // the action does not run.
                    return true;
                }
                return false;
            }
        });

        // First stage: the login request. Its result decides between the password-change screen
        // and loading organizations.
        loginReqListener = new PendingRequestListener<Session>() {
            @Override public void onRequestFailure(SpiceException spiceException) {
                loginReqCacheKey = null;
                if (null != spiceException) {
                    spiceException.printStackTrace();
                }
                onSignInFailed(spiceException);
            }

            @Override public void onRequestSuccess(Session response) {
                loginReqCacheKey = null;
                if (null != response) {
                    // The session is stored before branching, so a later onStart finds a username
                    // without an org id and can resume from there.
                    Session.setCurrent(SignInActivity.this, response);
                    onSignInSucceeded(response);
                    // A required password change comes before organization loading. Organizations
                    // are loaded by onActivityResult once the change screen returns.
                    if (response.isRequiredToChangePassword()) {
                        startChangePasswordActivity();
                    } else {
                        orgInfoSource.loadBelongingOrganizations();
                    }
                } else {
                    TokKnoxLog.w(TAG, "Unable to find the result of the login request we are waiting for!");
                    // A null response comes from the cache read in onRequestNotFound finding
                    // nothing, so the form is shown again.
                    viewSwitcher.showPrevious();
                }
            }

            @Override public void onRequestNotFound() {
                // The request completed while no listener was attached, for example while the
                // activity was stopped. Its result is read back from the cache instead.
                // ALWAYS_RETURNED accepts cached data of any age, and a null result is handled in
                // onRequestSuccess.
                spiceMgr.getFromCache(Session.class, loginReqCacheKey, DurationInMillis.ALWAYS_RETURNED, loginReqListener);
            }
        };

        // Results of loadBelongingOrganizations arrive through this listener, which is attached
        // only between onStart and onStop.
        orgInfoSource = new SpiceOrgInfoSource(this);
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
            @Override
            public void onBelongingOrganizationsLoaded(@NonNull OrgInfoSource source, @NonNull OrganizationList orgs) {
                // Exactly one organization is signed into directly. Zero or several, for example a
                // size of 0 or 3, open the picker activity instead.
                if (1 == orgs.size()) {
                    signInOrg(orgs.get(0).getId());
                } else {
                    startSignInOrgActivity();
                }
            }

            @Override
            public void onBelongingOrganizationsFailedToLoad(@NonNull OrgInfoSource source, Exception error) {
                // Errors that are not SpiceExceptions are passed as null, which gives the generic
                // failure message.
                onSignInFailed(error instanceof SpiceException ? (SpiceException) error : null);
            }
        };

        // Second stage: signing into the chosen organization. Success stores the org session and
        // leaves for the home screen.
        signInOrgReqListener = new PendingRequestListener<Session>() {
            @Override public void onRequestFailure(SpiceException spiceException) {
                signInOrgReqCacheKey = null;
                if (null != spiceException) {
                    spiceException.printStackTrace();
                }
                onSignInFailed(spiceException);
            }

            @Override public void onRequestSuccess(Session response) {
                signInOrgReqCacheKey = null;
                if (null != response) {
                    onSignInOrgSucceeded(response);
                } else {
                    TokKnoxLog.w(TAG, "Unable to find the result of the sign in org request we are waiting for!");
                    viewSwitcher.showPrevious();
                }
            }

            // Same cache fallback as the login listener, using the org request's own key.
            @Override public void onRequestNotFound() {
                spiceMgr.getFromCache(Session.class, signInOrgReqCacheKey, DurationInMillis.ALWAYS_RETURNED, signInOrgReqListener);
            }
        };

        // Restores the form and any in-flight request keys. Keys that were never saved come back
        // null, so that stage is not resumed.
        if (null != savedInstanceState) {
            emailEditText.setText(savedInstanceState.getString(STATE_KEY_EMAIL));
            passwordEditText.setText(savedInstanceState.getString(STATE_KEY_PASSWORD));
            loginReqCacheKey = savedInstanceState.getString(STATE_KEY_LOGIN_REQ_CACHE_KEY);
            signInOrgReqCacheKey = savedInstanceState.getString(STATE_KEY_SIGNIN_ORG_REQ_CACHE_KEY);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();

        spiceMgr.start(this);

        // The org sign-in key is checked first because it only exists after login has succeeded.
        // The second view of the switcher, the one shown while a request is in progress, is set
        // directly: it may already be showing when the activity only went to the background.
        if (null != signInOrgReqCacheKey) {
            viewSwitcher.setDisplayedChild(1);
            // Attaches the listener if the request is still running. If it has already finished,
            // onRequestNotFound reads its result from the cache.
            spiceMgr.addListenerIfPending(Session.class, signInOrgReqCacheKey, signInOrgReqListener);
        } else if (null != loginReqCacheKey) {
            viewSwitcher.setDisplayedChild(1);
            spiceMgr.addListenerIfPending(Session.class, loginReqCacheKey, loginReqListener);
        } else {
            // No request in flight: resume from a stored session whose login has succeeded but
            // whose organization sign-in has not.
            Session current = Session.getCurrent();
            if (null != current) {
                String username = current.getUsername();
                String orgId = current.getOrgId();
                // A username with no org id means login finished but no organization was signed
                // into yet.
                if ((null != username) && (null == orgId)) {
                    if (current.isRequiredToChangePassword()) {
                        // Not again while the change screen's result is awaited: onActivityResult
                        // runs after this onStart.
                        if (!changingPassword) {
                            startChangePasswordActivity();
                        }
                    } else {
                        orgInfoSource.loadBelongingOrganizations();
                        viewSwitcher.setDisplayedChild(1);
                    }
                } else {
                    TokKnoxLog.e(TAG, "Why we come to SignInActivity in this state? Session: %s", current);
                }
            }
        }
    }

    @Override protected void onStop() {
        // Detaches this activity from the spice service. Requests already sent are picked up again
        // by key in the next onStart.
        spiceMgr.shouldStop();
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Blank fields are not saved, so they restore as empty text.
        if (StringUtils.isNotBlank(emailEditText.getText())) {
            outState.putString(STATE_KEY_EMAIL, emailEditText.getText().toString());
        }
        if (StringUtils.isNotBlank(passwordEditText.getText())) {
            outState.putString(STATE_KEY_PASSWORD, passwordEditText.getText().toString());
        }
        if (loginReqCacheKey != null){
            outState.putString(STATE_KEY_LOGIN_REQ_CACHE_KEY, loginReqCacheKey);
        }
        if (signInOrgReqCacheKey != null){
            outState.putString(STATE_KEY_SIGNIN_ORG_REQ_CACHE_KEY, signInOrgReqCacheKey);
        }
    }

    @Override public void onBackPressed() {
        // Move the app to the background instead of leaving the sign-in screen.
        moveTaskToBack(true);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_CHANGE_PASSWORD == requestCode) {
            changingPassword = false;
            if (Activity.RESULT_OK == resultCode) {
                Session current = Session.getCurrent();
                // Clears the requirement on the stored session too, so a later onStart does not
                // open the change screen again.
                current.setRequiredToChangePassword(false);
                Session.setCurrent(this, current);
                // onStart ran before this result, so the organizations are loaded from here.
                orgInfoSource.loadBelongingOrganizations();
                viewSwitcher.setDisplayedChild(1);
            } else {
                // The change is still required, so it is asked for again, as onStart does.
                startChangePasswordActivity();
            }
        } else {
            // Results for any other request code are left to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onForgotPwdButtonClicked(View v) {
        Intent intent = new Intent(this, ReqPwdResetCodeActivity.class);
        String email = emailEditText.getText().toString();
        // Pre-fills the reset screen with whatever email was typed. isEmpty, unlike isBlank, lets
        // whitespace-only text through.
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ReqPwdResetCodeActivity.INTENT_KEY_EMAIL, email);
        }
        startActivity(intent);
    }

    protected void signIn(String email, String password) {
        // The login always uses this fixed key, so any earlier cached session under it is removed
        // first. Otherwise onRequestNotFound could return a previous login's result.
        loginReqCacheKey = "Login";

        Future<?> future = spiceMgr.removeDataFromCache(Session.class, loginReqCacheKey);
        try {
            // Waits at most one second for the removal. A timeout or error is only printed, and
            // the login is sent anyway.
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LoginRequest loginRequest = new LoginRequest(((TokKnoxApplication) getApplication()).getDeviceTokenStore(), email, password);
        // ALWAYS_EXPIRED means a cached value is never accepted here, so the request always runs
        // against the server.
        spiceMgr.execute(loginRequest,
                loginReqCacheKey,
                DurationInMillis.ALWAYS_EXPIRED,
                loginReqListener);
        // Switches to the progress view, which assumes the form was showing.
        viewSwitcher.showNext();
    }

    private void onSignInSucceeded(Session session) {
        TokKnoxLog.i(TAG, "User %s signed in successfully.", session.getUsername());
    }

    /**
     * Picks the message: generic failure by default, no-network for NoNetworkException, and wrong
     * credentials when the API cause carries that exact message, compared ignoring case. Only the
     * wrong-credentials case clears the password.
     */
    private void onSignInFailed(SpiceException spiceException) {
        int errMsgResId = R.string.error_msg_sign_in_failure;

        if (null != spiceException) {
            if (spiceException instanceof NoNetworkException) {
                errMsgResId = R.string.error_msg_no_network;
            } else {
                Throwable cause = spiceException.getCause();
                if ((null != cause) && (cause instanceof TokKnoxApiException)) {
                    TokKnoxApiException apiException = (TokKnoxApiException) cause;
                    if (StringUtils.equalsIgnoreCase("Email and Password do not match", apiException.getErrorMessage())) {
                        errMsgResId = R.string.error_msg_sign_in_wrong_credential;
                        passwordEditText.setText(null);
                    }
                }
            }
        }
        ProgressUtils.showError(this, errMsgResId);
        // Returns to the form from the progress view in every failure case.
        viewSwitcher.showPrevious();
    }

    protected void signInOrg(String orgId) {
        // The key is "SignInOrg_" followed by the current time to the second, so each call gets a
        // fresh key and no cache removal is needed. Two calls within the same second would share a
        // key.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        signInOrgReqCacheKey = String.format("SignInOrg_%s", df.format(new Date()));

        // No showNext here: the progress view is already showing from the login or
        // organization-loading step.
        spiceMgr.execute(new SignInOrgRequest(orgId),
                signInOrgReqCacheKey,
                DurationInMillis.ALWAYS_EXPIRED,
                signInOrgReqListener);
    }

    protected void onSignInOrgSucceeded(Session session) {
        // The org-scoped session replaces the login-only one before leaving this screen.
        Session.setCurrent(this, session);

        AnalyticsService analytics = ((AnalyticsService) ((TokKnoxApplication) getApplication()).getService("Analytics"));
        // The analytics service may not be registered, in which case the event is skipped.
        if (null != analytics) {
            analytics.recordEvent("account", "signInOrSwitchToOrg", String.format("%s [%s]", session.getOrgName(), session.getOrgId()));
        }

        startHomeActivity();
    }

    /**
     * The target class is named in a string resource and loaded by reflection. CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance of it in the task.
     */
    protected void startHomeActivity() {
        String className = null;
        try {
            className = getString(R.string.appconfig_home_activity_class);
            Intent intent = new Intent(this, Class.forName(className));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This activity finishes only when the home activity starts. A missing class is logged
            // and the screen stays open.
            finish();
        } catch (ClassNotFoundException e) {
            TokKnoxLog.e(TAG, "Class %s specified in field \"appconfig_home_activity_class\" not found!", className);
        }
    }

    /**
     * Same reflective launch as startHomeActivity, without intent flags. The picker then takes
     * over organization sign-in.
     */
    protected void startSignInOrgActivity() {
        String className = null;
        try {
            className = getString(R.string.appconfig_sign_in_org_activity_class);
            startActivity(new Intent(this, Class.forName(className)));
            finish();
        } catch (ClassNotFoundException e) {
            TokKnoxLog.e(TAG, "Class %s specified in \"appconfig_sign_in_org_activity_class\" not found!", className);
        }
    }

    private void startChangePasswordActivity() {
        // The flag is set before launching so an onStart that runs before the result does not
        // relaunch the screen.
        changingPassword = true;
        startActivityForResult(new Intent(this, ChangePasswordActivity.class)
                .putExtra(ChangePasswordActivity.EXTRA_SHOW_MESSAGE, true),
                REQ_CODE_CHANGE_PASSWORD);
    }
}
