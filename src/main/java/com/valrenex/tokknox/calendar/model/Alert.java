/*
 * Holds three independent on/off flags for the app, email and SMS channels of an alarm. Each
 * setter only stores its value, and every flag starts false.
 */
package com.valrenex.tokknox.calendar.model;

/**
 * The ways a user is notified of an event alarm.
 */
public class Alert {
    private boolean appNotificationEnabled;
    private boolean emailNotificationEnabled;
    private boolean smsNotificationEnabled;

    public void setAppNotificationEnabled(boolean enabled) {
        appNotificationEnabled = enabled;
    }

    public void setEmailNotificationEnabled(boolean enabled) {
        emailNotificationEnabled = enabled;
    }

    public void setSmsNotificationEnabled(boolean enabled) {
        smsNotificationEnabled = enabled;
    }
}
