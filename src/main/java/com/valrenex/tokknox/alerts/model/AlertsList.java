package com.valrenex.tokknox.alerts.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * A list of alerts, newest first.
 */
public class AlertsList extends ArrayList<AlertListItem> {

    public AlertsList() {
    }

    /**
     * Returns true when any alert was removed.
     */
    public boolean removeItemsWithIds(Set<String> ids) {
        boolean removed = false;
        Iterator<AlertListItem> it = iterator();
        while (it.hasNext()) {
            if (ids.contains(it.next().getId())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Returns true when the read status of any alert changed.
     */
    public boolean updateReadStatusOfItems(Set<String> ids, boolean read) {
        boolean updated = false;
        for (AlertListItem item : this) {
            if (ids.contains(item.getId()) && item.isRead() != read) {
                item.setRead(read);
                updated = true;
            }
        }
        return updated;
    }
}
