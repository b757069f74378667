/*
 * Lets the user browse a drive's folder tree in a list dialog and reports the chosen folder's full
 * path to the host activity. newInstance serializes the drive content to JSON in the fragment
 * arguments, and onCreate parses it back with the same Gson setup to build a BrowseFolderAdapter
 * at the starting folder. Taps on the list move the adapter's current folder up or down. OK passes
 * that folder's path to the OnFolderChosenListener taken from the activity in onAttach. The
 * adapter writes its state in onSaveInstanceState and gets it back in onCreate.
 */
package com.valrenex.tokknox.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.utils.Tree.Node;
import com.valrenex.tokknox.utils.gson.UriConverter;

import org.apache.commons.lang3.StringUtils;

public class ChooseFolderDialog extends AppCompatDialogFragment {
    private static final String ARGS_KEY_DRIVE_NAME_RES_ID = "ArgsKey.driveNameResId"; //$NON-NLS-1$
    private static final String ARGS_KEY_DRIVE_CONTENT = "ArgsKey.driveContent"; //$NON-NLS-1$
    private static final String ARGS_KEY_ROOT_FOLDER_PATH = "ArgsKey.rootPath"; //$NON-NLS-1$

    private BrowseFolderAdapter adapter;
    private OnFolderChosenListener onFolderChosenListener;

    public static ChooseFolderDialog newInstance(int driveNameResId, @NonNull DriveContent driveContent,
            String rootFolderPath)
    {
        // Registers Joda DateTime and Uri adapters so the drive content can round-trip through
        // JSON; onCreate builds an identical Gson to read it, so both setups must change together.
        Gson gson = Converters.registerDateTime(new GsonBuilder())
                .registerTypeAdapter(Uri.class, new UriConverter())
                .create();

        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_DRIVE_NAME_RES_ID, driveNameResId);
        args.putString(ARGS_KEY_DRIVE_CONTENT, gson.toJson(driveContent));

        // StringUtils.startsWith returns false for null, so a null or relative path such as "docs"
        // is not stored and the dialog opens at the drive root instead.
        if (StringUtils.startsWith(rootFolderPath, "/")) { //$NON-NLS-1$
            args.putString(ARGS_KEY_ROOT_FOLDER_PATH, rootFolderPath);
        }

        ChooseFolderDialog result = new ChooseFolderDialog();
        result.setArguments(args);

        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnFolderChosenListener, otherwise this cast throws
        // ClassCastException when the dialog attaches.
        this.onFolderChosenListener = (OnFolderChosenListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String jsonDriveContent = null;
        String rootFolderPath = null;
        int driveNameResId = -1;

        Bundle args = getArguments();

        if (args != null) {
            jsonDriveContent = args.getString(ARGS_KEY_DRIVE_CONTENT);
            rootFolderPath = args.getString(ARGS_KEY_ROOT_FOLDER_PATH);
            driveNameResId = args.getInt(ARGS_KEY_DRIVE_NAME_RES_ID);
        }

        // Without arguments, or without drive content in them, no adapter can be built, so
        // creation fails here with a clear message.
        if (jsonDriveContent == null) {
            throw new IllegalArgumentException("Missing drive content from fragment arguments or saved instance state"); //$NON-NLS-1$
        }

        Gson gson = Converters.registerDateTime(new GsonBuilder())
                .registerTypeAdapter(Uri.class, new UriConverter())
                .create();

        DriveContent driveContent = gson.fromJson(jsonDriveContent, DriveContent.class);

        // Runs on the freshly parsed content before buildFolder or getRoot is used on it.
        driveContent.onDeserializedFromJson();

        // A stored path such as "/Photos" starts browsing at the node buildFolder returns for it;
        // with no stored path the drive's root node is used.
        Node<DriveItem> startingFolder = rootFolderPath != null ? driveContent.buildFolder(rootFolderPath, null) : driveContent.getRoot();

        adapter = new BrowseFolderAdapter(driveNameResId, driveContent, startingFolder);

        // Applies whatever the adapter wrote in onSaveInstanceState on top of the starting folder
        // it was just built with.
        if (savedInstanceState != null) {
            adapter.restoreInstanceState(savedInstanceState);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // View type 1 is the entry that navigates up to the parent folder
                if (BrowseFolderAdapter.VIEW_TYPE_UP == adapter.getItemViewType(position)) {
                    Node<DriveItem> curFolder = adapter.getCurrentFolder();

                    Node<DriveItem> parentFolder = curFolder.getParent();

                    adapter.setCurrentFolder(parentFolder);
                } else {
                    // Any other row holds a child folder node, so the unchecked cast relies on the
                    // adapter returning Node<DriveItem> for non-up rows.
                    Node<DriveItem> selectedFolder = (Node<DriveItem>) adapter.getItem(position);

                    adapter.setCurrentFolder(selectedFolder);
                }
            }
        });

        // Cancel has no listener, so it only dismisses the dialog and the activity is not
        // notified.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_choose_folder_title)
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the folder currently being browsed, not a tapped row, as the
                        // full path DriveUtils.getFullPath builds from that node.
                        onFolderChosenListener.onFolderChosen(
                                ChooseFolderDialog.this,
                                DriveUtils.getFullPath(adapter.getCurrentFolder()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pairs with restoreInstanceState in onCreate so the browsing position survives the
        // fragment being recreated.
        adapter.saveInstanceState(outState);
    }

    /**
     * Implemented by the host activity to receive the chosen folder's full path together with the
     * dialog that produced it.
     */
    public interface OnFolderChosenListener {
        void onFolderChosen(ChooseFolderDialog source, String folderFullPath);
    }
}
