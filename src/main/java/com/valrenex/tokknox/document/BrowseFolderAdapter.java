/*
 * Adapts one level of a DriveItem tree for a list. Only children whose item is a folder are shown,
 * after an up row when the current folder has a parent. setCurrentFolder rebuilds the folder list
 * and notifies the list view. The current folder is saved as its full path and restored by
 * rebuilding it through DriveContent. When the up row is present, folder positions shift by one,
 * and getItem and getItemViewType both allow for this.
 */
package com.valrenex.tokknox.document;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.utils.Tree.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sub-folders of the current drive folder, after a row (view type 1) leading up to its
 * parent when it has one.
 */
public class BrowseFolderAdapter extends BaseAdapter {
    private static final String STATE_KEY_CURRENT_FOLDER = "BrowseFolderAdapter.currentFolder"; //$NON-NLS-1$
    private static final int VIEW_TYPE_FOLDER = 0;
    static final int VIEW_TYPE_UP = 1;

    private int driveNameResId;
    private DriveContent content;
    /**
     * Never null after construction: every path that sets it goes through setCurrentFolder, which
     * reads its children at once.
     */
    private Node<DriveItem> currentFolder;
    private List<Node<DriveItem>> folders = new ArrayList<>();

    public BrowseFolderAdapter(int driveNameResId, DriveContent content, Node<DriveItem> start) {
        this.driveNameResId = driveNameResId;
        this.content = content;
        setCurrentFolder(start);
    }

    public Node<DriveItem> getCurrentFolder() {
        return currentFolder;
    }

    /**
     * folder must be non-null. The old list is cleared before the children are filtered, and their
     * order follows getChildren.
     */
    public void setCurrentFolder(Node<DriveItem> folder) {
        currentFolder = folder;
        folders.clear();
        for (Node<DriveItem> child : folder.getChildren()) {
            if (child.getData().isFolder()) {
                folders.add(child);
            }
        }
        notifyDataSetChanged();
    }

    public void saveInstanceState(Bundle outState) {
        // Only the path is saved, not the node, because the tree is rebuilt from content on
        // restore.
        outState.putString(STATE_KEY_CURRENT_FOLDER, DriveUtils.getFullPath(currentFolder));
    }

    public void restoreInstanceState(Bundle savedState) {
        String path = savedState.getString(STATE_KEY_CURRENT_FOLDER);
        if (path != null) {
            // A missing key leaves the folder set by the constructor unchanged.
            setCurrentFolder(content.buildFolder(path, null));
        }
    }

    private boolean hasUpRow() {
        return currentFolder.getParent() != null;
    }

    @Override
    public int getCount() {
        // Example: a non-root folder with 3 sub-folders has 4 rows, while the root with 3 has 3
        // rows.
        return folders.size() + (hasUpRow() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        if (hasUpRow()) {
            // Position 0 is the parent and the folder rows are shifted by one, so position 2 maps
            // to folders.get(1).
            return position == 0 ? currentFolder.getParent() : folders.get(position - 1);
        }
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same id refers to a different folder after setCurrentFolder.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching VIEW_TYPE_FOLDER 0 and VIEW_TYPE_UP 1. getItemViewType must stay
        // below this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return hasUpRow() && position == 0 ? VIEW_TYPE_UP : VIEW_TYPE_FOLDER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Both row types use the same simple_list_item_1 layout, so a recycled view of either type
        // can be cast to TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));

        @SuppressWarnings("unchecked")
        Node<DriveItem> folder = (Node<DriveItem>) getItem(position);
        // The root has no name of its own: it shows the drive's name
        String name = folder.getParent() == null ? context.getString(driveNameResId) : folder.getData().getName();
        // The up row wraps the parent's name in the browse_folder_up string. When the parent is
        // the root, that name is the drive's name.
        if (VIEW_TYPE_UP == getItemViewType(position)) {
            view.setText(context.getString(R.string.browse_folder_up, name));
        } else {
            view.setText(name);
        }
        return view;
    }
}
