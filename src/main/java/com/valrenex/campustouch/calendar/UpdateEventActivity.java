/*
 * Hosts the UpdateEventFragment that edits an existing event, given by the "FragArgKeys.EventId"
 * intent extra, and receives the results of that fragment's dialogs. When the fragment reports
 * ACTION_DONE, the activity finishes with RESULT_OK. ACTION_CHANGED stores the message and asks
 * whether to send an alert. Yes opens the compose-alert activity for a result, and any other
 * answer, or the return from composing, finishes with RESULT_OK. Color and roll-call choices are
 * passed to the fragment, which is found by its tag.
 */
package com.valrenex.campustouch.calendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valrenex.campustouch.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.calendar.ui.ChooseColorDialog;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UpdateEventActivity extends TokKnoxActivity implements com.valrenex.tokknox.calendar.NewEventDetailsFragment.OnActionListener, ChooseColorDialog.OnColorSelectedListener,
        AlertDialogFragment.OnClickListener, RollCallDialog.OnRolesChosenListener {
    private static final String TAG = "UpdateEventActivity";

    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";
    private static final String STATE_KEY_NEW_ALERT_MSG = "StateKey.newAlertMsg";
    /**
     * Passed to the fragment as its calendar color, and 0 when the extra is absent.
     */
    public static final String INTENT_KEY_DEFAULT_EVENT_COLOR = "IntentKey.defaultEventColor";

    private static final int REQ_CODE_SEND_ALERT = 1;

    /**
     * Message text from ACTION_CHANGED, held until the user answers the send-alert dialog. It is
     * saved so it survives recreation while that dialog is open.
     */
    private String newAlertMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it under FRAGMENT_TAG_CONTENT, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            String eventId = getIntent().getStringExtra("FragArgKeys.EventId");
            if (eventId == null) {
                // Without an event ID there is nothing to edit, so the activity fails at once.
                throw new IllegalArgumentException("Missing event ID in intent");
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer,
                            UpdateEventFragment.newInstance(eventId, getIntent().getIntExtra(INTENT_KEY_DEFAULT_EVENT_COLOR, 0)),
                            FRAGMENT_TAG_CONTENT)
                    .commit();
        } else {
            newAlertMsg = savedInstanceState.getString(STATE_KEY_NEW_ALERT_MSG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (newAlertMsg != null) {
            outState.putString(STATE_KEY_NEW_ALERT_MSG, newAlertMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored, so a cancelled compose screen also ends with RESULT_OK.
        if (REQ_CODE_SEND_ALERT == requestCode) {
            // The event is updated whether or not the alert was sent
            setResult(RESULT_OK);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAction(com.valrenex.tokknox.calendar.NewEventDetailsFragment fragment, int actionId, Object data) {
        switch (actionId) {
            // ACTION_DONE ends the edit with success right away; ACTION_CHANGED first asks whether
            // to send an alert.
            case UpdateEventFragment.ACTION_DONE:
                setResult(RESULT_OK);
                finish();
                break;

            case UpdateEventFragment.ACTION_CHANGED:
                // Ask for whether or not to send an alert about this change
                newAlertMsg = (String) data;

                AlertDialogFragment sendAlertDlg = AlertDialogFragment.newInstance(R.string.dialog_send_event_update_alert_title,
                        R.string.dialog_send_event_update_alert_message, R.string.button_send, -1,
                        R.string.dialog_send_event_update_alert_negative_button);
                // The answer arrives in onClick(AlertDialogFragment, int), where it is matched by
                // this dialog's title resource.
                sendAlertDlg.show(getSupportFragmentManager(), "sendAlertDialog");
                break;

            default:
                TokKnoxLog.e(TAG, "Unknown action ID of %d", actionId);
                break;
        }
    }

    @Override
    public void onColorSelected(ChooseColorDialog dlg, int color) {
        // The content fragment is looked up by the tag it was added under in onCreate.
        UpdateEventFragment fragment = (UpdateEventFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT);
        fragment.setColor(color);
    }


    @Override
    public void onClick(AlertDialogFragment dlgFragment, int buttonType) {

        // The title resource tells which dialog was clicked, and clicks from any other
        // AlertDialogFragment are ignored.
        if (R.string.dialog_send_event_update_alert_title == dlgFragment.getTitleResId()) {
            // Was the alert to be sent requested?
            if (DialogInterface.BUTTON_POSITIVE == buttonType) {

                // Launch the compose alert activity for an alert to be sent in relation to the event just updated
                String eventId = ((UpdateEventFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT)).getEventId();
                final Intent intent = ActivityLauncher.createActivityIntentFromResourceString(this, R.string.appconfig_alerts_compose_alert_activity_class)
                        .putExtra("Extras.relatedEventId", eventId)
                        .putExtra("Extras.newAlertSubject", getString(R.string.preset_alert_subject_change_notice));
                // A blank message is not passed, so the compose screen then gets only the preset
                // subject.
                if (StringUtils.isNotBlank(newAlertMsg)) {
                    intent.putExtra("Extras.newAlertMessage", newAlertMsg);
                }
                // The activity stays open until the compose activity returns, and onActivityResult
                // then finishes it.
                startActivityForResult(intent, REQ_CODE_SEND_ALERT);

            } else {
                // Any button other than positive ends the edit with RESULT_OK and sends no alert.
                setResult(RESULT_OK);
                this.finish();
            }
        }
    }

    /**
     * The roll-call dialog is shown from the fragment's child fragment manager, but its onAttach
     * casts this activity as the listener, so the result comes here and is passed back to the
     * fragment.
     */
    @Override
    public void onRolesChosen(RollCallDialog dlg, Set<String> selectedRoles) {
        ((UpdateEventFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT)).updateRollCallRoles(selectedRoles);
    }
}
