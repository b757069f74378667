/*
 * Shows a spinning progress dialog whose message lives in the fragment arguments. setMessage
 * writes new text into those arguments as well as onto the live dialog, so a dialog rebuilt after
 * recreation shows the latest message, not the first.
 */
package com.valrenex.tokknox.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog with a message. The message survives recreation.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "FragArgKeys.message";

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, so no progress count is shown.
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        return dialog;
    }

    /**
     * Replaces the message, also on a dialog that is already showing.
     */
    public void setMessage(String message) {
        // Relies on the arguments being present, which newInstance always sets.
        getArguments().putString(ARG_MESSAGE, message);
        Dialog dialog = getDialog();
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).setMessage(message);
        }
    }
}
