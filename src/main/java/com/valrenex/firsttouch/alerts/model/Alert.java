package com.valrenex.firsttouch.alerts.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * An alert: a message to an alert group with feature "alert". Its fields carry the message's JSON
 * names; the subject is in its info, and the text, the event (iCal) and the audio are its parts.
 * It is read and written by Gson with the Joda-Time converters.
 */
public class Alert {

    private String messageId;
    private String orgId;
    private String receiverGid;
    private String senderUid;
    private String readStatus;
    private DateTime createTime;
    private Info info;
    private List<Attachment> messageParts;

    public String getId() {
        return messageId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getAlertGroupId() {
        return receiverGid;
    }

    public DateTime getCreationTime() {
        return createTime;
    }

    public String getSenderId() {
        return senderUid;
    }

    public boolean isRead() {
        return StringUtils.equalsIgnoreCase("true", readStatus);
    }

    public String getSubject() {
        return info != null ? info.subject : null;
    }

    public String getMessage() {
        Attachment text = findAttachmentByType("text");
        return text != null ? text.getText() : null;
    }

    /**
     * The first part of the type ("text", "calendar", "audio"), or null.
     */
    public Attachment findAttachmentByType(String type) {
        if (messageParts != null) {
            for (Attachment att : messageParts) {
                if (StringUtils.equalsIgnoreCase(type, att.getType())) {
                    return att;
                }
            }
        }
        return null;
    }

    private static class Info {
        private String subject;
    }
}
