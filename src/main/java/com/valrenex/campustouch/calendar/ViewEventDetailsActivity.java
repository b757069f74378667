/*
 * Shows an event's details on top of a base details screen from another package. After the base
 * fills in the details, it replaces the cancellation status with a rescheduled date when one is
 * set, and it hides the sub-location label and value. Edit opens UpdateEventActivity using the
 * base's REQ_CODE_EDIT. Staff sessions get a report section with a roll-call button that starts
 * RollCallActivity. onActivityResult handles only the roll-call result and passes every other
 * result up.
 */
package com.valrenex.campustouch.calendar;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valrenex.campustouch.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ViewEventDetailsActivity extends com.valrenex.gps.calendar.ViewEventDetailsActivity {
    /**
     * Must differ from the base's request codes such as REQ_CODE_EDIT, or onActivityResult would
     * take those results as roll-call results.
     */
    private static final int REQ_CODE_ROLL_CALL = 21;

    @Override
    protected void fillInEventDetails() {
        // Runs first so the status text and hidden views set below are applied on top of the
        // base's setup.
        super.fillInEventDetails();

        if (theEvent.isCancelled()) {
            Calendar reschDate = theEvent.getRescheduledDate();
            if (reschDate == null) {
                ((TextView) findViewById(R.id.cancelStatus)).setText(getString(R.string.fragment_view_event_details_status_cancelled));
            } else {
                // Locale.US keeps the weekday and month abbreviations in English whatever the
                // device locale is, giving text like "Fri, Mar 07, 2025".
                SimpleDateFormat dateFmt = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);
                String s =  getString(R.string.fragment_view_event_details_status_rescheduled) + " to " + dateFmt.format(reschDate.getTime());
                ((TextView) findViewById(R.id.cancelStatus)).setText(s);
            }
        }

        // Both the label and its value are hidden for every event, cancelled or not.
        findViewById(R.id.subLocationLabel).setVisibility(View.GONE);
        findViewById(R.id.subLocation).setVisibility(View.GONE);
    }

    @Override
    protected void onEditButtonClicked(View v) {
        // The event's current color is sent along, presumably so the edit screen can start from
        // it.
        startActivityForResult(new Intent(this, UpdateEventActivity.class)
                .putExtra("FragArgKeys.EventId", eventId)
                .putExtra("IntentKey.defaultEventColor", getEventColor())
                , REQ_CODE_EDIT);
    }

    @Override
    protected void updateReportSection(EventImpl event, String role) {
        // The event and role parameters are ignored. Only the session role is checked, ignoring
        // case, so "Staff" also matches. For other roles the section's visibility stays as the
        // base set it.
        if (StringUtils.equalsIgnoreCase("staff", Session.getCurrent().getRole())) {
            findViewById(R.id.reportSection).setVisibility(View.VISIBLE);

            findViewById(R.id.rollCallButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(ViewEventDetailsActivity.this, RollCallActivity.class)
                            .putExtra("FragArgKeys.EventId", ViewEventDetailsActivity.this.eventId),
                            REQ_CODE_ROLL_CALL
                    );
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only roll call results are handled here; every other request code, including the edit
        // screen's REQ_CODE_EDIT, goes to the base class.
        if (REQ_CODE_ROLL_CALL == requestCode) {
            if (RESULT_OK == resultCode) {
                // A cancelled or failed roll call shows nothing.
                ProgressUtils.showResult(this, R.string.info_msg_update_event);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
