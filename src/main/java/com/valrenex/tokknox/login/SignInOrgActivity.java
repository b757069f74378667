/*
 * Shows the organizations the signed-in user belongs to and signs into the one they tap. onCreate
 * fills a list fragment through OrgsAdapter, which is fed by an OrgInfoSource listener, and builds
 * a pending-request listener for the sign-in call. onStart starts the spice manager and either
 * reattaches to a sign-in still in flight, found by a cache key restored from saved state, or
 * loads the organizations; onStop undoes this. Every successful path ends in onSignInSucceeded,
 * which stores the session and routes to account setup, password change or the configured home
 * screen; the first two report back through onActivityResult and re-enter it.
 */
package com.valrenex.tokknox.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.notification.NotificationFormatter;
import com.valrenex.tokknox.settings.AccountActivity;
import com.valrenex.tokknox.settings.ChangePasswordActivity;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.users.robospice.request.SignInOrgRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity to sign in an organization.
 *
 */
public class SignInOrgActivity extends TokKnoxActivity {
    private static final String TAG = "SignInOrgActivity";

    /**
     * Bundle key that keeps spiceReqCacheKey across activity recreation, so onStart can reattach
     * to an outstanding sign-in instead of starting over.
     */
    private static final String STATE_KEY_SIGN_IN_ORG_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    /**
     * Intent extra read in onBackPressed; when it is absent the default is true, so back sends the
     * whole task to the background rather than finishing this activity.
     */
    public static final String INTENT_KEY_BACK_BUTTON_MOVE_TASK_TO_BACKGROUND
            = "IntentKey.backButtonMoveTaskToBackground";

    /**
     * Request codes matched in onActivityResult; both lead back into onSignInSucceeded on
     * RESULT_OK.
     */
    private static final int ACTIVITY_REQ_CHANGE_PASSWORD = 2;
    private static final int ACTIVITY_REQ_CODE_UPDATE_ACCOUNT = 3;

    /**
     * Built in the constructor, started in onStart and stopped in onStop; it runs the sign-in
     * request and holds its cached result.
     */
    private SpiceManager spiceMgr;

    /**
     * Source of the organizations the current user belongs to.
     */
    private OrgInfoSource orgInfoSource;
    /**
     * Kept as a field so the same instance added in onStart can be removed in onStop.
     */
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;

    private PendingRequestListener<Session> signInOrgReqListener;
    /**
     * Non-null only while a sign-in request is outstanding: set in signInOrganization and cleared
     * on success or failure.
     */
    private String spiceReqCacheKey;

