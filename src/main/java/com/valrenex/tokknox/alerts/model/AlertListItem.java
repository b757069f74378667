package com.valrenex.tokknox.alerts.model;

import com.valrenex.tokknox.calendar.utils.ICalendarHelper;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.utils.DateUtils;

import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * An alert as a row of the alert list. An alert is a group message to the alert group: its fields
 * carry the message's JSON names, the subject is in its info, and its text, calendar (iCal) and
 * audio are message parts. Times are kept as strings, so plain Gson can save and restore it.
 */
public class AlertListItem {

    public static final String PART_TYPE_TEXT = "text";
    public static final String PART_TYPE_CALENDAR = "calendar";
    public static final String PART_TYPE_AUDIO = "audio";

    private String messageId;
    private String senderUid;
    private String receiverGid;
    private String orgId;
    private String readStatus;
    private String createTime;
    private Info info;
    private List<Attachment> messageParts;

    public String getId() {
        return messageId;
    }

    public boolean isRead() {
        return StringUtils.equalsIgnoreCase("true", readStatus);
    }

    public void setRead(boolean read) {
        readStatus = (read ? "true" : "false");
    }

    public String getSenderId() {
        return senderUid;
    }

    public String getSubject() {
        return info != null ? info.subject : null;
    }

    /**
     * The summary of the event in the calendar part, or null when there is none.
     */
    public String getEventTitle() {
        String iCal = getPartText(PART_TYPE_CALENDAR);
        Calendar cal = (iCal != null) ? ICalendarHelper.parse(iCal) : null;
        if (cal != null) {
            Component vEvent = cal.getComponent(Component.VEVENT);
            if (vEvent instanceof VEvent && ((VEvent) vEvent).getSummary() != null) {
                return ((VEvent) vEvent).getSummary().getValue();
            }
        }
        return null;
    }

    public String getMessage() {
        return getPartText(PART_TYPE_TEXT);
    }

    /**
     * A blank creation time is taken as the Unix epoch, as in Message.
     */
    public DateTime getCreationTime() {
        return StringUtils.isBlank(createTime) ? DateUtils.UNIX_EPOCH : DateTime.parse(createTime);
    }

    public boolean hasAttachmentOfType(String type) {
        return getPart(type) != null;
    }

    /**
     * The first message part of the type, or null.
     */
    protected Attachment getPart(String type) {
        if (messageParts != null) {
            for (Attachment part : messageParts) {
                if (StringUtils.equalsIgnoreCase(type, part.getType())) {
                    return part;
                }
            }
        }
        return null;
    }

    protected String getPartText(String type) {
        Attachment part = getPart(type);
        return part != null ? part.getText() : null;
    }

    /**
     * The message info of an alert (feature "alert"): it holds the subject.
     */
    public static class Info {
        private String subject;
    }
}
