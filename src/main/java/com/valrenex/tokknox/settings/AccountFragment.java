/*
 * Lets the signed-in user edit their own account. onStart starts the users source and the
 * SpiceManager, then either reattaches to an update still in flight or loads the user. The loaded
 * user fills the form, flips the view switcher and reveals Done. Done builds the new info, swaps
 * the session's role and runs one update under a fixed cache key. Success stores the session,
 * drops the cached user and tells the host activity, while failure puts the old role back. The
 * cache key and old role are saved with instance state, so an update survives recreation of the
 * fragment.
 */
package com.valrenex.tokknox.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.robospice.request.UpdateMyInfoRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Account editor of the signed-in user. It loads the user, fills the form through onUserLoaded,
 * and on Done saves what createNewInfo builds through UpdateMyInfoRequest. The role of the new
 * info is put in the session first, since the request sends the session's role. The host activity
 * implements {@link OnAccountUpdatedListener}.
 */
public class AccountFragment extends Fragment {
    private static final String TAG = "AccountFrag";
    private static final String STATE_KEY_USER_LOADED = "StateKey.UserLoaded";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";
    private static final String STATE_KEY_OLD_ROLE = "StateKey.oldRole";
    /**
     * Address lines are stored in one string, joined by this separator, as the profile editor
     * does.
     */
    private static final String ADDRESS_SEPARATOR = "=//=";

    public interface OnAccountUpdatedListener {
        void onAccountUpdated(AccountFragment fragment);
    }

    protected EditText addressLine1EditText;
    protected EditText addressLine2EditText;
    protected EditText addressLine3EditText;
    protected EditText officePhoneEditText;
    protected EditText homePhoneEditText;

