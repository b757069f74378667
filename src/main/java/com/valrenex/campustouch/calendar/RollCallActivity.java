/*
 * Shows a RollCallFragment for a single event whose ID is required in the intent extra
 * "FragArgKeys.EventId". When the fragment reports an update, the activity returns RESULT_OK to
 * its caller and closes.
 */
package com.valrenex.campustouch.calendar;

import android.os.Bundle;

import com.valrenex.campustouch.R;
import com.valrenex.tokknox.TokKnoxActivity;

/**
 * Roll Call Activity
 */
public class RollCallActivity extends TokKnoxActivity implements RollCallFragment.OnRollCallUpdatedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // The fragment is added only on first creation; after recreation the fragment manager
        // already holds it under "RollCallFragment".
        if (savedInstanceState == null) {
            String eventId = getIntent().getStringExtra("FragArgKeys.EventId");
            if (eventId == null) {
                throw new IllegalArgumentException("Missing the ID of the event in intent");
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, RollCallFragment.newInstance(eventId),
                            "RollCallFragment")
                    .commit();
        }
    }

    @Override
    public void onRollCallUpated(RollCallFragment fragment) {
        // The result tells the caller that roll call changed before this activity finishes.
        setResult(RESULT_OK);
        finish();
    }
}
