/*
 * Lets the user enter and confirm a new password and sends it to the user API through a RoboSpice
 * SpiceManager bound to UserApiService. The Done menu item or the keyboard's done, next or enter
 * key validates the two fields. It then clears any cached response under a fixed key and executes
 * an update request under that key. The key is kept across recreation, so onStart can reattach the
 * listener to a still-pending request or read the cached result of a finished one. On success the
 * host activity, which must implement OnPasswordChangedListener, is notified; any failure shows an
 * error message.
 */
package com.valrenex.tokknox.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.UpdatePasswordRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ChangePasswordFragment extends Fragment {
    public static final String TAG = "ChangePwdFrag";
    private static final String ARGS_KEY_SHOW_INSTRUCTION = TAG + ".showInstruction";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    private SpiceManager spiceMgr;
    private TextInputLayout newPasswordLayout;
    private EditText newPasswordInput;
    private TextInputLayout confirmPasswordLayout;
    private EditText confirmPasswordInput;
    private OnPasswordChangedListener listener;
    /**
     * Non-null only while an update request is in flight or its result is not yet handled; each
     * outcome handler clears it.
     */
    private String spiceReqCacheKey;
    private PendingRequestListener<ApiResponse> spiceReqListener;
    private boolean showInstr;

    public ChangePasswordFragment() {
        // One manager per fragment instance, bound to the service in onStart and released in
        // onStop.
        spiceMgr = new SpiceManager(UserApiService.class);
    }

    public static ChangePasswordFragment newInstance(boolean showInstruction) {
        Bundle args = new Bundle();
        args.putBoolean(ARGS_KEY_SHOW_INSTRUCTION, showInstruction);
        ChangePasswordFragment frag = new ChangePasswordFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We want Activity to delegate options menu related method call to the fragment.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }
        // Arguments are absent when the fragment is built with the constructor directly, which
        // leaves showInstr false.
        Bundle args = getArguments();
        if (args != null) {
            showInstr = args.getBoolean(ARGS_KEY_SHOW_INSTRUCTION);
        }

        // Created once per fragment instance and reused for new requests, reattachment and cache
        // lookups.
        spiceReqListener = new PendingRequestListener<ApiResponse>() {
            @Override
            public void onRequestSuccess(ApiResponse result) {
                // A null result can come from the cache lookup in onRequestNotFound when nothing
                // is stored under the key.
                if (result != null) {
                    // A response that reached the server but reports failure is handled the same
                    // as a transport error.
                    if (result.isSucceeded()) {
                        spiceReqCacheKey = null;
                        ProgressUtils.dismissProgressDialog(ChangePasswordFragment.this);
                        listener.onPasswordChanged(ChangePasswordFragment.this);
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

            @Override
            public void onRequestFailure(SpiceException e) {
                // Clearing the key first means a later onStart will not reattach to this finished
                // request.
                spiceReqCacheKey = null;
                ProgressUtils.dismissProgressDialog(ChangePasswordFragment.this);
                if (e != null) {
                    e.printStackTrace();
                }
                ProgressUtils.showError(getActivity(), R.string.error_msg_update_failure);
            }

            // The cached result comes back through this same listener, so a cache miss ends in
            // onRequestFailure via the null-result branch.
            @Override
            public void onRequestNotFound() {
                // The request is no longer pending, e.g. it finished while the fragment was recreated.
                // We are trying to get the result from cache now.
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only while a request is outstanding, so a restored fragment with no
        // key starts idle.
        if (spiceReqCacheKey != null) {
            // Save the request cache key to prevent duplicated requests;
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // OnPasswordChangedListener.
        listener = (OnPasswordChangedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View layout, Bundle savedInstanceState) {
        super.onViewCreated(layout, savedInstanceState);

        // The instruction text shows only when newInstance was given true; it stays hidden when no
        // arguments were set.
        layout.findViewById(R.id.changePasswordMessage).setVisibility(showInstr ? View.VISIBLE : View.GONE);

        // Find the password fields.
        newPasswordLayout = (TextInputLayout) layout.findViewById(R.id.newPasswordLayout);
        newPasswordInput = (EditText) layout.findViewById(R.id.newPasswordInput);
        confirmPasswordLayout = (TextInputLayout) layout.findViewById(R.id.confirmNewPasswordLayout);
        confirmPasswordInput = (EditText) layout.findViewById(R.id.confirmNewPasswordInput);

        // Handle "Done" key events.
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next and a hardware Enter key-down all submit; returning true consumes the
                // event, otherwise the default editor handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    onDoneButtonClicked();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Before we make a request to be sure to have connection to the service.
        spiceMgr.start(getActivity());
        // After recreation this reconnects to the request started before; if it is no longer
        // pending, onRequestNotFound falls back to the cache.
        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        }
    }

    @Override
    public void onStop() {
        // Once all calls have been executed you can stop the service.
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean handled = false;
        // Only the Done item is handled here; other items return false.
        if (R.id.action_done == item.getItemId()) {
            handled = true;
            onDoneButtonClicked();
        }
        return handled;
    }

    private void onDoneButtonClicked() {
        String newPwdFieldText = newPasswordInput.getText().toString();
        // isBlank treats whitespace-only input as missing, and the confirm field is not checked
        // until the new password is present.
        if (StringUtils.isBlank(newPwdFieldText)) {
            newPasswordLayout.setError(getString(R.string.error_msg_new_password_missing));
        } else {
            newPasswordLayout.setError(null);
            String cfmPwdFieldText = confirmPasswordInput.getText().toString();
            if (StringUtils.isBlank(cfmPwdFieldText)) {
                confirmPasswordLayout.setError(getString(R.string.error_msg_confirm_password_missing));
            } else {
                // The comparison is exact and case-sensitive, so "abc" and "abc " do not match;
                // the confirm field is then cleared for re-entry.
                if (!StringUtils.equals(newPwdFieldText, cfmPwdFieldText)) {
                    confirmPasswordLayout.setError(getString(R.string.error_msg_password_not_match));
                    confirmPasswordInput.setText(null);
                } else {
                    confirmPasswordLayout.setError(null);

                    // Hide the keyboard if any.
                    InputMethodManager imeMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imeMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                    ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_password);
                    // The fixed key means every attempt reuses the same cache entry and
                    // pending-request slot.
                    spiceReqCacheKey = "UpdatePwd";
                    // Removing the old cached response first keeps a later getFromCache in
                    // onRequestNotFound from returning an earlier attempt's result.
                    Future updateCacheResult = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
                    try {
                        // Waits at most one second on the UI thread; a timeout or error is ignored
                        // and the request is still sent.
                        updateCacheResult.get(1, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // timeout exception or something else went wrong
                        //   but failure to remove cached object should
                        //   not cause exception here
                        // fall through
                    }
                    UpdatePasswordRequest req = new UpdatePasswordRequest(newPwdFieldText);
                    // ALWAYS_EXPIRED makes RoboSpice ignore any cached data and run the request
                    // over the network, caching the new response under the key.
                    spiceMgr.execute(req, spiceReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, spiceReqListener);
                }
            }
        }
    }

    /**
     * Implemented by the host activity; called once a successful response has been received and
     * the progress dialog dismissed.
     */
    protected interface OnPasswordChangedListener {
        void onPasswordChanged(ChangePasswordFragment fragment);
    }
}
