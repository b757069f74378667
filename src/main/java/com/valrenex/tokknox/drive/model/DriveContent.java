package com.valrenex.tokknox.drive.model;

import com.valrenex.tokknox.utils.Tree.Node;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * The folder tree of a shared drive. It travels as JSON: the nodes' parent links are not written,
 * so onDeserializedFromJson must run after parsing.
 */
public class DriveContent {
    private Node<DriveItem> root = new Node<>(new DriveItem(null, "", null, null, null, null));

    public Node<DriveItem> getRoot() {
        return root;
    }

    /**
     * Restores the parent links that JSON does not hold.
     */
    public void onDeserializedFromJson() {
        relink(root);
    }

    private static void relink(Node<DriveItem> node) {
        for (Node<DriveItem> child : node.getChildren()) {
            child.setParent(node);
            relink(child);
        }
    }

    /**
     * Returns the folder at the absolute path ("/a/b"), creating each missing folder on the way
     * with the given creator.
     */
    public Node<DriveItem> buildFolder(String absolutePath, String creatorId) {
        Node<DriveItem> folder = root;
        for (String name : StringUtils.split(absolutePath, '/')) {
            Node<DriveItem> next = null;
            for (Node<DriveItem> child : folder.getChildren()) {
                if (child.getData().isFolder() && StringUtils.equals(name, child.getData().getName())) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                next = folder.addChild(new DriveItem(null, name, creatorId, new DateTime(), null, null));
            }
            folder = next;
        }
        return folder;
    }
}
