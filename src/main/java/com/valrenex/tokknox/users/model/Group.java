package com.valrenex.tokknox.users.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Membership and metadata for a group, built with no arguments so its fields can be filled from
 * serialized data, and passed between components as a Parcelable.
 */
public class Group implements Parcelable {
    /**
     * Profile picture string when the group does not have a profile picture
     */
    public static final String UNDEFINED_PROFILE_PICTURE = "__NO_GROUP_PROFILE_PICTURE__";

    /**
     * Used when no last modified timestamp is present, so groups without one sort as oldest.
     */
    private static final DateTime DEFAULT_LAST_MODIFIED = DateUtils.UNIX_EPOCH;

    /**
     * Cached parsed value of the last modified timestamp
     */
    private transient DateTime lastModifiedTime;

    /**
     * Unique ID used for all operations on the group
     */
    private String groupId;

    /**
     * ID of the organization that owns the group
     */
    private String orgId;

    /**
     * The type of the group
     */
    private String type;

    /**
     * ID of the user who created the group
     */
    private String creator;

    /**
     * Friendly name of the group.
     */
    private String displayName;

    /**
     * A description of the group (can be null)
     */
    private String description;

    /**
     * Whether the group is hidden
     */
    private String hidden;

    /**
     * Last modified timestamp in ISO8601 format
     */
    private String lastModified;

    /**
     * IDs of the users in the group
     */
    private List<String> userIds;

    /**
     * IDs of the users in the group that are administrators
     */
    private List<String> adminIds;

    public Group() {
    }

    /**
     * Gets the ID used for all operations on the group
     *
     * @return group ID
     */
    public String getId() {
        return this.groupId;
    }

    /**
     * Gets the ID of the organization that owns the group
     *
     * @return organization ID
     */
    public String getOrgId() {
        return orgId;
    }

    /**
     * Gets the ID of the user who created the group
     *
     * @return creator's user ID
     */
    public String getCreatorId() {
        return this.creator;
    }

    /**
     * Gets the friendly name of the group
     *
     * @return group name
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Gets a description of the group
     *
     * @return group description or null
     */
    public String getDescription() {
        // A stored description of "{}" (an empty JSON object) is treated as no description, so
        // callers get null rather than the literal braces.
        return StringUtils.equals("{}", this.description) ? null : this.description;
    }

    /**
     * Gets the type of the group
     *
     * @return group type
     */
    public String getType() {
        return this.type;
    }

    /**
     * Determines whether the group is hidden
     *
     * @return true when the group is hidden; otherwise, false
     */
    public boolean isHidden() {
        // The flag is kept as a string; only "true" in any letter case counts as hidden, so null,
        // blank or any other text reads as not hidden.
        return StringUtils.equalsIgnoreCase(this.hidden, "true");
    }

    /**
     * Gets IDs of the users that are in the group
     *
     * @return IDs of group members
     */
    public
    @NonNull
    List<String> getMemberIds() {
        // Never returns null; the stored list itself is returned when present, so changes made
        // through it reach this group.
        return userIds != null ? userIds : Collections.<String>emptyList();
    }

    /**
     * Gets IDs of the users that are administrators within the group
     *
     * @return IDs of group admins
     */
    public
    @NonNull
    List<String> getAdminIds() {
        return adminIds != null ? adminIds : Collections.<String>emptyList();
    }

    /**
     * Gets the last modified time, parsed from the ISO8601 timestamp and cached.
     * Falls back to the Unix epoch when no timestamp is set.
     *
     * @return last modified time
     */
    public DateTime getLastModified() {
        if (this.lastModifiedTime == null) {
            // Parsed once and cached in a transient field; a malformed non-blank timestamp makes
            // DateTime.parse throw here, and the cache stays unset so the next call throws again.
            this.lastModifiedTime = StringUtils.isNotBlank(this.lastModified) ?
                    DateTime.parse(this.lastModified) : Group.DEFAULT_LAST_MODIFIED;
        }

        return this.lastModifiedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reading order in Group(Parcel); adding or moving a field
        // means changing both places together.
        dest.writeString(this.groupId);
        dest.writeString(this.orgId);
        dest.writeString(this.creator);
        dest.writeString(this.displayName);
        dest.writeString(this.description);
        dest.writeString(this.type);
        dest.writeString(this.hidden);
        dest.writeString(this.lastModified);
        dest.writeStringList(this.userIds);
        dest.writeStringList(this.adminIds);
    }

    protected Group(Parcel in) {
        this.groupId = in.readString();
        this.orgId = in.readString();
        this.creator = in.readString();
        this.displayName = in.readString();
        this.description = in.readString();
        this.type = in.readString();
        this.hidden = in.readString();
        this.lastModified = in.readString();
        // Lists are always created before reading, so a group restored from a parcel never holds
        // null member or admin lists.
        this.userIds = new ArrayList<>();
        in.readStringList(userIds);
        this.adminIds = new ArrayList<>();
        in.readStringList(adminIds);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
