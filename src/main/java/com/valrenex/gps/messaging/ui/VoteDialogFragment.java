/*
 * Shows a poll's options as a single- or multi-choice list and reports the final choices on
 * confirm. The option texts and initial selections come from the arguments, and the working
 * choices array is saved across recreation. The positive button hands that array, indexed like the
 * options, to the listener the owner set; cancel reports nothing.
 */
package com.valrenex.gps.messaging.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valrenex.gps.library.R;

/**
 * Lets the user choose the options of a poll to vote for: one option, or several when the poll
 * allows it. The choices start as the user's current votes.
 */
public class VoteDialogFragment extends DialogFragment {

    public interface Listener {
        /**
         * userChoices has one entry per option, in option order; true means voted for.
         */
        void onVote(@NonNull VoteDialogFragment fragment, @NonNull String messageId, boolean[] userChoices);
    }

    private static final String ARG_MESSAGE_ID = "FragArgKeys.messageId";
    private static final String ARG_OPTIONS = "FragArgKeys.options";
    private static final String ARG_SELECTIONS = "FragArgKeys.selections";
    private static final String ARG_MULTIPLE = "FragArgKeys.multiple";
    /**
     * Saved key for the working choices, so toggles made before a rotation survive it.
     */
    private static final String STATE_KEY_CHOICES = "StateKey.choices";

    private Listener listener;
    /**
     * Working selection; the click handlers write into it, and it is what onVote receives.
     */
    private boolean[] choices;

    public static VoteDialogFragment newInstance(String messageId, String[] optionTexts, boolean[] selections,
                                                 boolean multipleAllowed) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE_ID, messageId);
        args.putStringArray(ARG_OPTIONS, optionTexts);
        args.putBooleanArray(ARG_SELECTIONS, selections);
        args.putBoolean(ARG_MULTIPLE, multipleAllowed);
        VoteDialogFragment fragment = new VoteDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Not kept across recreation; the owner sets it again.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Saved state takes precedence over the initial selections. Cloning keeps the user's
        // toggles out of the argument array, so a fresh dialog starts again from the current
        // votes. The selections array must be as long as the options array.
        choices = savedInstanceState != null ? savedInstanceState.getBooleanArray(STATE_KEY_CHOICES)
                : args.getBooleanArray(ARG_SELECTIONS).clone();
        String[] options = args.getStringArray(ARG_OPTIONS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_vote_title)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.button_vote, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, for example after recreation before the owner
                        // calls setListener, the vote is silently dropped.
                        if (listener != null) {
                            listener.onVote(VoteDialogFragment.this, args.getString(ARG_MESSAGE_ID), choices);
                        }
                    }
                });
        if (args.getBoolean(ARG_MULTIPLE)) {
            // The dialog draws its check marks from the same array, and each tap writes the new
            // state back into it.
            builder.setMultiChoiceItems(options, choices, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    choices[which] = isChecked;
                }
            });
        } else {
            // Preselects the first true entry, for example 1 for {false, true, true}, or nothing
            // (-1) when no entry is true.
            int checked = -1;
            for (int i = 0; i < choices.length; ++i) {
                if (choices[i]) {
                    checked = i;
                    break;
                }
            }
            builder.setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A tap clears every other entry, so a single-choice poll never reports more
                    // than one true value.
                    for (int i = 0; i < choices.length; ++i) {
                        choices[i] = (i == which);
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the array as the user left it, including edits not yet confirmed.
        outState.putBooleanArray(STATE_KEY_CHOICES, choices);
    }
}
