/*
 * Lists bookmark titles and reports the tapped row to the activity. The index is the position in
 * the titles array given to newInstance, so the caller resolves it against that same array.
 */
package com.valrenex.tokknox.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valrenex.tokknox.coreui.R;

/**
 * Lists the organization's bookmarks; the picked position goes to the activity, which must
 * implement OnBookmarkSelectedListener.
 */
public class BookmarksDialog extends DialogFragment {

    public interface OnBookmarkSelectedListener {
        void onBookmarkSelected(BookmarksDialog dialog, int position);
    }

    private static final String ARGS_KEY_TITLES = "ArgsKey.titles";

    public static BookmarksDialog newInstance(String[] titles) {
        Bundle args = new Bundle();
        // Kept in the arguments, so the list is rebuilt unchanged after recreation.
        args.putStringArray(ARGS_KEY_TITLES, titles);

        BookmarksDialog dlg = new BookmarksDialog();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_bookmarks)
                .setItems(getArguments().getStringArray(ARGS_KEY_TITLES), new DialogInterface.OnClickListener() {
                    // The cast throws if the activity does not implement
                    // OnBookmarkSelectedListener.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnBookmarkSelectedListener) getActivity()).onBookmarkSelected(BookmarksDialog.this, which);
                    }
                })
                .create();
    }
}
