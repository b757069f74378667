/*
 * Data model for one poll option with two serialized forms: a Parcel and a Gson JSON object
 * written and read by the nested TypeAdapter. Attachment indexes default to -1 and the voter list
 * is created on demand. The adapter leaves out values that mean "none", and reading starts from a
 * new PollOption, so an omitted member comes back as its default. Example: an index of -3 is not
 * written and reads back as -1.
 */
package com.valrenex.tokknox.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One option of a poll: its text, the indexes of its thumbnail and image among the message's parts
 * (negative means none) and the IDs of the users who voted for it.
 */
public class PollOption implements Parcelable {

    private String text;
    /**
     * Any negative value means no thumbnail; only 0 or above is written to JSON.
     */
    private int thumbnailAttachmentIndex = -1;
    private int imageAttachmentIndex = -1;
    private List<String> votedUserIds;

    public PollOption() {
    }

    public PollOption(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * The same list is returned on every call, so callers can add voter IDs to it directly.
     */
    public List<String> getVotedUserIds() {
        if (votedUserIds == null) {
            votedUserIds = new ArrayList<>();
        }
        return votedUserIds;
    }

    public int getThumbnailAttachmentIndex() {
        return thumbnailAttachmentIndex;
    }

    public void setThumbnailAttachmentIndex(int index) {
        this.thumbnailAttachmentIndex = index;
    }

    public int getImageAttachmentIndex() {
        return imageAttachmentIndex;
    }

    public void setImageAttachmentIndex(int index) {
        this.imageAttachmentIndex = index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.text);
        parcel.writeInt(this.thumbnailAttachmentIndex);
        parcel.writeInt(this.imageAttachmentIndex);
        // writeStringList accepts null, and createStringArrayList returns null for it, so a null
        // list stays null while an empty list stays empty.
        parcel.writeStringList(this.votedUserIds);
    }

    public static final Creator<PollOption> CREATOR = new Creator<PollOption>() {
        public PollOption createFromParcel(Parcel in) {
            return new PollOption(in);
        }

        public PollOption[] newArray(int size) {
            return new PollOption[size];
        }
    };

    protected PollOption(Parcel in) {
        this.text = in.readString();
        this.thumbnailAttachmentIndex = in.readInt();
        this.imageAttachmentIndex = in.readInt();
        this.votedUserIds = in.createStringArrayList();
    }

    /**
     * Writes the same field names as reflective Gson, leaving out absent indexes and empty voter
     * lists, so that plain Gson reads back the same option.
     */
    public static class TypeAdapter extends com.google.gson.TypeAdapter<PollOption> {

        @Override
        public void write(JsonWriter out, PollOption option) throws IOException {
            // A null option becomes a JSON null rather than an empty object.
            if (option == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            // text is always written, even when it is null.
            out.name("text").value(option.text);
            if (option.thumbnailAttachmentIndex >= 0) {
                out.name("thumbnailAttachmentIndex").value(option.thumbnailAttachmentIndex);
            }
            if (option.imageAttachmentIndex >= 0) {
                out.name("imageAttachmentIndex").value(option.imageAttachmentIndex);
            }
            // A null and an empty voter list both leave the member out; either way it reads back
            // as null, which getVotedUserIds turns into an empty list.
            if (option.votedUserIds != null && !option.votedUserIds.isEmpty()) {
                out.name("votedUserIds").beginArray();
                for (String id : option.votedUserIds) {
                    out.value(id);
                }
                out.endArray();
            }
            out.endObject();
        }

        @Override
        public PollOption read(JsonReader in) throws IOException {
            // A JSON null in place of the object reads back as a null option, matching write.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            PollOption option = new PollOption();
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                // A member whose value is JSON null is consumed and ignored, so the field keeps
                // its default; "imageAttachmentIndex": null leaves -1.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                } else if ("text".equals(name)) {
                    option.text = in.nextString();
                } else if ("thumbnailAttachmentIndex".equals(name)) {
                    // nextInt throws NumberFormatException for a number that is not an int, such
                    // as 1.5.
                    option.thumbnailAttachmentIndex = in.nextInt();
                } else if ("imageAttachmentIndex".equals(name)) {
                    option.imageAttachmentIndex = in.nextInt();
                } else if ("votedUserIds".equals(name)) {
                    // A fresh list replaces any earlier one, so when the key appears twice the
                    // last array wins.
                    option.votedUserIds = new ArrayList<>();
                    in.beginArray();
                    while (in.hasNext()) {
                        option.votedUserIds.add(in.nextString());
                    }
                    in.endArray();
                } else {
                    // Unknown members are skipped, so extra fields in the JSON do not stop
                    // parsing.
                    in.skipValue();
                }
            }
            in.endObject();
            return option;
        }
    }
}
