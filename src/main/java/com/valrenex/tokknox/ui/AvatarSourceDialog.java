/*
 * Offers the camera or the gallery as the source of a new picture. The list rows are built in the
 * order of the AvatarSource constants, so a row's position maps straight to a constant.
 * onSourceChosen then delivers that constant to the target fragment or, failing that, to the
 * activity.
 */
package com.valrenex.tokknox.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.valrenex.tokknox.R;

/**
 * Asks where a new picture comes from: the camera or the gallery. The choice goes to the target
 * fragment, else to the activity, whichever implements {@link SourceSelectionListener}.
 */
public class AvatarSourceDialog extends DialogFragment {
    private static final String ARG_TYPE = "FragArgKeys.type";

    public enum Type {
        DEFAULT
    }

    public enum AvatarSource {
        CAMERA,
        GALLERY
    }

    public interface SourceSelectionListener {
        void onSourceSelected(DialogFragment dialog, AvatarSource source);
    }

    public static AvatarSourceDialog newInstance(Type type) {
        AvatarSourceDialog dialog = new AvatarSourceDialog();
        Bundle args = new Bundle();
        // The type is stored by its constant name.
        args.putString(ARG_TYPE, type.name());
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The item order matches the AvatarSource constants.
        String[] items = new String[] {
                getString(R.string.dialog_avatar_source_camera),
                getString(R.string.dialog_avatar_source_gallery)
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_avatar_source_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 becomes CAMERA and row 1 becomes GALLERY. A row added without a
                        // matching constant at the same position would throw here.
                        onSourceChosen(AvatarSource.values()[which]);
                    }
                })
                .create();
    }

    private void onSourceChosen(AvatarSource source) {
        Fragment target = getTargetFragment();
        // A target fragment that listens takes priority; with no listener at all, the choice is
        // dropped.
        if (target instanceof SourceSelectionListener) {
            ((SourceSelectionListener) target).onSourceSelected(this, source);
        } else if (getActivity() instanceof SourceSelectionListener) {
            ((SourceSelectionListener) getActivity()).onSourceSelected(this, source);
        }
    }
}
