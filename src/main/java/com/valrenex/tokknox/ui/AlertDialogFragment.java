/*
 * Shows a message dialog whose title, message and up to three buttons are string resource IDs kept
 * in the fragment arguments, so they survive recreation. onCreateDialog reads each ID and skips
 * any that is -1. Each shown button reports through onClick, which hands the click to the first of
 * three targets that can take it: the set listener, the parent fragment, or the activity.
 */
package com.valrenex.tokknox.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

/**
 * A question with up to three buttons, given as string resource IDs (-1 for a button that is not
 * shown). A click goes to the listener set with setListener, else to the parent fragment, else to
 * the activity, whichever implements {@link OnClickListener}.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_TITLE = "FragArgKeys.title";
    private static final String ARG_MESSAGE = "FragArgKeys.message";
    private static final String ARG_POSITIVE = "FragArgKeys.positive";
    private static final String ARG_NEUTRAL = "FragArgKeys.neutral";
    private static final String ARG_NEGATIVE = "FragArgKeys.negative";

    public interface OnClickListener {
        /**
         * @param which one of the DialogInterface.BUTTON_* constants
         */
        void onClick(AlertDialogFragment dialog, int which);
    }

    /**
     * Held only in memory; after recreation it is null until set again, and clicks meanwhile fall
     * back to the parent fragment or the activity.
     */
    private OnClickListener listener;

    public static AlertDialogFragment newInstance(int titleResId, int messageResId, int positiveResId,
                                                  int neutralResId, int negativeResId) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(createArguments(titleResId, messageResId, positiveResId, neutralResId, negativeResId));
        return fragment;
    }

    /**
     * The arguments newInstance gives, for subclasses that add their own.
     */
    protected static Bundle createArguments(int titleResId, int messageResId, int positiveResId,
                                            int neutralResId, int negativeResId) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_MESSAGE, messageResId);
        args.putInt(ARG_POSITIVE, positiveResId);
        args.putInt(ARG_NEUTRAL, neutralResId);
        args.putInt(ARG_NEGATIVE, negativeResId);
        return args;
    }

    public int getTitleResId() {
        // Returns -1 when no title was given, the same value onCreateDialog treats as no title.
        return getArguments().getInt(ARG_TITLE, -1);
    }

    /**
     * Not kept across recreation; the owner sets it again.
     */
    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An argument left out and one passed as -1 read the same, so either hides that part.
        int resId = args.getInt(ARG_TITLE, -1);
        if (resId != -1) {
            builder.setTitle(resId);
        }
        resId = args.getInt(ARG_MESSAGE, -1);
        if (resId != -1) {
            builder.setMessage(resId);
        }
        resId = args.getInt(ARG_POSITIVE, -1);
        if (resId != -1) {
            // All three buttons share this fragment as their click handler, and which tells them
            // apart.
            builder.setPositiveButton(resId, this);
        }
        resId = args.getInt(ARG_NEUTRAL, -1);
        if (resId != -1) {
            builder.setNeutralButton(resId, this);
        }
        resId = args.getInt(ARG_NEGATIVE, -1);
        if (resId != -1) {
            builder.setNegativeButton(resId, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OnClickListener target = listener;
        Fragment parent = getParentFragment();
        // The parent fragment is checked only when no listener was set, and the activity only when
        // neither of those applies.
        if (target == null && parent instanceof OnClickListener) {
            target = (OnClickListener) parent;
        }
        if (target == null && getActivity() instanceof OnClickListener) {
            target = (OnClickListener) getActivity();
        }
        // With no target found the click is dropped, though the dialog still closes as AlertDialog
        // buttons do by default.
        if (target != null) {
            target.onClick(this, which);
        }
    }
}
