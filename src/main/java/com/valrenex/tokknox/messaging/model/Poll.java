/*
 * Data model for a poll that travels between components as a Parcelable. The question and the
 * multiple-answers flag are set only by the constructor, while ended can be changed later. The
 * options are written and read with PollOption's CREATOR, and getOptions never returns null.
 */
package com.valrenex.tokknox.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll carried in a message's info: a question, its options with their voters, whether a voter
 * may pick more than one option, and whether the poll has been ended.
 */
public class Poll implements Parcelable {

    private String question;
    private List<PollOption> options;
    private boolean multipleAnswers;
    private boolean ended;

    public Poll() {
    }

    /**
     * The list is stored as given, not copied, so later changes made by the caller show up in the
     * poll.
     */
    public Poll(String question, List<PollOption> options, boolean multipleAnswers) {
        this.question = question;
        this.options = options;
        this.multipleAnswers = multipleAnswers;
    }

    public String getQuestion() {
        return question;
    }

    public List<PollOption> getOptions() {
        // Created on first access, so a poll built with the default constructor, or with no
        // options in its data, yields an empty list that callers can add to.
        if (options == null) {
            options = new ArrayList<>();
        }
        return options;
    }

    public boolean isMultipleOptionsInAnswerAllowed() {
        return multipleAnswers;
    }

    /**
     * An ended poll takes no more votes.
     */
    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.question);
        // A null list is written as a count of -1 and createTypedArrayList reads it back as null,
        // which getOptions then replaces with an empty list.
        parcel.writeTypedList(this.options);
        // Both flags are stored as ints and read back as true for any non-zero value, in the same
        // order as here.
        parcel.writeInt(this.multipleAnswers ? 1 : 0);
        parcel.writeInt(this.ended ? 1 : 0);
    }

    public static final Creator<Poll> CREATOR = new Creator<Poll>() {
        public Poll createFromParcel(Parcel in) {
            return new Poll(in);
        }

        public Poll[] newArray(int size) {
            return new Poll[size];
        }
    };

    protected Poll(Parcel in) {
        this.question = in.readString();
        this.options = in.createTypedArrayList(PollOption.CREATOR);
        this.multipleAnswers = in.readInt() != 0;
        this.ended = in.readInt() != 0;
    }
}
