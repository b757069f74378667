/*
 * Hosts the group info fragment under an app bar and, when the user confirms a leave-group or
 * delete-group dialog, runs the matching API request. The request's cache key is kept in
 * spiceReqCacheKey and saved across recreation. On start the key is used to reattach the shared
 * listener to a request still in flight; if that request is no longer pending, the listener reads
 * its stored response from the cache instead. Success finishes the activity with result 3 (left)
 * or 4 (deleted), chosen by whether the key contains "Members"; a failure shows the matching error
 * message. An edit reported by the fragment finishes with result 5.
 */
package com.valrenex.gps.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.DeleteGroupMembersRequest;
import com.valrenex.tokknox.users.robospice.request.DeleteGroupRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class GroupInfoActivity extends TokKnoxActivity implements
        AlertDialogFragment.OnClickListener, GroupInfoFragment.OnGroupUpdatedListener {

    private static final String TAG = "GroupInfoActivity";

    /**
     * Bundle key under which the outstanding request's cache key survives activity recreation.
     */
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    private SpiceManager spiceMgr;
    private PendingRequestListener<ApiResponse> spiceReqListener;
    /**
     * Null when no leave or delete request is outstanding. Otherwise it is "DeleteGroupMembers"
     * for a leave or "DeleteGroup" for a delete. It identifies the request when executing it,
     * reattaching to it and reading it from the cache.
     */
    private
    @Nullable
    String spiceReqCacheKey;

    public GroupInfoActivity() {
        super();
        // Bound to UserApiService; it is started in onStart and asked to stop in onStop, so
        // requests can only be issued while the activity is started.
        spiceMgr = new SpiceManager(UserApiService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and replacing it again would throw away its restored state. The group id
        // and hide flag are passed on from this activity's intent.
        if (savedInstanceState == null) {
            FragmentManager fragMgr = getSupportFragmentManager();
            fragMgr.beginTransaction()
                    .replace(R.id.fragmentContainer,
                            GroupInfoFragment.newInstance(getIntent().getStringExtra("FragArgKeys.GroupId"),
                            getIntent().getBooleanExtra("FragArgKeys.hideMsgOption", false)),
                            "FRAGMENT_TAG_CONTENT")
                    .commit();
        }
        else {
            // Restored so onStart can find and reattach to a request that was running when the
            // activity was destroyed.
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }

        // A single listener instance is shared by execute, addListenerIfPending and getFromCache,
        // so every route ends in the same success and failure handling.
        spiceReqListener = new PendingRequestListener<ApiResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The action is read from the key before it is cleared: "DeleteGroupMembers"
                // contains "Members", "DeleteGroup" does not. StringUtils.contains returns false
                // for a null key, so that case reports the delete error.
                boolean leaveGroupApi = StringUtils.contains(spiceReqCacheKey, "Members");
                // Clearing the key stops onSaveInstanceState and onStart from tracking this
                // finished request.
                spiceReqCacheKey = null;

                ProgressUtils.dismissProgressDialog(GroupInfoActivity.this);
                if (spiceException != null) {
                    spiceException.printStackTrace();
                }
                ProgressUtils.showError(GroupInfoActivity.this, leaveGroupApi
                        ? R.string.error_msg_leave_group
                        : R.string.error_msg_delete_group);
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                if (response != null) {
                    if (response.isSucceeded()) {
                        ProgressUtils.dismissProgressDialog(GroupInfoActivity.this);
                        boolean leaveGroupApi = StringUtils.contains(spiceReqCacheKey, "Members");
                        spiceReqCacheKey = null;
                        // 3: left the group, 4: deleted the group
                        setResult(leaveGroupApi ? 3 : 4);
                        finish();
                    }
                    else {
                        // A response that arrived but reports failure takes the same error path as
                        // a transport failure.
                        onRequestFailure(null);
                    }
                }
                else {
                    // A null response is what a cache read delivers when nothing was stored under
                    // the key.
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not " +
                            "found. Treat as error.", spiceReqCacheKey);
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestNotFound() {
                // Runs when the request is no longer pending, for example because it finished
                // while the activity was stopped. ALWAYS_RETURNED serves the cached response
                // whatever its age, and that response, or null, then goes through
                // onRequestSuccess.
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey,
                        DurationInMillis.ALWAYS_RETURNED, this);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is saved only while a request is outstanding, so a recreated activity without it
        // does not try to reattach.
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The manager has to be started before the listener lookup below can run.
        spiceMgr.start(this);
        // A key is present only after restoring state or after stopping during a request; the
        // listener is attached again only if the request is still pending.
        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey,
                    spiceReqListener);
        }
    }

    @Override
    public void onStop() {
        // Requests that are still running continue; their results are picked up again through
        // onStart.
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    public void onClick(@NonNull AlertDialogFragment dialogFrag, int whichButton) {
        // The dialog is identified by its title resource, which the fragment sets when it creates
        // each confirmation dialog.
        if (R.string.dialog_leave_group_title == dialogFrag.getTitleResId()) {
            if (DialogInterface.BUTTON_POSITIVE == whichButton) {
                ProgressUtils.showProgressDialog(this, R.string.progress_msg_leave_group);
                // Leaving is done by removing only the current user from the group's members.
                ArrayList<String> myId = new ArrayList<>(1);
                myId.add(Session.getCurrent().getUserId());
                // The key is set before the cache removal and execute, so the listener and saved
                // state refer to this request.
                spiceReqCacheKey = "DeleteGroupMembers";
                // Remove the previous disk cache.
                Future<?> future = spiceMgr.removeDataFromCache(ApiResponse.class,
                        spiceReqCacheKey);
                try {
                    // Waits up to one second for the previous response to be removed, so that an
                    // old stored result cannot be served later through onRequestNotFound. A
                    // timeout or other error is only printed, and the request still goes ahead.
                    future.get(1, TimeUnit.SECONDS);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // ALWAYS_EXPIRED forces a network call instead of reusing a cached response.
                spiceMgr.execute(new DeleteGroupMembersRequest(
                                getIntent().getStringExtra("FragArgKeys.GroupId"), myId),
                        spiceReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, spiceReqListener);
            }
        }
        else if (R.string.dialog_delete_group_title == dialogFrag.getTitleResId()) {
            if (DialogInterface.BUTTON_POSITIVE == whichButton) {
                ProgressUtils.showProgressDialog(this, R.string.progress_msg_delete_group);
                // This key has no "Members", so the listener reports the outcome as a delete.
                spiceReqCacheKey = "DeleteGroup";
                // Remove the previous disk cache.
                Future<?> future = spiceMgr.removeDataFromCache(ApiResponse.class,
                        spiceReqCacheKey);
                try {
                    future.get(1, TimeUnit.SECONDS);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                spiceMgr.execute(new DeleteGroupRequest(
                                getIntent().getStringExtra("FragArgKeys.GroupId")),
                        spiceReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, spiceReqListener);
            }
        }
    }

    @Override
    public void onGroupUpdated(GroupInfoFragment groupInfoFragment) {
        // 5: edited the group
        setResult(5);
        // The caller receives result 5 after a successful edit in UpdateGroupActivity.
        finish();
    }
}
