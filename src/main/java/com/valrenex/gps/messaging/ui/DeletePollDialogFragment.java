/*
 * Builds a confirmation dialog for deleting a poll, with delete and cancel buttons. The poll's
 * message ID is stored in the fragment arguments, so it survives recreation and can be read back
 * with getMessageId when the user answers.
 */
package com.valrenex.gps.messaging.ui;

import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.ui.AlertDialogFragment;

/**
 * Asks the user to confirm deleteing a poll; the poll's message ID travels with the dialog.
 */
public class DeletePollDialogFragment extends AlertDialogFragment {

    private static final String ARG_MESSAGE_ID = "FragArgKeys.messageId";

    public static DeletePollDialogFragment newInstance(String messageId) {
        Bundle args = createArguments(R.string.dialog_delete_poll_title, R.string.dialog_delete_poll_message,
                R.string.button_delete_poll, -1, android.R.string.cancel);
        // Stored alongside the dialog's own arguments from createArguments, under a key that does
        // not clash with them.
        args.putString(ARG_MESSAGE_ID, messageId);
        DeletePollDialogFragment fragment = new DeletePollDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public String getMessageId() {
        // Reads the ID back from the arguments set in newInstance.
        return getArguments().getString(ARG_MESSAGE_ID);
    }
}
