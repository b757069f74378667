package com.valrenex.tokknox.drive.model;

import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.utils.Tree.Node;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Paths of drive folders, and drive content built from the messages posted to a drive's group.
 */
public final class DriveUtils {

    private DriveUtils() {
    }

    /**
     * The folder's path from the root, e.g. "/a/b"; "/" for the root itself.
     */
    public static String getFullPath(Node<DriveItem> folder) {
        String path = "";
        for (Node<DriveItem> n = folder; n.getParent() != null; n = n.getParent()) {
            path = "/" + n.getData().getName() + path;
        }
        return path.isEmpty() ? "/" : path;
    }

    /**
     * One file per message that carries a file part. With foldersFromText, a message whose text is
     * an absolute path ("/a/b") puts its file in that folder; otherwise every file is at the root.
     * A null mediaType or creatorId keeps every file, else only files of that type or creator.
     */
    public static DriveContent buildContent(List<Message> messages, boolean foldersFromText,
                                            String mediaType, String creatorId) {
        DriveContent content = new DriveContent();
        for (Message msg : messages) {
            String text = null;
            String thumbnail = null;
            Attachment file = null;
            for (Attachment att : msg.getAttachments()) {
                if (StringUtils.equalsIgnoreCase("text", att.getType())) {
                    text = att.getText();
                } else if (StringUtils.equalsIgnoreCase("thumbnail", att.getType())) {
                    thumbnail = att.getInfo() != null ? att.getInfo().getFileName() : null;
                } else if (file == null && att.getInfo() != null) {
                    file = att;
                }
            }
            if (file == null || (mediaType != null && !StringUtils.equalsIgnoreCase(mediaType, file.getType()))
                    || (creatorId != null && !StringUtils.equals(creatorId, msg.getSenderId()))) {
                continue;
            }

            Node<DriveItem> folder = foldersFromText && StringUtils.startsWith(text, "/")
                    ? content.buildFolder(text, msg.getSenderId()) : content.getRoot();
            folder.addChild(new DriveItem(msg.getId(), file.getInfo().getFileName(), msg.getSenderId(),
                    msg.getCreationTime(), file.getType(), thumbnail));
        }
        return content;
    }
}
