/*
 * Shows the alerts list, and shows the create-alert button only when the current user is an admin
 * of the session's alert group. The group listener is built in onCreate. onStart attaches the
 * listener, starts the Spice source and loads the group. onStop detaches the listener after
 * stopping the source. The loaded group decides the button's visibility through setUpFab. A tap
 * opens NewAlertActivity for a result, and RESULT_OK refreshes the list fragment.
 */
package com.valrenex.gps.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;

public class AlertListActivity extends TokKnoxActivity {

    private static final String TAG = "AlertListActivity";
    private static final int REQ_CODE_NEW_ALERT = 1;

    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;

    private FloatingActionButton createAlertButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_list);

        setUpAppBar(R.id.appBar);

        // A null bundle means first creation, so a restored activity does not record the screen
        // view a second time.
        if(savedInstanceState == null) {
            recordScreenView("Alerts", "Alerts");
        }

        // Configure FAB
        createAlertButton = (FloatingActionButton) findViewById(R.id.fab);

        // onStart and onStop cast this field to SpiceUsersSource, so it must keep that concrete
        // type.
        usersSource = new SpiceUsersSource(this);
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onGroupLoaded(UsersSource source, Group group) {
                List<String> adminIds = group.getAdminIds();
                // Both a null admin list and an empty one hide the button.
                if(adminIds == null || adminIds.size() == 0) {
                    TokKnoxLog.i(TAG, "Alert group with ID %s does not define any admin. Disallows alert creation.", group.getId());
                    setUpFab(false);
                } else {
                    // For example, if the admins are [a, b] and the current user is b, the button
                    // is shown; for user c it is hidden.
                    setUpFab(adminIds.contains(Session.getCurrent().getUserId()));
                }
            }

            @Override
            public void onGroupNotFound(UsersSource source, String groupId) {
                TokKnoxLog.e(TAG, "Alert group with ID %s not found. Disallows alert creation.", groupId);
                setUpFab(false);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached before loadGroup so that the group callback has a receiver.
        usersSource.addListener(usersSourceListener);
        // Start the Spice service before loading the group
        ((SpiceUsersSource)usersSource).start();
        // Reload the alert group to decide whether the user may create alerts
        usersSource.loadGroup(Session.getCurrent().getAlertGroupId(), false);
    }

    @Override
    protected void onStop() {
        // Stop the Spice service
        ((SpiceUsersSource)usersSource).stop();
        usersSource.removeListener(usersSourceListener);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass. A new-alert result other than RESULT_OK is
        // ignored.
        if(REQ_CODE_NEW_ALERT == requestCode) {
            if(Activity.RESULT_OK == resultCode) {
                // Refresh the list of alerts
                AlertListFragment frag = (AlertListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.alertsList);
                frag.refresh();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This runs after every group load, which happens on each onStart. Setting the click listener
     * again replaces the earlier one.
     */
    private void setUpFab(boolean show) {
        if(show) {
            createAlertButton.setVisibility(View.VISIBLE);
            createAlertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(AlertListActivity.this, NewAlertActivity.class), REQ_CODE_NEW_ALERT);
                }
            });
        } else {
            // INVISIBLE hides the button but keeps its space in the layout.
            createAlertButton.setVisibility(View.INVISIBLE);
        }
    }
}