    /**
     * Started in onStart and told to stop in onStop, so its listener is attached again after each
     * restart.
     */
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    private SpiceUsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    private ViewSwitcher viewSwitcher;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText nicknameEditText;
    private TextView emailText;
    private EditText mobilePhoneEditText;
    /**
     * The loaded user, whose ID and extras the new info keeps; null until loaded.
     */
    private User currentUser;
    /**
     * Gates both the Done item and the first load: it stays false until a user is loaded, so a
     * restart after loading does not reload the form over the user's edits.
     */
    private boolean userLoaded;
    /**
     * Non-null while an update may still be pending; onStart reattaches to it.
     */
    private String spiceReqCacheKey;
    /**
     * The session's role before the update, restored when the update fails.
     */
    private String oldRole;
    /**
     * One listener serves three cases: a fresh update, reattachment to a pending one, and a cache
     * read of a finished one. All three end in the same success or failure handling.
     */
    private PendingRequestListener<ApiResponse> spiceReqListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Both values come back only if an update was in flight when the state was saved;
        // otherwise they stay null.
        if (savedInstanceState != null) {
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
            oldRole = savedInstanceState.getString(STATE_KEY_OLD_ROLE);
        }
        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUserLoaded(UsersSource source, User user) {
                // createNewInfo later copies this user's role and extras, which is why Done waits
                // for this point.
                currentUser = user;
                userLoaded = true;
                AccountFragment.this.onUserLoaded(user);
                // Child 0 shows until the first load; the check makes the switch happen once, and
                // a later load with child 1 already showing leaves it as is.
                if (viewSwitcher.getDisplayedChild() == 0) {
                    viewSwitcher.showNext();
                }
                // Rebuilds the menu, so onPrepareOptionsMenu now shows Done.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onUserNotFound(UsersSource source, String userId) {
                // The Retry action asks the users source for the same session user again.
                ProgressUtils.showError(getActivity(), R.string.error_msg_user_not_found,
                        R.string.action_retry, new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                loadUser();
                            }
                        });
            }
        };
        spiceReqListener = new PendingRequestListener<ApiResponse>() {
            @Override
            public void onRequestSuccess(ApiResponse result) {
                // A reply that is missing or not "OK" is handled exactly like a transport failure,
                // including the role rollback.
                if (result != null && result.isSucceeded()) {
                    spiceReqCacheKey = null;
                    ProgressUtils.dismissProgressDialog(AccountFragment.this);
                    // Stores the session with its new role.
                    Session.setCurrent(getActivity(), Session.getCurrent());
                    // The cached copy of this user still holds the old values, so it is dropped
                    // and the next load fetches the saved info; the host activity is then cast to
                    // OnAccountUpdatedListener, which it must implement.
                    usersSource.removeUserCache(Session.getCurrent().getUserId());
                    ((OnAccountUpdatedListener) getActivity()).onAccountUpdated(AccountFragment.this);
                } else {
                    // Passing null tells onRequestFailure there is no exception to print.
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                // Clearing the key means a later onStart no longer tries to reattach to this
                // finished update.
                spiceReqCacheKey = null;
                ProgressUtils.dismissProgressDialog(AccountFragment.this);
                if (exception != null) {
                    exception.printStackTrace();
                }
                // Undoes the role swap made in updateInfo, so the session again holds the role it
                // had before Done was tapped.
                Session.getCurrent().setRole(oldRole);
                ProgressUtils.showError(getActivity(), R.string.error_msg_update_failure);
            }

            @Override
            public void onRequestNotFound() {
                // Reached when the update is neither pending nor running, for example because it
                // finished while the fragment was stopped. The stored reply is read back with no
                // age limit and fed to this same listener; a null result ends in the failure path.
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The old role is saved only alongside a pending key, because its only use is rolling back
        // that update.
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
            outState.putString(STATE_KEY_OLD_ROLE, oldRole);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_account, container, false);
        viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
        firstNameEditText = (EditText) layout.findViewById(R.id.firstName);
        lastNameEditText = (EditText) layout.findViewById(R.id.lastName);
        nicknameEditText = (EditText) layout.findViewById(R.id.nickname);
        emailText = (TextView) layout.findViewById(R.id.email);
        mobilePhoneEditText = (EditText) layout.findViewById(R.id.mobilePhone);
        officePhoneEditText = (EditText) layout.findViewById(R.id.workPhone);
        homePhoneEditText = (EditText) layout.findViewById(R.id.homePhone);
        addressLine1EditText = (EditText) layout.findViewById(R.id.addressLine1);
        addressLine2EditText = (EditText) layout.findViewById(R.id.addressLine2);
        addressLine3EditText = (EditText) layout.findViewById(R.id.addressLine3);
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Done stays hidden until a user is loaded, since createNewInfo reads the loaded user's
        // role and extras.
        menu.findItem(R.id.action_done).setVisible(userLoaded);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_done == item.getItemId()) {
            updateInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is added before the source starts, and onStop removes it after the source
        // stops.
        usersSource.addListener(usersSourceListener);
        usersSource.start();
        spiceMgr.start(getActivity());
        // A pending update takes precedence over loading: reattaching delivers its result to
        // spiceReqListener, or onRequestNotFound reads it from the cache.
        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        } else if (!userLoaded) {
            loadUser();
        }
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart in reverse, and finishes before the superclass call.
        spiceMgr.shouldStop();
        usersSource.stop();
        usersSource.removeListener(usersSourceListener);
        super.onStop();
    }

    private void loadUser() {
        usersSource.load(Session.getCurrent().getUserId(), false);
    }

    /**
     * Fills the form from the loaded user. Subclasses add their own fields after calling this.
     */
    protected void onUserLoaded(User user) {
        firstNameEditText.setText(user.getFirstName());
        lastNameEditText.setText(user.getLastName());
        nicknameEditText.setText(user.getDisplayName());
        emailText.setText(user.getEmail());
        mobilePhoneEditText.setText(user.getMobilePhoneNumber());
        officePhoneEditText.setText(user.getWorkPhoneNumber());
        homePhoneEditText.setText(user.getHomePhoneNumber());
        String address = user.getAddress();
        // A blank address leaves the three address lines as the layout left them.
        if (StringUtils.isNotBlank(address)) {
            // A fourth part written by the profile editor (the zip code) joins the third line.
            String[] tokens = address.split(ADDRESS_SEPARATOR, 3);
            // The separator holds no regex metacharacters, so split matches it literally. With
            // limit 3, "12 Main St=//=Apt 4=//=Springfield=//=12345" gives "12 Main St", "Apt 4"
            // and "Springfield=//=12345".
            addressLine1EditText.setText(tokens[0]);
            if (tokens.length > 1) {
                addressLine2EditText.setText(tokens[1]);
            }
            if (tokens.length > 2) {
                addressLine3EditText.setText(tokens[2].replace(ADDRESS_SEPARATOR, " ").trim());
            }
        }
    }

    /**
     * Builds the info to save from the form. It keeps the loaded user's role and extras, which
     * subclasses may change.
     */
    protected User createNewInfo() {
        User u = new User();
        // The ID comes from the session, not from the loaded user.
        u.setUserId(Session.getCurrent().getUserId());
        u.setFirstName(firstNameEditText.getText().toString().trim());
        u.setLastName(lastNameEditText.getText().toString().trim());
        u.setDisplayName(nicknameEditText.getText().toString().trim());
        u.setMobilePhoneNumber(mobilePhoneEditText.getText().toString().trim());
        u.setWorkPhoneNumber(officePhoneEditText.getText().toString().trim());
        u.setHomePhoneNumber(homePhoneEditText.getText().toString().trim());
        u.setAddress(addressLine1EditText.getText().toString().trim() + ADDRESS_SEPARATOR
                + addressLine2EditText.getText().toString().trim() + ADDRESS_SEPARATOR
                + addressLine3EditText.getText().toString().trim());
        // updateInfo copies this role into the session before sending, so a subclass that changes
        // it here changes the role the request sends.
        u.setRole(currentUser.getRole());
        // Each extra is copied key by key; a null map leaves the new info without extras.
        Map<String, Object> extras = currentUser.getAllExtras();
        if (extras != null) {
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                u.setExtras(e.getKey(), e.getValue());
            }
        }
        return u;
    }

    private void updateInfo() {
        User newInfo = createNewInfo();
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_account);
        // The key is fixed, so only one update at a time is tracked and reattached across
        // recreation.
        spiceReqCacheKey = "UpdateAccount";
        // Without this removal, onRequestNotFound could read a reply cached by an earlier update
        // as the answer to this one.
        Future<?> future = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
        try {
            // Waits at most one second for the removal; a timeout or any other error is only
            // printed, and the update goes ahead.
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // UpdateMyInfoRequest sends the session's role, so the chosen role goes there first.
        Session session = Session.getCurrent();
        // Captured before the swap, so onRequestFailure can restore it.
        oldRole = session.getRole();
        session.setRole(newInfo.getRole());
        TokKnoxLog.i(TAG, "Updating account of %s with role %s", session.getUsername(), newInfo.getRole());
        // ALWAYS_EXPIRED keeps cached data from answering the request, so it is run rather than
        // served from the cache.
        spiceMgr.execute(new UpdateMyInfoRequest(getActivity(), newInfo, null),
                spiceReqCacheKey,
                DurationInMillis.ALWAYS_EXPIRED,
                spiceReqListener);
    }
}
