package com.valrenex.gps.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.ThumbnailUtils;

/**
 * Shows a user's name, email and avatar. It finishes with result 1 when the user was removed from
 * the organization, and on Back with result 2 when the user's newcomer status was cleared, each
 * with the user's ID.
 */
public class UserInfoActivity extends TokKnoxActivity implements
        BaseUserInfoFragment.OnNewcomerStatusClearedListener, BaseUserInfoFragment.OnUserRemovedListener,
        AlertDialogFragment.OnClickListener {

    private static final String STATE_KEY_NEWCOMER_STATUS_CLEARED = "StateKey.newcomerStatusCleared";

    private boolean newcomerStatusCleared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        if (null == savedInstanceState) {
            Bundle args = new Bundle();
            UserInfoFragment.addFragmentArguments(args, getIntent().getStringExtra("FragArgKeys.UserId"),
                    getIntent().getBooleanExtra("FragArgKeys.hideMsgOption", false),
                    getIntent().getBooleanExtra("FragArgKeys.hideDelOption", false));
            UserInfoFragment frag = new UserInfoFragment();
            frag.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, frag, "ContentFragment").commit();
        } else {
            newcomerStatusCleared = savedInstanceState.getBoolean(STATE_KEY_NEWCOMER_STATUS_CLEARED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_NEWCOMER_STATUS_CLEARED, newcomerStatusCleared);
    }

    @Override
    public void onBackPressed() {
        if (newcomerStatusCleared) {
            setResult(2, new Intent().putExtra("FragArgKeys.UserId", getIntent().getStringExtra("FragArgKeys.UserId")));
        }
        super.onBackPressed();
    }

    @Override
    public void onNewcomerStatusCleared(@NonNull BaseUserInfoFragment fragment, @NonNull User user) {
        newcomerStatusCleared = true;
    }

    @Override
    public void onUserRemoved(@NonNull BaseUserInfoFragment fragment, @NonNull User user) {
        setResult(1, new Intent().putExtra("FragArgKeys.UserId", getIntent().getStringExtra("FragArgKeys.UserId")));
        finish();
    }

    @Override
    public void onClick(@NonNull AlertDialogFragment dialogFrag, int whichButton) {
        if (R.string.dialog_remove_org_user_title == dialogFrag.getTitleResId()
                && DialogInterface.BUTTON_POSITIVE == whichButton) {
            ((BaseUserInfoFragment) getSupportFragmentManager().findFragmentByTag("ContentFragment"))
                    .removeUserFromOrganization();
        }
    }

    /**
     * Shows the user in a single user row.
     */
    public static class UserInfoFragment extends BaseUserInfoFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.users_list_item, container, false);
            layout.findViewById(R.id.selectionIndicator).setVisibility(View.GONE);
            layout.findViewById(R.id.newcomerStatus).setVisibility(View.GONE);
            ThumbnailUtils.loadUserAvatar(getActivity(), userId, (ImageView) layout.findViewById(R.id.avatar));
            return layout;
        }

        @Override
        protected void onUserLoaded() {
            super.onUserLoaded();
            View layout = getView();
            if (null != layout) {
                ((TextView) layout.findViewById(R.id.name)).setText(UserFormatter.formatName(user));
                ((TextView) layout.findViewById(R.id.description)).setText(user.getEmail());
            }
        }
    }
}
