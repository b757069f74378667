package com.valrenex.tokknox.messaging.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valrenex.tokknox.R;

/**
 * Lets the user pick the kind of attachment to add; the chosen picker is started for the host
 * activity, whose result hands the picked item to the composer (request codes 101 for an image,
 * 102 for a video).
 */
public class AddAttachmentDialog extends DialogFragment {

    private static final int REQ_PICK_IMAGE = 101;
    private static final int REQ_PICK_VIDEO = 102;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_add_attachment_title)
                .setItems(R.array.add_attachment_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(which == 0 ? "image/*" : "video/*");
                        getActivity().startActivityForResult(intent, which == 0 ? REQ_PICK_IMAGE : REQ_PICK_VIDEO);
                    }
                })
                .create();
    }
}
