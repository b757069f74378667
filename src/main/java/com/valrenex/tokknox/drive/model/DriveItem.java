package com.valrenex.tokknox.drive.model;

import org.joda.time.DateTime;

/**
 * One entry of a shared drive: a folder, or a file posted to the drive's group. A file's id is the
 * id of the message that carries it and its name is the server file name fetched with getFile.
 */
public class DriveItem {
    private String id;
    private String name;
    private String creatorId;
    private DateTime creationTime;
    /**
     * Attachment type of a file ("image", "video", "audio", "document"); null for a folder.
     */
    private String type;
    /**
     * Server file name of the file's preview, or null when it has none.
     */
    private String thumbnail;

    public DriveItem() {
    }

    public DriveItem(String id, String name, String creatorId, DateTime creationTime, String type, String thumbnail) {
        this.id = id;
        this.name = name;
        this.creatorId = creatorId;
        this.creationTime = creationTime;
        this.type = type;
        this.thumbnail = thumbnail;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public DateTime getCreationTime() {
        return creationTime;
    }

    public String getType() {
        return type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isFolder() {
        return type == null;
    }
}
