/*
 * Shows the account menu, titled with the user's display name. onCreateDialog builds a list of
 * label resource IDs, adding switch organization first only when the arguments allow it. The click
 * handler maps the tapped row back through that same list, so rows and actions stay in step
 * whether two or three rows show. Cancel only closes the dialog.
 */
package com.valrenex.tokknox.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valrenex.tokknox.coreui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The account menu: switch organization (when offered), settings, or sign out. The choice goes to
 * the activity, which must implement DecisionListener.
 */
public class ConfirmSignOutDialog extends DialogFragment {

    public interface DecisionListener {
        void onSwitchOrganization(ConfirmSignOutDialog dialog);

        void onSignOut(ConfirmSignOutDialog dialog);

        void onSettings(ConfirmSignOutDialog dialog);
    }

    private static final String ARGS_KEY_DISPLAY_NAME = "ArgsKey.displayName";
    private static final String ARGS_KEY_SWITCH_ORG = "ArgsKey.allowSwitchOrg";

    public static ConfirmSignOutDialog newInstance(String displayName, boolean allowSwitchOrganization) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_DISPLAY_NAME, displayName);
        args.putBoolean(ARGS_KEY_SWITCH_ORG, allowSwitchOrganization);

        ConfirmSignOutDialog dlg = new ConfirmSignOutDialog();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Integer> choices = new ArrayList<>(3);
        // With switching allowed the rows are switch, settings and sign out; without it they are
        // settings and sign out, so row 0 means a different action in each case.
        if (getArguments().getBoolean(ARGS_KEY_SWITCH_ORG)) {
            choices.add(R.string.action_switch_organization);
        }
        choices.add(R.string.action_settings);
        choices.add(R.string.action_sign_out);

        CharSequence[] labels = new CharSequence[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(choices.get(i));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARGS_KEY_DISPLAY_NAME))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast throws if the activity does not implement DecisionListener.
                        DecisionListener listener = (DecisionListener) getActivity();
                        // Looks up the resource ID instead of trusting the position: for example,
                        // row 1 is settings when switching is shown and sign out when it is not.
                        int choice = choices.get(which);
                        if (choice == R.string.action_switch_organization) {
                            listener.onSwitchOrganization(ConfirmSignOutDialog.this);
                        } else if (choice == R.string.action_settings) {
                            listener.onSettings(ConfirmSignOutDialog.this);
                        } else {
                            listener.onSignOut(ConfirmSignOutDialog.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
