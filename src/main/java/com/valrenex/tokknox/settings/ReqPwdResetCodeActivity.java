/*
 * Asks for an email address and sends a password reset code request for it through a RoboSpice
 * SpiceManager bound to UserApiService. The Done menu item or the keyboard action checks that the
 * email is not blank and shows a progress dialog. It then clears any cached response under a fixed
 * key and executes the request under that key. The key survives recreation, so onStart can
 * reattach the listener to a pending request or read its cached result once it has finished.
 * Success opens ResetPwdActivity with the email; failure shows a snackbar whose retry action sends
 * the request again.
 */
package com.valrenex.tokknox.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.SendPasswordResetCodeRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ReqPwdResetCodeActivity extends TokKnoxActivity {
    public static final String INTENT_KEY_EMAIL = "IntentKey.email";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";
    private static final String TAG = "ReqPwdResetCodeAct";

    private SpiceManager spiceMgr;
    private View emailError;
    private EditText emailEditText;
    /**
     * Non-null only while a reset code request is outstanding; cleared by each success or failure
     * outcome.
     */
    private String spiceReqCacheKey;
    private PendingRequestListener<ApiResponse> spiceReqListener;

    public ReqPwdResetCodeActivity() {
        // Constructed with the activity; start in onStart and shouldStop in onStop bind and
        // release the service.
        spiceMgr = new SpiceManager(UserApiService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_req_pwd_reset_code);
        setUpAppBar(R.id.appBar);

        // Setup view references.
        emailError = findViewById(R.id.emailErrorText);
        emailEditText = (EditText) findViewById(R.id.email);
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Hide the keyboard first.
                    InputMethodManager imeMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only on this path; submitting through the Done menu
                    // item leaves it as is.
                    imeMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Send the request.
                    onNextButtonClicked();
                    return true;
                }
                return false;
            }
        });

        // Restore state if any.
        if (savedInstanceState == null) {
            // The intent email is applied only on first creation, so a recreated activity does not
            // overwrite the field with it again.
            emailEditText.setText(getIntent().getStringExtra(INTENT_KEY_EMAIL));
        } else {
            // Restoring the key lets onStart reattach to a request started before the activity was
            // recreated.
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }

        spiceReqListener = new PendingRequestListener<ApiResponse>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Clearing the key first stops a later onStart from reattaching to a finished
                // request.
                spiceReqCacheKey = null;
                if (spiceException != null) {
                    spiceException.printStackTrace();
                }
                onResetCodeRequestFailed();
            }

            @Override
            public void onRequestSuccess(ApiResponse apiResponse) {
                // A null response can come from the cache lookup in onRequestNotFound when nothing
                // is stored under the key, and ends as a failure.
                if (apiResponse != null) {
                    if (apiResponse.isSucceeded()) {
                        // The result is successful so clean the cache key.
                        spiceReqCacheKey = null;
                        onResetCodeRequestSucceeded();
                    } else {
                        // Treat as a failure.
                        onRequestFailure(null);
                    }
                } else {
                    // This is weird, should not be happened but let's handle
                    // it just in case.
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey);
                    onRequestFailure(null);
                }
            }

            // The cached result comes back through this same listener, so the success and failure
            // branches above handle it.
            @Override
            public void onRequestNotFound() {
                // The request is no longer pending, e.g. it finished while the activity was recreated.
                // We are trying to get the result from cache now.
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is saved only while a request is outstanding, so a restored activity without one
        // starts idle.
        if (spiceReqCacheKey != null) {
            // Save the request cache key to prevent duplicated requests;
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Before we make a request to be sure to have connection to the service.
        spiceMgr.start(this);
        // Check any pending request.
        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        }
    }

    @Override
    protected void onStop() {
        // Once all calls have been executed you can stop the service.
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.simple_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean handled = false;
        if (R.id.action_done == item.getItemId()) {
            handled = true;
            onNextButtonClicked();
        }
        return handled;
    }

    private void onNextButtonClicked() {
        // A retry snackbar left from an earlier failure is dismissed before a new attempt, so the
        // old failure message does not stay on screen.
        Snackbar sb = SnackbarManager.getCurrentSnackbar();
        if (sb != null) {
            sb.dismiss();
        }
        String email = emailEditText.getText().toString();
        // isNotBlank rejects empty and whitespace-only input and shows the inline error instead of
        // sending anything; no email format check is made here.
        if (StringUtils.isNotBlank(email)) {
            emailError.setVisibility(View.INVISIBLE);
            ProgressUtils.showProgressDialog(this, R.string.progress_msg_send_pwd_reset_code);
            spiceReqCacheKey = "SendPwdResetCode";
            // Removing the earlier cached response keeps a later cache lookup in onRequestNotFound
            // from returning a previous attempt's result.
            Future future = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
            try {
                // Blocks the UI thread for at most one second; on timeout or error the request is
                // sent anyway.
                future.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                //fall through... could be timeout or something caused this to fail, doesn't prevent remainder of the method;
            }
            SendPasswordResetCodeRequest req = new SendPasswordResetCodeRequest(email);
            // ALWAYS_EXPIRED bypasses any cached data so the request always goes to the network,
            // and its response is cached under the key.
            spiceMgr.execute(req, spiceReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, spiceReqListener);
        } else {
            emailError.setVisibility(View.VISIBLE);
        }
    }

    private void onResetCodeRequestSucceeded() {
        ProgressUtils.dismissProgressDialog(this);
        Intent i = new Intent(this, ResetPwdActivity.class);
        i.putExtra(INTENT_KEY_EMAIL, emailEditText.getText().toString());
        // This activity is not finished, so backing out of ResetPwdActivity returns to the email
        // form.
        startActivity(i);
    }

    private void onResetCodeRequestFailed() {
        ProgressUtils.dismissProgressDialog(this);
        // LENGTH_INDEFINITE keeps the message shown until it is dismissed; onNextButtonClicked
        // dismisses it before each new attempt.
        SnackbarManager.show(Snackbar.with(this)
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .text(R.string.error_msg_send_reset_code_failed)
                .actionLabel(R.string.action_retry)
                .actionColorResource(R.color.color_accent)
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        // Retry reads the current text of the email field, so an edited address is
                        // what gets sent.
                        onNextButtonClicked();
                    }
                }), this);
    }
}
