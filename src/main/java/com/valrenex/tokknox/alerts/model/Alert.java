package com.valrenex.tokknox.alerts.model;

import com.valrenex.tokknox.messaging.model.Attachment;

/**
 * One alert with its whole content, as shown by the alert viewer.
 */
public class Alert extends AlertListItem {

    public String getAlertMessage() {
        return getMessage();
    }

    /**
     * The iCal text of the related event, or null.
     */
    public String getICalMessage() {
        return getPartText(PART_TYPE_CALENDAR);
    }

    /**
     * The audio part, or null when the alert has no audio.
     */
    public Attachment getAudioAttachment() {
        return getPart(PART_TYPE_AUDIO);
    }
}
