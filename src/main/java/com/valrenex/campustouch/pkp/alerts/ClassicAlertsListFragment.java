/*
 * Changes the inherited classic alerts list so that delete permission is off by default and is
 * granted only when a current session exists and its user id is among the organization alert
 * group's admin ids.
 */
package com.valrenex.campustouch.pkp.alerts;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;

import java.util.List;

/**
 * Modified behavior for alert groups and permissions.
 */
public class ClassicAlertsListFragment extends com.valrenex.firsttouch.alerts.ClassicAlertsListFragment {

    @Override
    protected boolean getDefaultDeletePermission() {
        // The default is no delete permission until the admin check grants it.
        return false;
    }

    @Override
    protected boolean determineDeletePermission(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
        boolean deletePermitted = false;

        Session current = Session.getCurrent();
        // With no current session the result stays false instead of dereferencing a null session.
        if (current != null) {
            // Admins can delete the alert
            deletePermitted = orgAlertGroup.getAdminIds().contains(current.getUserId());
        }
        return deletePermitted;
    }
}
