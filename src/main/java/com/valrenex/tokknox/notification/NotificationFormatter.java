package com.valrenex.tokknox.notification;

/**
 * Formats notification values for display.
 */
public class NotificationFormatter {

    /**
     * The text of an unread-count badge, or null when there is nothing unread (no badge).
     */
    public static String formatCount(int count) {
        return count > 0 ? String.valueOf(count) : null;
    }
}
