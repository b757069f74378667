package com.valrenex.tokknox.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Calendar;

/**
 * Hosts the steps of creating an event: the first step (title and calendar) given by
 * {@link #getInitialFragment()}, then the details step that the subclass opens in
 * {@link #onEditDetails(NewEventFragment)} through {@link #goToFragment(Fragment, String, int)}.
 * The day selected in the calendar comes in the {@link #EXTRA_DESIRED_DATE} extra (ms).
 */
public abstract class NewEventActivity extends TokKnoxActivity implements NewEventFragment.OnEditDetailsListener,
        NewEventDetailsFragment.OnActionListener {
    private static final String TAG = "NewEventActivity";
    public static final String EXTRA_DESIRED_DATE = "Extras.desiredDate";

    /**
     * The day the event is for; today when the starter gave none.
     */
    protected Calendar desiredDate;

    protected abstract Fragment getInitialFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        desiredDate = Calendar.getInstance();
        long desiredMs = getIntent().getLongExtra(EXTRA_DESIRED_DATE, -1L);
        if (desiredMs != -1L) {
            desiredDate.setTimeInMillis(desiredMs);
        }

        if (savedInstanceState == null) {
            setTitle(R.string.activity_new_event_title);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, getInitialFragment(), "NewEvent")
                    .commit();
        }
    }

    /**
     * Shows the fragment in place of the current step; Back returns to the previous step.
     */
    protected void goToFragment(Fragment frag, String tag, int titleResId) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, frag, tag)
                .addToBackStack(tag)
                .commit();
        setTitle(titleResId);
    }

    @Override
    public void onAction(NewEventDetailsFragment fragment, int actionId, Object data) {
        if (NewEventDetailsFragment.ACTION_DONE == actionId) {
            setResult(RESULT_OK);
            finish();
        } else {
            TokKnoxLog.e(TAG, "Unknown action ID of %d", actionId);
        }
    }
}
