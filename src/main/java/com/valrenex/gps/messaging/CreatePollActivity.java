/*
 * Wraps CreatePollFragment in an app-bar screen and reports back to its caller. It passes the
 * group ID from the launching intent to the fragment; when the fragment reports a created poll, it
 * returns RESULT_OK with the message and finishes.
 */
package com.valrenex.gps.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.messaging.model.Message;

/**
 * Hosts CreatePollFragment for the group given in EXTRA_GROUP_ID and finishes with the sent poll
 * message in EXTRA_POLL_MESSAGE.
 */
public class CreatePollActivity extends TokKnoxActivity implements BaseCreatePollFragment.Listener {

    public static final String EXTRA_GROUP_ID = "Extras.groupId";
    public static final String EXTRA_POLL_MESSAGE = "Extras.pollMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer,
                            CreatePollFragment.newInstance(getIntent().getStringExtra(EXTRA_GROUP_ID)))
                    .commit();
        }
    }

    @Override
    public void onPollCreated(@NonNull BaseCreatePollFragment source, @NonNull Message pollMessage) {
        // The caller receives the poll message under EXTRA_POLL_MESSAGE along with RESULT_OK.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_POLL_MESSAGE, pollMessage));
        finish();
    }
}
