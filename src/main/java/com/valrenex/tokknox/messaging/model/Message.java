/*
 * Models one chat message: sender and recipient ids, read flag, creation time, optional info
 * metadata and attachments. A message can be built for sending, copied, or rebuilt from a Parcel.
 * writeToParcel must write fields in exactly the order the Parcel constructor reads them. The
 * recipient is either a user or a group, and a blank or "0" id counts as absent. Messages order by
 * parsed creation time, with a blank time treated as the Unix epoch.
 */
package com.valrenex.tokknox.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Message implements Comparable<Message>, Parcelable {

    public static final String FEATURE_ALERT = "alert";

    private String messageId;
    private String senderUid;
    private String receiverUid;
    private String receiverGid;
    private String orgId;
    /**
     * Kept as text. isRead matches "true" ignoring case, so null or any other value reads as
     * unread.
     */
    private String readStatus;
    /**
     * ISO-8601 text from a Joda DateTime, parsed again on each getCreationTime call rather than
     * cached.
     */
    private String createTime;
    private boolean finalRequest;
    private Info info;
    private List<Attachment> messageParts;

    public Message() {
    }

    /**
     * Builds an outgoing message stamped with the current UTC time. Throws
     * IllegalArgumentException for an empty attachment list. The list is stored as given, not
     * copied. orgId, readStatus and info stay null, so isRead starts false.
     */
    public Message(@NonNull String id, @NonNull String senderId, @NonNull String recipientId,
                   boolean isGroupRecipient, @NonNull List<Attachment> attachments) {
        super();

        if (attachments.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one attachment");
        }

        this.messageId = id;
        this.senderUid = senderId;

        // Only one recipient field is set; the other stays null and its getter returns null.
        if (isGroupRecipient) {
            this.receiverGid = recipientId;
        } else {
            this.receiverUid = recipientId;
        }

        this.messageParts = attachments;
        this.createTime = new DateTime(DateTimeZone.UTC).toString();
    }

    /**
     * Copies the scalar fields and rebuilds each attachment through Attachment's copy constructor
     * into a new AttachmentsList. A null or empty source list leaves messageParts null, which
     * getAttachments reports as empty.
     */
    public Message(@NonNull Message src) {
        this.messageId = src.messageId;
        this.senderUid = src.senderUid;
        this.receiverUid = src.receiverUid;
        this.receiverGid = src.receiverGid;
        this.orgId = src.orgId;
        this.readStatus = src.readStatus;
        this.createTime = src.createTime;
        this.finalRequest = src.finalRequest;

        int numAtt = src.messageParts != null ? src.messageParts.size() : 0;

        if (numAtt > 0) {
            this.messageParts = new AttachmentsList(numAtt);

            for (int i = 0; i < numAtt; ++i) {
                this.messageParts.add(new Attachment(src.messageParts.get(i)));
            }
        }
    }

    public String getId() {
        return messageId;
    }

    public String getSenderId() {
        return senderUid;
    }

    public String getReceiverGroupId() {
        // A blank id or the value "0" means no group recipient, so receiverGid "0" yields null.
        if (StringUtils.isBlank(this.receiverGid) || StringUtils.equals(this.receiverGid, "0")) {
            return null;
        } else {
            return this.receiverGid;
        }
    }

    public String getReceiverUserId() {
        if (StringUtils.isBlank(this.receiverUid) || StringUtils.equals(this.receiverUid, "0")) {
            return null;
        } else {
            return this.receiverUid;
        }
    }

    public String getRecipientId() {
        // The group id wins when both are set; the result is null only when neither holds a real
        // id.
        String result = this.getReceiverGroupId();

        if (result == null) {
            result = this.getReceiverUserId();
        }

        return result;
    }

    public String getOrgId() {
        return orgId;
    }

    public boolean isRead() {
        return StringUtils.equalsIgnoreCase("true", this.readStatus);
    }

    public void setRead(boolean read) {
        this.readStatus = (read ? "true" : "false");
    }

    public boolean isCompleted() {
        return this.finalRequest;
    }

    public DateTime getCreationTime() {
        // A blank time maps to the Unix epoch, so such messages sort first in ascending order. A
        // malformed non-blank string makes DateTime.parse throw.
        if (StringUtils.isBlank(this.createTime)) {
            return DateUtils.UNIX_EPOCH;
        } else {
            return DateTime.parse(this.createTime);
        }
    }

    public String getCreationTimeString() {
        return this.createTime;
    }

    @NonNull
    public List<Attachment> getAttachments() {
        // Returns the live list, so changes to it write through. When there are no attachments,
        // the returned empty list is immutable and rejects additions.
        return messageParts == null ? Collections.<Attachment>emptyList() : messageParts;
    }

    public String getFeature() {
        return this.info != null ? this.info.getFeature() : null;
    }

    public boolean isHidden() {
        return this.info != null && this.info.isHidden();
    }

    public Poll getPoll() {
        return this.info != null ? this.info.getPoll() : null;
    }

    public Info getInfo() {
        return this.info;
    }

    @Override
    public int compareTo(@NonNull Message m) {
        // Natural order is ascending creation time, and messages created at the same instant
        // compare as 0.
        return CREATION_TIME_COMPARATOR.compare(this, m);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as 1 or 0, and a null attachment list as a null typed array.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.messageId);
        parcel.writeString(this.senderUid);
        parcel.writeString(this.receiverUid);
        parcel.writeString(this.receiverGid);
        parcel.writeString(this.orgId);
        parcel.writeString(this.readStatus);
        parcel.writeString(this.createTime);
        parcel.writeInt(this.finalRequest ? 1 : 0);
        parcel.writeParcelable(this.info, flags);
        parcel.writeTypedArray(this.messageParts != null ? this.messageParts.toArray(new Attachment[this.messageParts.size()]) : null, flags);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    protected Message(Parcel in) {
        this.messageId = in.readString();
        this.senderUid = in.readString();
        this.receiverUid = in.readString();
        this.receiverGid = in.readString();
        this.orgId = in.readString();
        this.readStatus = in.readString();
        this.createTime = in.readString();
        this.finalRequest = in.readInt() != 0;
        // Info is read with its own class loader so the nested parcelable can be rebuilt.
        this.info = in.readParcelable(Info.class.getClassLoader());

        // A null array means no attachments were written, leaving messageParts null. Otherwise the
        // array is copied into a new ArrayList.
        Attachment[] attVals = in.createTypedArray(Attachment.CREATOR);
        if (attVals != null) {
            this.messageParts = new ArrayList<>();
            Collections.addAll(this.messageParts, attVals);
        }
    }

    /**
     * Optional metadata holding a feature string, a hidden flag and a poll. The enclosing
     * Message's accessors return null or false when it is absent.
     */
    public static class Info implements Parcelable {
        private String feature;
        private boolean hidden;
        private Poll poll;

        public Info() {
        }

        public String getFeature() {
            return this.feature;
        }

        public boolean isHidden() {
            return this.hidden;
        }

        public Poll getPoll() {
            return this.poll;
        }

        public void setPoll(Poll p) {
            this.poll = p;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order feature, hidden, poll must match what Info(Parcel) reads.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.feature);
            parcel.writeInt(this.hidden ? 1 : 0);
            parcel.writeParcelable(this.poll, flags);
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
            this.feature = in.readString();
            this.hidden = in.readInt() != 0;
            this.poll = in.readParcelable(Poll.class.getClassLoader());
        }
    }

    /**
     * Ascending by creation time, oldest first; both times are parsed on every comparison.
     */
    public static final Comparator<Message> CREATION_TIME_COMPARATOR = new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            final DateTime lhsTime = lhs.getCreationTime();
            final DateTime rhsTime = rhs.getCreationTime();

            if (lhsTime.isBefore(rhsTime)) {
                return -1;
            } else if (lhsTime.isAfter(rhsTime)) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * The same comparison with the results swapped, giving newest first.
     */
    public static final Comparator<Message> CREATION_TIME_COMPARATOR_REVERSE = new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            final DateTime lhsTime = lhs.getCreationTime();
            final DateTime rhsTime = rhs.getCreationTime();

            if (lhsTime.isBefore(rhsTime)) {
                return 1;
            } else if (lhsTime.isAfter(rhsTime)) {
                return -1;
            } else {
                return 0;
            }
        }
    };
}
