package com.valrenex.firsttouch.alerts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of alerts, newest first.
 */
public class AlertsList extends ArrayList<Alert> {

    public AlertsList() {
    }

    public AlertsList(List<Alert> alerts) {
        super(alerts);
    }
}
