/*
 * Base activity that gives subclasses up navigation from the action bar home button, analytics
 * reporting gated by the user's opt-out preference, and toolbar setup. onOptionsItemSelected
 * handles only the home item itself and passes every other item to the superclass. Both record
 * methods fetch the "Analytics" service from the application, which must be a TokKnoxApplication,
 * and do nothing when that service is absent. setUpAppBar turns on the home button that
 * onOptionsItemSelected then handles.
 */
package com.valrenex.tokknox;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.valrenex.tokknox.analytics.AnalyticsPreference;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

public class TokKnoxActivity extends ActionBarActivity {
    private static final String TAG = "TokKnoxActivity";

    public TokKnoxActivity() {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The parent comes from the activity's manifest declaration, and null means none
                // was declared.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent == null) {
                    TokKnoxLog.w(TAG, "Parent of activity %s not specified in AndroidManifest.xml, " +
                            "up navigation is performed by onBackPressed().",
                            getClass().getSimpleName());
                    // Without a declared parent, up behaves exactly like the back button.
                    onBackPressed();
                } else if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task when
                    // navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    // This activity is part of this app's task, so simply navigate up to the
                    // logical parent activity.
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an existing
                    // instance of the parent, so the parent is reused rather than duplicated.
                    startActivity(upIntent);
                    // Finishing here removes this activity, so pressing back from the parent does
                    // not return to it.
                    finish();
                }
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        // True is returned for the home item on every branch; for other items, the superclass's
        // answer is returned.
        return isHandled;
    }

    protected void recordScreenView(String screenName, String suggestedTitle) {
        // The cast throws ClassCastException if the application object is not a
        // TokKnoxApplication.
        AnalyticsService analytics = (AnalyticsService) ((TokKnoxApplication)getApplication())
                .getService("Analytics");
        if (null != analytics) {
            Session session = Session.getCurrent();
            // With no current session, the event is recorded without an opt-out check; with a
            // session, opting out is checked for that session's user ID.
            if (null == session || !AnalyticsPreference.hasOptedOut(this, session.getUserId()))
                analytics.recordScreenView(screenName, suggestedTitle);
        }
    }

    protected void recordAnalyticsEvent(String category, String action, String label) {
        // The service lookup and the opt-out gate are the same as in recordScreenView; only the
        // recorded call differs.
        AnalyticsService analytics = (AnalyticsService) ((TokKnoxApplication)getApplication())
                .getService("Analytics");
        if (null != analytics) {
            Session session = Session.getCurrent();
            if (null == session || !AnalyticsPreference.hasOptedOut(this, session.getUserId()))
                analytics.recordEvent(category, action, label);
        }
    }

    protected void setUpAppBar(int appBarViewId) {
        // The ID must name a Toolbar in the content view already set, or the cast or later calls
        // fail.
        Toolbar appBar = (Toolbar) findViewById(appBarViewId);
        setSupportActionBar(appBar);
        ActionBar ab = getSupportActionBar();
        // Showing home-as-up makes the toolbar send android.R.id.home, which onOptionsItemSelected
        // handles.
        if (null != ab)
            ab.setDisplayHomeAsUpEnabled(true);

    }
}
