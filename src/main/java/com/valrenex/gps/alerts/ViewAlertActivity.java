/*
 * Shows one alert at a time from a list of alert message ids passed in the launching Intent,
 * paging through them with back and forward menu actions. curPos indexes that list and is saved
 * with the ids and a read-status flag across recreation; each page swaps in a new
 * ViewAlertFragment built from the session's alert group id. Once the fragment reports an alert
 * marked read, pressing back finishes with RESULT_ALERT_READ_STATUS_UPDATED instead of the default
 * back handling.
 */
package com.valrenex.gps.alerts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ViewAlertActivity extends TokKnoxActivity implements ViewAlertFragment.OnAlertMarkedReadListener {
    private static final String TAG = "ViewAlertActivity";
    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";

    /**
     * Value 1 equals Activity.RESULT_FIRST_USER, the first result code free for app use.
     */
    public static final int RESULT_ALERT_READ_STATUS_UPDATED = 1;

    public static final String INTENT_KEY_ALERT_MESSAGE_IDS = "IntentKey.AlertMessageIds";
    public static final String INTENT_KEY_ACTIVITY_TITLE_RES_ID = "IntentKey.ActivityTitle";

    private static final String STATE_KEY_CUR_POS = "StateKey.curPos";
    private static final String STATE_KEY_ALERT_READ_STATUS_UPDATED = "StateKey.alertReadStatusUpdated";

    private ArrayList<String> alertMsgIds;
    private int titleResId;
    private int curPos;
    private boolean alertReadStatusUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // On a fresh start curPos stays at its default 0, so the first id is shown; after
        // recreation the values come back from saved state.
        if ( null == savedInstanceState ) {
            alertMsgIds = getIntent().getStringArrayListExtra(INTENT_KEY_ALERT_MESSAGE_IDS);
            titleResId = getIntent().getIntExtra(INTENT_KEY_ACTIVITY_TITLE_RES_ID, 0);
        } else {
            alertMsgIds = savedInstanceState.getStringArrayList(INTENT_KEY_ALERT_MESSAGE_IDS);
            titleResId = savedInstanceState.getInt(INTENT_KEY_ACTIVITY_TITLE_RES_ID);
            curPos = savedInstanceState.getInt(STATE_KEY_CUR_POS, 0);
            alertReadStatusUpdated = savedInstanceState.getBoolean(STATE_KEY_ALERT_READ_STATUS_UPDATED);
        }

        // Rejects a missing or empty id list, since every page and the menu bounds index into it.
        if ( null == alertMsgIds || alertMsgIds.size() == 0 ) {
            throw new IllegalArgumentException("Msut supply at least one alert ID in intent");
        }

        if ( titleResId > 0 ) {
            setTitle(titleResId);
        }

        // After recreation the FragmentManager restores the previous fragment itself, so one is
        // only added here on first creation.
        if ( null == savedInstanceState ) {
            showAlert();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArrayList(INTENT_KEY_ALERT_MESSAGE_IDS, alertMsgIds);
        outState.putBoolean(STATE_KEY_ALERT_READ_STATUS_UPDATED, alertReadStatusUpdated);
        outState.putInt(STATE_KEY_CUR_POS, curPos);

        // Stored under the intent key so onCreate reads it back the same way; when absent, getInt
        // yields 0 and no title is set.
        if ( titleResId > 0 )
        {
            outState.putInt(INTENT_KEY_ACTIVITY_TITLE_RES_ID, titleResId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_view_alert, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hiding the arrows at the ends keeps curPos within the list; with 3 ids, curPos 0 hides
        // back and curPos 2 hides forward.
        menu.findItem(R.id.action_back).setVisible(curPos > 0);
        menu.findItem(R.id.action_forward).setVisible(curPos < alertMsgIds.size() - 1);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = true;

        int itemId = item.getItemId();
        if ( R.id.action_back == itemId ) {
            showPreviousAlert();
        } else if ( R.id.action_forward == itemId ) {
            showNextAlert();
        } else {
            eventHandled =  super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }

    private void showAlert() {
        String alertGroupId = Session.getCurrent().getAlertGroupId();
        // Without an alert group nothing is shown and the menu is not refreshed; only an error is
        // logged.
        if ( StringUtils.isBlank(alertGroupId) ) {
            TokKnoxLog.e(TAG, "Organization with ID %s has not defined alert group!",
                    Session.getCurrent().getOrgId());
        } else {
            // replace keeps a single content fragment in the container while paging; the fragment
            // also receives curPos and the list size.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer,
                            ViewAlertFragment.newInstance(alertGroupId, alertMsgIds.get(curPos),
                                    curPos, alertMsgIds.size()),
                            FRAGMENT_TAG_CONTENT)
                    .commit();

            // Makes onPrepareOptionsMenu run again so arrow visibility matches the new curPos.
            supportInvalidateOptionsMenu();
        }
    }

    private void showNextAlert() {
        ++curPos;
        showAlert();
    }

    private void showPreviousAlert() {
        --curPos;
        showAlert();
    }

    @Override
    public void onAlertMarkedRead(ViewAlertFragment fragment, String alertId) {
        // Only set, never cleared, so once any alert is marked read the activity reports it on
        // back.
        alertReadStatusUpdated = true;
        TokKnoxLog.i(TAG, "Alert with ID %s has been marked as read.", alertId);
    }

    @Override
    public void onBackPressed() {
        if ( alertReadStatusUpdated ) {
            setResult(RESULT_ALERT_READ_STATUS_UPDATED);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
