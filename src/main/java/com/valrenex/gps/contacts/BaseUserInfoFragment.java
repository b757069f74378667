package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.robospice.request.ClearNewcomerStatusRequest;
import com.valrenex.tokknox.users.robospice.request.RemoveOrgUserRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads the user named in the arguments and offers the actions on that user: messaging, and for
 * staff, removing the user from the organization and clearing a newcomer's status. Subclasses
 * display the user. The hosting activity receives the outcome of the actions when it implements
 * {@link OnUserRemovedListener} and {@link OnNewcomerStatusClearedListener}, and it must pass the
 * clicks of the remove dialog on to {@link #removeUserFromOrganization()}.
 */
public abstract class BaseUserInfoFragment extends Fragment {

    public interface OnNewcomerStatusClearedListener {
        void onNewcomerStatusCleared(@NonNull BaseUserInfoFragment fragment, @NonNull User user);
    }

    public interface OnUserRemovedListener {
        void onUserRemoved(@NonNull BaseUserInfoFragment fragment, @NonNull User user);
    }

    private static final String TAG = "BaseUserInfoFrag";

    protected String userId;
    protected User user;
    protected boolean hideMessageOption;
    protected boolean hideDeleteOption;
    private boolean newcomerStatusCleared;

    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    private OnUserRemovedListener onUserRemovedListener;
    private OnNewcomerStatusClearedListener onNewcomerStatusClearedListener;

    protected static void addFragmentArguments(Bundle args, String userId, boolean hideMessageOption,
            boolean hideDeleteOption) {
        args.putString("FragArgKeys.UserId", userId);
        args.putBoolean("FragArgKeys.hideMsgOption", hideMessageOption);
        args.putBoolean("FragArgKeys.hideDelOption", hideDeleteOption);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnUserRemovedListener) {
            onUserRemovedListener = (OnUserRemovedListener) activity;
        }
        if (activity instanceof OnNewcomerStatusClearedListener) {
            onNewcomerStatusClearedListener = (OnNewcomerStatusClearedListener) activity;
        }
    }

    @Override
    public void onDetach() {
        onUserRemovedListener = null;
        onNewcomerStatusClearedListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        userId = args.getString("FragArgKeys.UserId");
        hideMessageOption = args.getBoolean("FragArgKeys.hideMsgOption");
        hideDeleteOption = args.getBoolean("FragArgKeys.hideDelOption");

        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUserLoaded(UsersSource source, User loadedUser) {
                if (StringUtils.equals(userId, loadedUser.getUserId())) {
                    user = loadedUser;
                    BaseUserInfoFragment.this.onUserLoaded();
                }
            }

            @Override
            public void onUserNotFound(UsersSource source, String id) {
                TokKnoxLog.e(TAG, "User with ID %s is not found", id);
                BaseUserInfoFragment.this.onUserNotFound();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        usersSource.addListener(usersSourceListener);
        ((SpiceUsersSource) usersSource).start();
        spiceMgr.start(getActivity());
        if (null == user) {
            usersSource.load(userId, false);
        }
    }

    @Override
    public void onStop() {
        spiceMgr.shouldStop();
        ((SpiceUsersSource) usersSource).stop();
        usersSource.removeListener(usersSourceListener);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_user_info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only staff manage the organization's users
        boolean manager = null != user && StringUtils.equals("staff", Session.getCurrent().getRole());
        menu.findItem(R.id.action_delete).setVisible(manager && !hideDeleteOption);
        menu.findItem(R.id.action_clear_newcomer).setVisible(manager && user.isNewcomer()
                && !newcomerStatusCleared);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_delete == item.getItemId()) {
            // The click goes to the hosting activity, which calls removeUserFromOrganization()
            AlertDialogFragment.newInstance(R.string.dialog_remove_org_user_title,
                    R.string.dialog_remove_org_user_message, R.string.button_remove, -1,
                    android.R.string.cancel).show(getChildFragmentManager(), "RemoveUserDialog");
            return true;
        }
        if (R.id.action_clear_newcomer == item.getItemId()) {
            clearNewcomerStatus();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the user has been loaded into {@link #user}.
     */
    protected void onUserLoaded() {
        getActivity().supportInvalidateOptionsMenu();
    }

    protected void onUserNotFound() {
        ProgressUtils.showError(getActivity(), R.string.error_msg_user_not_found);
    }

    /**
     * Opens the chat with the user, in the activity named by the configuration.
     */
    protected void startChatActivity() {
        String clazzName = getString(R.string.appconfig_messaging_chat_activity_class);
        Intent intent;
        try {
            intent = new Intent(getActivity(), Class.forName(clazzName));
        } catch (ClassNotFoundException e) {
            TokKnoxLog.e(TAG, "Class %s specified in config \"appconfig_messaging_chat_activity_class\" not found!",
                    clazzName);
            return;
        }
        intent.putExtra("FragArgKeys.Chat.OtherPartyId", userId)
                .putExtra("FragArgKeys.Chat.IsGroup", false)
                .putExtra("FragArgKeys.Chat.Name", UserFormatter.formatName(user));
        startActivity(intent);
    }

    public void removeUserFromOrganization() {
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_remove_org_user);
        spiceMgr.execute(new RemoveOrgUserRequest(userId), new RequestListener<ApiResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                ProgressUtils.dismissProgressDialog(BaseUserInfoFragment.this);
                ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_remove_org_user);
            }

            @Override
            public void onRequestSuccess(ApiResponse result) {
                ProgressUtils.dismissProgressDialog(BaseUserInfoFragment.this);
                usersSource.removeUserCache(userId);
                if (null != onUserRemovedListener) {
                    onUserRemovedListener.onUserRemoved(BaseUserInfoFragment.this, user);
                }
            }
        });
    }

    private void clearNewcomerStatus() {
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_clear_newcomer_status);
        spiceMgr.execute(new ClearNewcomerStatusRequest(userId), new RequestListener<ApiResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                ProgressUtils.dismissProgressDialog(BaseUserInfoFragment.this);
                ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_clear_newcomer_status);
            }

            @Override
            public void onRequestSuccess(ApiResponse result) {
                ProgressUtils.dismissProgressDialog(BaseUserInfoFragment.this);
                newcomerStatusCleared = true;
                usersSource.removeUserCache(userId);
                getActivity().supportInvalidateOptionsMenu();
                if (null != onNewcomerStatusClearedListener) {
                    onNewcomerStatusClearedListener.onNewcomerStatusCleared(BaseUserInfoFragment.this, user);
                }
            }
        });
    }
}
