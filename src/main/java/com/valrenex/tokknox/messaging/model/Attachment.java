/*
 * Data model for one part of a message, with a nested Info for file details. An Attachment can be
 * duplicated in two ways: the copy constructor builds a separate Info, and the Parcel path writes
 * and reads every field of both classes. For each class the field order in writeToParcel must
 * match the order read by its Parcel constructor, because a Parcel has no field names and a
 * mismatch would assign values to the wrong fields.
 */
package com.valrenex.tokknox.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One part of a message: a text, or a file (image, thumbnail, video, audio, ...) described by its
 * info. Filled from JSON by field name and passed between components as a Parcelable.
 */
public class Attachment implements Parcelable {

    private String type;
    private String text;
    /**
     * May be null; the copy constructor and the Parcel path both carry a null info through as
     * null.
     */
    private Info info;

    public Attachment() {
    }

    /**
     * Deep copy, info included.
     */
    public Attachment(Attachment src) {
        // Strings are immutable and can be shared, while Info is mutable and is copied so that
        // edits to the copy leave the source unchanged.
        this.type = src.type;
        this.text = src.text;
        this.info = src.info != null ? new Info(src.info) : null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order is type, text, info, the same order the Parcel constructor reads.
        parcel.writeString(this.type);
        parcel.writeString(this.text);
        // writeParcelable records the class name before the content and accepts null, so a missing
        // info comes back as null.
        parcel.writeParcelable(this.info, flags);
    }

    /**
     * Android looks for this static CREATOR field to rebuild an Attachment, or an array of them,
     * from a Parcel.
     */
    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    protected Attachment(Parcel in) {
        this.type = in.readString();
        this.text = in.readString();
        // The app's class loader is passed so that the Info class named in the Parcel can be found
        // when it is read back.
        this.info = in.readParcelable(Info.class.getClassLoader());
    }

    /**
     * File details of an attachment. While composing, fileName is the absolute local path; in a
     * received message it is the file's name on the server.
     */
    public static class Info implements Parcelable {
        private String format;
        private int width;
        private int height;
        private String fileName;
        private boolean cleanupRequired;
        private long durationMs;

        public Info() {
        }

        /**
         * Every field is a primitive or a String, so a field-by-field copy is a complete copy.
         */
        public Info(Info src) {
            this.format = src.format;
            this.width = src.width;
            this.height = src.height;
            this.fileName = src.fileName;
            this.cleanupRequired = src.cleanupRequired;
            this.durationMs = src.durationMs;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /**
         * True for a temporary file that is deleted once it has been uploaded.
         */
        public boolean isCleanupRequired() {
            return cleanupRequired;
        }

        public void setCleanupRequired(boolean cleanupRequired) {
            this.cleanupRequired = cleanupRequired;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public void setDurationMs(long durationMs) {
            this.durationMs = durationMs;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Order is format, width, height, fileName, cleanupRequired, durationMs, matching the
            // Parcel constructor below.
            parcel.writeString(this.format);
            parcel.writeInt(this.width);
            parcel.writeInt(this.height);
            parcel.writeString(this.fileName);
            // The flag is stored as an int, 1 for true and 0 for false.
            parcel.writeInt(this.cleanupRequired ? 1 : 0);
            parcel.writeLong(this.durationMs);
        }

        public static final Creator<Info> CREATOR = new Creator<Info>() {
            public Info createFromParcel(Parcel in) {
                return new Info(in);
            }

            public Info[] newArray(int size) {
                return new Info[size];
            }
        };

        protected Info(Parcel in) {
            this.format = in.readString();
            this.width = in.readInt();
            this.height = in.readInt();
            this.fileName = in.readString();
            // Any non-zero value reads back as true.
            this.cleanupRequired = in.readInt() != 0;
            this.durationMs = in.readLong();
        }
    }
}
