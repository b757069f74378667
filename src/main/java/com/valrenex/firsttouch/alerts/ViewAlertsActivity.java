/*
 * Pages through the alerts held by the base class, showing one at a time in a ViewAlertFragment.
 * Back and forward menu items move curPos and replace the fragment. curPos is saved across
 * recreation, while the fragment manager restores the displayed fragment by itself.
 */
package com.valrenex.firsttouch.alerts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

public class ViewAlertsActivity extends BaseViewAlertsActivity {

    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";
    private static final String STATE_KEY_CUR_POS = "StateKey.curPos";

    /**
     * Zero-based index of the displayed alert; the menu visibility rules keep it between 0 and
     * count - 1.
     */
    private int curPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // showAlert runs only on a fresh start; after recreation the fragment manager already
        // holds the fragment, so only curPos is restored.
        if (savedInstanceState == null) {
            final int titleResId = getIntent().getIntExtra(INTENT_KEY_ACTIVITY_TITLE_RES_ID, 0);
            // A missing extra gives 0, which keeps the default title.
            if (titleResId > 0) {
                setTitle(titleResId);
            }
            showAlert(getAlert(0));

        } else {
            curPos = savedInstanceState.getInt(STATE_KEY_CUR_POS, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_CUR_POS, curPos);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Navigation items are added only when there is more than one alert to move between.
        if (getAlertsCount() > 1) {
            getMenuInflater().inflate(R.menu.menu_activity_view_alerts, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_back);
        if (item != null) {
            // For example, with 3 alerts and curPos 2, only back is visible.
            item.setVisible(curPos > 0);
        }

        item = menu.findItem(R.id.action_forward);
        if (item != null) {
            item.setVisible(curPos < (getAlertsCount() - 1));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        final int itemId = item.getItemId();
        if (R.id.action_back == itemId) {
            showPreviousAlert();

        } else if (R.id.action_forward == itemId) {
            showNextAlert();

        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void showAlert(Alert alert) {
        // Alerts sent by the current user are not marked as read.
        if (!StringUtils.equals(Session.getCurrent().getUserId(), alert.getSenderId())) {
            markAlertAsRead(alert);
        }
        // The fragment receives curPos, so callers must update curPos before this call. replace
        // keeps a single content fragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, ViewAlertFragment.newInstance(alert, curPos, getAlertsCount()), FRAGMENT_TAG_CONTENT)
                .commit();
        // Forces onPrepareOptionsMenu to rerun so the arrows match the new curPos.
        supportInvalidateOptionsMenu();
    }

    private void showNextAlert() {
        // The pre-increment updates curPos before both getAlert and showAlert read it.
        showAlert(getAlert(++curPos));
    }

    private void showPreviousAlert() {
        showAlert(getAlert(--curPos));
    }
}
