package com.valrenex.gps.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows one event, named by the "FragArgKeys.EventId" extra: title, status, time, place and
 * description. The app's subclass decides what Edit opens and who sees the report section.
 */
public abstract class ViewEventDetailsActivity extends TokKnoxActivity {
    private static final String TAG = "ViewEventDetails";
    protected static final int REQ_CODE_EDIT = 1;

    protected String eventId;
    protected EventImpl theEvent;

    private SpiceEventsSource eventsSource = new SpiceEventsSource();
    private EventsSource.EventsSourceListener eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {
        @Override
        public void onEventLoaded(EventsSource source, EventImpl event) {
            theEvent = event;
            fillInEventDetails();
        }

        @Override
        public void onEventNotFound(EventsSource source, String id) {
            TokKnoxLog.e(TAG, "Event with ID %s is not found on server!", id);
            ProgressUtils.showError(ViewEventDetailsActivity.this, R.string.error_msg_event_not_found);
        }
    };

    protected abstract void onEditButtonClicked(View v);

    protected abstract void updateReportSection(EventImpl event, String role);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_event_details);
        setUpAppBar(R.id.appBar);

        eventId = getIntent().getStringExtra("FragArgKeys.EventId");
        if (eventId == null) {
            throw new IllegalArgumentException("Missing event ID in intent");
        }

        findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditButtonClicked(v);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        eventsSource.addListener(eventsSourceListener);
        eventsSource.start(this);
        if (theEvent == null) {
            eventsSource.load(eventId);
        }
    }

    @Override
    protected void onStop() {
        eventsSource.stop();
        eventsSource.removeListener(eventsSourceListener);

        super.onStop();
    }

    protected void fillInEventDetails() {
        findViewById(R.id.colorBar).setBackgroundColor(getEventColor());
        ((TextView) findViewById(R.id.summary)).setText(theEvent.getSummary());

        TextView cancelStatus = (TextView) findViewById(R.id.cancelStatus);
        cancelStatus.setVisibility(theEvent.isCancelled() ? View.VISIBLE : View.GONE);
        cancelStatus.setText(R.string.fragment_view_event_details_status_cancelled);

        ((TextView) findViewById(R.id.time)).setText(DateUtils.formatDateRange(this,
                theEvent.getStartTime().getTimeInMillis(), theEvent.getEndTime().getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY));
        ((TextView) findViewById(R.id.location)).setText(theEvent.getLocation());

        String subLocation = theEvent.getSubLocation();
        ((TextView) findViewById(R.id.subLocation)).setText(subLocation);
        findViewById(R.id.subLocation).setVisibility(StringUtils.isBlank(subLocation) ? View.GONE : View.VISIBLE);
        findViewById(R.id.subLocationLabel).setVisibility(StringUtils.isBlank(subLocation) ? View.GONE : View.VISIBLE);

        ((TextView) findViewById(R.id.description)).setText(theEvent.getDescription());

        updateReportSection(theEvent, Session.getCurrent().getRole());
    }

    /**
     * @return the event's color, or the default calendar color when the event has none.
     */
    protected int getEventColor() {
        int color = (theEvent != null) ? theEvent.getColor() : 0;
        return (color != 0) ? (0xff000000 | color) : getResources().getColor(R.color.calendar_user);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_EDIT == requestCode && RESULT_OK == resultCode) {
            // Show the event as updated
            ProgressUtils.showResult(this, R.string.info_msg_update_event);
            eventsSource.load(eventId);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
