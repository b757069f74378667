/*
 * Collects a new password, its confirmation and a reset code for the email passed in the launching
 * intent, checks them, and sends a password reset request through a RoboSpice manager bound to the
 * user API service. The request runs under a fixed cache key that is kept in a field and saved in
 * instance state. After recreation, onStart can then reattach the shared listener to a request
 * still pending, or read its stored result. The listener sends a success to the configured home
 * activity and shows any failure in a snackbar whose retry action resubmits the form. The manager
 * is started in onStart and told to stop in onStop.
 */
package com.valrenex.tokknox.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.ResetPasswordRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ResetPwdActivity extends TokKnoxActivity {
    private static final String TAG = "ResetPwdActivity";
    /**
     * Extra the caller puts in the intent: the email that is shown and sent with the request. If
     * it is absent, email is null.
     */
    public static final String INTENT_KEY_EMAIL = "IntentKey.email";
    /**
     * Bundle key under which an outstanding request's cache key survives recreation of the
     * activity.
     */
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    private String email;

    private EditText newPwdEditText;
    private View newPwdError;
    private EditText confirmPwdEditText;
    private TextView confirmPwdError;
    private EditText resetCodeEditText;
    private View resetCodeError;

    private SpiceManager spiceMgr;
    /**
     * Non-null from submission until the listener sees a success or a failure; onStart and
     * onSaveInstanceState use it to tell whether a request still needs a result.
     */
    private String spiceReqCacheKey;
    private PendingRequestListener<ApiResponse> spiceReqListener;

    public ResetPwdActivity() {
        super();
        // Created in the constructor, so it exists before onCreate; it is bound to the activity
        // only in onStart.
        spiceMgr = new SpiceManager(UserApiService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        setUpAppBar(R.id.appBar);

        Intent i = getIntent();
        email = i.getStringExtra(INTENT_KEY_EMAIL);

        if (savedInstanceState != null) {
            // Restores the key so that onStart can rejoin the request started before the activity
            // was recreated.
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }

        TextView emailText = (TextView) findViewById(R.id.email);
        emailText.setText(email);

        newPwdEditText = (EditText) findViewById(R.id.newPwd);
        newPwdError = findViewById(R.id.newPasswordErrorText);

        confirmPwdEditText = (EditText) findViewById(R.id.confirmPwd);
        confirmPwdError = (TextView) findViewById(R.id.confirmPasswordErrorText);

        resetCodeEditText = (EditText) findViewById(R.id.resetCode);
        // The editor action on the last field submits the form, just as the Done menu item does.
        resetCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean returnValue = false;
                // Handles IME Done or Next, or a hardware Enter on key-down only, so the matching
                // key-up does not submit a second time; returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null
                            && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Hide soft keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    onResetPasswordButtonClicked();
                    returnValue = true;
                }
                return returnValue;
            }
        });

        resetCodeError = findViewById(R.id.resetCodeErrorText);

        // One listener serves execute, addListenerIfPending and getFromCache, so a live, rejoined
        // or cached result is handled the same way.
        spiceReqListener = new PendingRequestListener<ApiResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // The key is cleared first, so a later onStart does not try to rejoin a request
                // that has already failed.
                spiceReqCacheKey = null;
                if (e != null) {
                    e.printStackTrace();
                }
                onPasswordResetFailed();
            }

            @Override
            public void onRequestSuccess(ApiResponse result) {
                if (result != null) {
                    if (result.isSucceeded()) {
                        spiceReqCacheKey = null;
                        onPasswordResetSucceeded();
                    } else {
                        // A response that reports no success is handled like a transport failure,
                        // which also clears the key.
                        onRequestFailure(null);
                    }
                } else {
                    // A null result is logged with its key and then handled as a failure.
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.",
                            spiceReqCacheKey);
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestNotFound() {
                // The request finished while no listener was attached. Its stored result is read
                // from the cache instead. ALWAYS_RETURNED accepts a cached entry of any age.
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey,
                        DurationInMillis.ALWAYS_RETURNED,
                        this);
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a request is outstanding, so a null key after restore means there is
        // nothing to rejoin.
        if (spiceReqCacheKey != null)
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started before addListenerIfPending, which needs a running manager; if the request is no
        // longer pending, onRequestNotFound reads the cached result.
        spiceMgr.start(this);

        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        }
    }

    @Override
    protected void onStop() {
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simple_done, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        // The superclass result is ignored; only the Done item is reported as handled.
        super.onOptionsItemSelected(item);

        if (R.id.action_done == item.getItemId()) {
            onResetPasswordButtonClicked();
            returnValue = true;
        }

        return returnValue;
    }

    private void onResetPasswordButtonClicked() {
        // Clears an error snackbar left by an earlier failed attempt before the fields are checked
        // again.
        ProgressUtils.dismissCurrentSnackbar();

        // validate all form entries
        String password = newPwdEditText.getText().toString();
        // Blank means empty or whitespace only, so a password of "   " is rejected.
        boolean passwordValid = StringUtils.isNotBlank(password);
        // INVISIBLE rather than GONE keeps the error's space in the layout, so the form does not
        // shift when the error toggles.
        newPwdError.setVisibility(passwordValid ? View.INVISIBLE : View.VISIBLE);

        String passwordConfirm = confirmPwdEditText.getText().toString();
        boolean passwordConfirmValid = false;
        if (StringUtils.isBlank(passwordConfirm)) {
            confirmPwdError.setText(R.string.error_msg_confirm_password_missing);
            confirmPwdError.setVisibility(View.VISIBLE);
        } else if (!StringUtils.equals(password, passwordConfirm)) {
            // A mismatched confirmation is wiped so the user retypes it; the new password field is
            // kept.
            confirmPwdEditText.setText(null);
            confirmPwdError.setText(R.string.error_msg_password_not_match);
            confirmPwdError.setVisibility(View.VISIBLE);
        } else {
            passwordConfirmValid = true;
            confirmPwdError.setVisibility(View.INVISIBLE);
        }

        String resetCode =  resetCodeEditText.getText().toString();
        boolean resetCodeValid = StringUtils.isNotBlank(resetCode);
        resetCodeError.setVisibility(resetCodeValid ? View.INVISIBLE : View.VISIBLE);

        // All three checks run before this point, so every error shows at once rather than one per
        // attempt.
        if (passwordValid && passwordConfirmValid && resetCodeValid) {
            // start reset password progress
            ProgressUtils.showProgressDialog(this, R.string.progress_msg_reset_password);

            // fixed cache key for the password reset request; stale cached result is removed first
            this.spiceReqCacheKey = "ResetPwd";
            // Waits up to one second for any stale result under this key to be removed; a timeout
            // or error is only printed, and the request is still sent.
            final Future<?> f = spiceMgr.removeDataFromCache(ApiResponse.class, this.spiceReqCacheKey);
            try {
                f.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ResetPasswordRequest pwdResetReq = new ResetPasswordRequest(email, password, resetCode);
            // ALWAYS_RETURNED accepts a cached result of any age; the entry was just removed, so
            // the result is this request's response.
            spiceMgr.execute(pwdResetReq, this.spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this.spiceReqListener);
        }
    }

    private void onPasswordResetSucceeded() {
        // Closes the progress dialog opened at submission; the failure path closes it too.
        ProgressUtils.dismissProgressDialog(this);
        Toast.makeText(ResetPwdActivity.this, R.string.info_msg_update_password, Toast.LENGTH_SHORT).show();

        // The home activity class is named in a string resource and loaded by reflection; if the
        // class is not found, the error is logged and this screen stays open.
        String className = getString(R.string.appconfig_home_activity_class);
        try {
            Intent i = new Intent(this, Class.forName(className));
            // If the home activity is already in the task, CLEAR_TOP with SINGLE_TOP finishes the
            // activities above it, this one included, and hands the intent to the existing
            // instance.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        } catch (ClassNotFoundException cfne) {
            cfne.printStackTrace();
            TokKnoxLog.e(TAG, "Cannot find home activity class %s!", className);
        }
    }

    private void onPasswordResetFailed() {
        ProgressUtils.dismissProgressDialog(this);

        // Retry runs validation again on the current field contents before resending.
        ProgressUtils.showError(this, R.string.error_msg_reset_password_failed,
                R.string.action_retry, new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        onResetPasswordButtonClicked();
                    }
                });
    }
}
