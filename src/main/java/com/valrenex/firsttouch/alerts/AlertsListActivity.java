package com.valrenex.firsttouch.alerts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;

import java.util.Collections;
import java.util.List;

/**
 * Shows the alert list (the fragment named in the layout) and a button that opens the compose
 * screen, shown only when the subclass allows alert creation for the organization's alert group.
 */
public abstract class AlertsListActivity extends TokKnoxActivity {

    private SpiceUsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    private View createAlertButton;

    /**
     * Whether the current user may create alerts, once the organization's alert group is loaded.
     */
    protected abstract boolean isAlertCreationAllowed(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts_list);
        setUpAppBar(R.id.appBar);
        if (savedInstanceState == null) {
            recordScreenView("Alerts", "Alerts");
        }

        createAlertButton = findViewById(R.id.fab);
        createAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list reloads when this screen starts again after the alert is sent.
                startActivity(ActivityLauncher.createActivityIntentFromResourceString(AlertsListActivity.this,
                        R.string.appconfig_alerts_compose_alert_activity_class));
            }
        });

        usersSource = new SpiceUsersSource(this);
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onGroupLoaded(UsersSource source, Group group) {
                // The organization's alert group is the only alert group this app knows of.
                createAlertButton.setVisibility(isAlertCreationAllowed(group, Collections.singletonList(group)) ?
                        View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onGroupNotFound(UsersSource source, String groupId) {
                createAlertButton.setVisibility(View.INVISIBLE);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        usersSource.addListener(usersSourceListener);
        usersSource.start();
        usersSource.loadGroup(Session.getCurrent().getAlertGroupId(), false);
    }

    @Override
    protected void onStop() {
        usersSource.stop();
        usersSource.removeListener(usersSourceListener);
        super.onStop();
    }
}