    public SignInOrgActivity() {
        spiceMgr = new SpiceManager(UserApiService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in_org);

        setUpAppBar(R.id.appBar);

        if (savedInstanceState != null) {
            // A restored key makes onStart reattach to the pending request and skip loading the
            // list.
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_SIGN_IN_ORG_REQ_CACHE_KEY);
        }
        final ListFragment listFrag
                = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.orgList);
        final ListView listView = listFrag.getListView();

        // Remove dividers.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Add footer view to the list to add padding at the end of the list.
        View footerView = getLayoutInflater()
                .inflate(R.layout.material_list_padding, listView, false);
        // The footer is added as not selectable, so taps on it never reach the click listener and
        // every position it gets indexes the adapter.
        listView.addFooterView(footerView, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // parent is the listFragment.getListView()
                Organization desiredOrg = (Organization)
                        listFrag.getListAdapter().getItem(position);

                final Session current = Session.getCurrent();
                // StringUtils.equals is null-safe, so two null ids also count as the same
                // organization.
                if (StringUtils.equals(desiredOrg.getId(), current.getOrgId())) {
                    // No need to sign in again for the same organization.
                    TokKnoxLog.i(TAG, "Current org and selected org are the same: ID %s, name: %s. "
                                    + "Skipped performing sign in again.",
                            current.getOrgId(), desiredOrg.getDisplayName());
                    // Reusing the current session still records the analytics event and routes
                    // onward exactly as a fresh sign-in would.
                    onSignInSucceeded(current);
                } else {
                    signInOrganization(desiredOrg.getId());
                }
            }
        });

        orgInfoSource = new SpiceOrgInfoSource(this);
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
            @Override
            public void onBelongingOrganizationsLoaded(@NonNull OrgInfoSource source,
                                                       @NonNull OrganizationList orgs) {
                // The adapter is created on the first successful load; later loads, such as a
                // retry, reuse it and only replace its data.
                OrgsAdapter adp = (OrgsAdapter) listFrag.getListAdapter();
                if (adp == null) {
                    adp = new OrgsAdapter();
                    listFrag.setListAdapter(adp);
                }
                adp.setOrgs(orgs);
            }

            @Override
            public void onBelongingOrganizationsFailedToLoad(@NonNull OrgInfoSource source,
                                                             Exception error) {
                // The retry action reloads through the same source, so its result arrives at this
                // listener again.
                ProgressUtils.showError(SignInOrgActivity.this,
                        R.string.error_msg_load_belonging_orgs,
                        R.string.action_retry,
                        new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                orgInfoSource.loadBelongingOrganizations();
                            }
                        });
            }
        };

        signInOrgReqListener = new PendingRequestListener<Session>() {

            @Override
            public void onRequestFailure(SpiceException e) {
                // Clearing the key means a later onStart loads the list instead of trying to
                // reattach.
                spiceReqCacheKey = null;
                ProgressUtils.dismissProgressDialog(SignInOrgActivity.this);
                if (e != null) {
                    e.printStackTrace();
                }
                ProgressUtils.showError(SignInOrgActivity.this,
                        R.string.error_msg_sign_in_failure);

            }

            @Override
            public void onRequestSuccess(Session result) {
                if (result != null) {
                    spiceReqCacheKey = null;
                    ProgressUtils.dismissProgressDialog(SignInOrgActivity.this);
                    onSignInSucceeded(result);

                } else {
                    // If result is null, it means cache found but data not found.
                    // Treat it as error.
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. "
                            + "Treat as error.", spiceReqCacheKey);
                    // Reuses the failure path, so the key is cleared, the dialog dismissed and the
                    // error shown.
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestNotFound() {
                // Called when addListenerIfPending finds no running request under the key, as when
                // it finished while the activity was stopped. The result is then read from the
                // cache with ALWAYS_RETURNED, so any age is accepted, and delivered to this same
                // listener; a missing entry arrives as null and becomes a failure.
                spiceMgr.getFromCache(Session.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is registered before loading starts, so the load's result reaches it.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();
        spiceMgr.start(this);

        // While a sign-in is pending the organization list is not loaded here.
        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(Session.class, spiceReqCacheKey, signInOrgReqListener);
        } else {
            // Load belonging organizations asynchronously.
            orgInfoSource.loadBelongingOrganizations();
        }
    }

    @Override
    protected void onStop() {
        // Teardown runs in the reverse order of onStart: the spice manager first, then the source,
        // then its listener.
        spiceMgr.shouldStop();
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is saved only while a request is outstanding; otherwise nothing is written and
        // the restored key stays null.
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_SIGN_IN_ORG_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(INTENT_KEY_BACK_BUTTON_MOVE_TASK_TO_BACKGROUND, true)) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQ_CHANGE_PASSWORD:
                // onSignInSucceeded re-checks the role and the password flag on the current
                // session, so a still incomplete account routes to the required screen again.
                if (Activity.RESULT_OK == resultCode) {
                    onSignInSucceeded(Session.getCurrent());
                }
                break;
            case ACTIVITY_REQ_CODE_UPDATE_ACCOUNT: {
                if (Activity.RESULT_OK == resultCode) {
                    onSignInSucceeded(Session.getCurrent());
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Shows a progress dialog and runs SignInOrgRequest under the fixed key "SignInOrg". Any
     * Session cached under that key is removed first, with a wait of at most one second, so a
     * result left from an earlier sign-in is not picked up by the cache fallback in
     * onRequestNotFound. A timeout or other exception is only printed and the request runs anyway.
     * ALWAYS_EXPIRED makes the request skip any cached value.
     */
    private void signInOrganization(String orgId) {
        ProgressUtils.showProgressDialog(SignInOrgActivity.this,
                R.string.progress_msg_sign_in_org);

        spiceReqCacheKey = "SignInOrg";

        Future<?> future = spiceMgr.removeDataFromCache(Session.class, spiceReqCacheKey);
        try {
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        spiceMgr.execute(new SignInOrgRequest(orgId), spiceReqCacheKey,
                DurationInMillis.ALWAYS_EXPIRED, signInOrgReqListener);
    }

    /**
     * Stores the session as current, records an analytics event, then picks the next screen in a
     * fixed order. An empty or null role opens AccountActivity; otherwise a required password
     * change opens ChangePasswordActivity; otherwise the home activity named in the string
     * resource appconfig_home_activity_class is loaded by reflection and this activity finishes.
     * The first two return through onActivityResult. If the named class does not exist the error
     * is only logged and the user stays on this screen.
     */
    protected void onSignInSucceeded(Session session) {
        Session.setCurrent(this, session);

        // Send analytics event.
        recordAnalyticsEvent("account",
                "signInOrSwitchToOrg",
                String.format("%s (%s)", session.getOrgName(), session.getOrgId()));

        // Open up next activity.
        if (StringUtils.isEmpty(session.getRole())) {
            final Intent intent = new Intent(this, AccountActivity.class);
            startActivityForResult(intent, ACTIVITY_REQ_CODE_UPDATE_ACCOUNT);
        } else if (session.isRequiredToChangePassword()) {
            //To set password.
            final Intent intent = new Intent(this, ChangePasswordActivity.class);
            // Extra read by ChangePasswordActivity.
            intent.putExtra(ChangePasswordActivity.EXTRA_SHOW_MESSAGE, true);
            intent.setFlags(
                      Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, ACTIVITY_REQ_CHANGE_PASSWORD);
        } else {
            // Declared outside the try block so the catch can log the class name that failed.
            String className = null;
            try {
                className = getString(R.string.appconfig_home_activity_class);
                Intent intent = new Intent(this, Class.forName(className));
                intent.setFlags(
                          Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finishing comes only after startActivity, and is skipped when the class lookup
                // throws.
                finish();
            } catch (ClassNotFoundException e) {
                TokKnoxLog.e(TAG, "Class %s specified in field "
                        + "\"appconfig_home_activity_class\" not found!", className);
            }
        }
    }

    /**
     * List adapter over an OrganizationList that is sorted by display name when set; before the
     * first setOrgs it is empty.
     */
    private static class OrgsAdapter extends BaseAdapter {

        private OrganizationList orgs;

        public void setOrgs(OrganizationList orgs) {
            this.orgs = orgs;

            // Lists of zero or one item need no sort; a null list leaves the adapter empty.
            if (this.orgs != null && this.orgs.size() > 1) {
                // Sorts the caller's list in place. Non-null names come first in String.compareTo
                // order, which is case-sensitive; null organizations or names sort last and tie
                // with each other. For example, names "b", null and "A" become "A", "b", null,
                // because 'A' (65) sorts before 'b' (98).
                Collections.sort(this.orgs, new Comparator<Organization>() {
                    @Override
                    public int compare(Organization lhs, Organization rhs) {
                        String lhsName = lhs != null ? lhs.getDisplayName() : null;
                        String rhsName = rhs != null ? rhs.getDisplayName() : null;

                        if (lhsName != null && rhsName != null) {
                            return lhsName.compareTo(rhsName);
                        } else if (lhsName != null) {
                            return -1;
                        } else if (rhsName != null) {
                            return 1;
                        }

                        return 0;
                    }
                });
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 0 before any data, so getItem and getView are only asked for positions below
            // the list size.
            return orgs != null ? orgs.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return orgs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so it changes whenever a reload resorts the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view; the holder stored in the tag
            // saves repeated findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_sign_in_org, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.orgName = (TextView) convertView.findViewById(R.id.textPrimary);
                holder.orgDesc = (TextView) convertView.findViewById(R.id.textSecondary);
                holder.unreadMsgCount = (TextView) convertView.findViewById(R.id.unreadMsgCount);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Organization org = orgs.get(position);
            holder.orgName.setText(org.getDisplayName());
            String desc = org.getDescription();
            if (StringUtils.isNotBlank(desc)) {
                holder.orgDesc.setText(desc);
                holder.orgDesc.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the description line entirely when it is blank or whitespace-only.
                holder.orgDesc.setVisibility(View.GONE);
            }

            String unreadCountText = NotificationFormatter.formatCount(org.getUnreadCount());
            // A null or empty formatted count hides the badge with INVISIBLE, which keeps its
            // space so rows stay aligned.
            if (TextUtils.isEmpty(unreadCountText)) {
                holder.unreadMsgCount.setVisibility(View.INVISIBLE);
            } else {
                holder.unreadMsgCount.setVisibility(View.VISIBLE);
                holder.unreadMsgCount.setText(unreadCountText);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView orgName;
            public TextView orgDesc;
            public TextView unreadMsgCount;
        }
    }
}
