/*
 * Builds an alert dialog whose message and buttons depend on a single boolean stored in the
 * fragment arguments at creation time. The hosting activity receives this fragment back on
 * confirmation, so it can call isMandatory() to decide how to react.
 */
package com.valrenex.tokknox.update;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valrenex.tokknox.coreui.R;

/**
 * Asks the user to update the app. The optional variant can be put off; the mandatory one can
 * only be confirmed. The confirmation goes to the activity, which must implement
 * OnConfirmationListener.
 */
public class AppUpdateDialogFragment extends DialogFragment {

    public interface OnConfirmationListener {
        void onConfirmation(AppUpdateDialogFragment fragment);
    }

    /**
     * Key under which newInstance stores the flag; isMandatory reads it back from the arguments,
     * which the framework keeps when it recreates the fragment.
     */
    private static final String ARGS_KEY_MANDATORY = "ArgsKey.mandatory";

    /**
     * Create instances through this factory: isMandatory calls getArguments() without a null
     * check, so a fragment built with the bare constructor fails in onCreateDialog.
     */
    public static AppUpdateDialogFragment newInstance(boolean mandatory) {
        Bundle args = new Bundle();
        args.putBoolean(ARGS_KEY_MANDATORY, mandatory);

        AppUpdateDialogFragment frag = new AppUpdateDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    public boolean isMandatory() {
        return getArguments().getBoolean(ARGS_KEY_MANDATORY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_app_update_title)
                .setMessage(isMandatory() ? R.string.dialog_app_update_mandatory_message : R.string.dialog_app_update_optional_message)
                .setPositiveButton(R.string.button_update, new DialogInterface.OnClickListener() {
                    // The cast throws ClassCastException if the host activity does not implement
                    // OnConfirmationListener.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnConfirmationListener) getActivity()).onConfirmation(AppUpdateDialogFragment.this);
                    }
                });
        // The optional dialog adds a "later" button with a null listener, which only dismisses the
        // dialog; the mandatory dialog gets no such button.
        if (!isMandatory()) {
            builder.setNegativeButton(R.string.button_later, null);
        }
        return builder.create();
    }
}
