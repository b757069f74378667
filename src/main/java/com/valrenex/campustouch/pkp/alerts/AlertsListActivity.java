/*
 * Limits alert creation in the inherited alerts list to users whose session user id appears in the
 * organization alert group's admin ids.
 */
package com.valrenex.campustouch.pkp.alerts;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;

import java.util.List;

public class AlertsListActivity extends com.valrenex.firsttouch.alerts.AlertsListActivity {

    /*
     * Only admins of the organization alert group may create alerts.
     */
    @Override
    protected boolean isAlertCreationAllowed(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
        return orgAlertGroup.getAdminIds().contains(Session.getCurrent().getUserId());
    }
}
