/*
 * Builds a confirmation dialog for ending a poll, with end and cancel buttons. The poll's message
 * ID rides in the fragment arguments, so it survives recreation and can be read back with
 * getMessageId when the user answers.
 */
package com.valrenex.gps.messaging.ui;

import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.ui.AlertDialogFragment;

/**
 * Asks the user to confirm ending a poll; the poll's message ID travels with the dialog.
 */
public class EndPollDialogFragment extends AlertDialogFragment {

    private static final String ARG_MESSAGE_ID = "FragArgKeys.messageId";

    public static EndPollDialogFragment newInstance(String messageId) {
        Bundle args = createArguments(R.string.dialog_end_poll_title, R.string.dialog_end_poll_message,
                R.string.button_end_poll, -1, android.R.string.cancel);
        // Added to the arguments that createArguments built for the dialog text and buttons.
        args.putString(ARG_MESSAGE_ID, messageId);
        EndPollDialogFragment fragment = new EndPollDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public String getMessageId() {
        // Reads the ID back from the arguments set in newInstance.
        return getArguments().getString(ARG_MESSAGE_ID);
    }
}
