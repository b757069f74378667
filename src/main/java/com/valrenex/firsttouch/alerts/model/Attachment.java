package com.valrenex.firsttouch.alerts.model;

/**
 * A part of an alert: text (the message or, for type "calendar", the iCal of the event) or a media
 * file described by its media descriptor.
 */
public class Attachment {

    private String type;
    private String text;
    private MediaDescriptor info;

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public MediaDescriptor getMediaDescriptor() {
        return info;
    }
}
