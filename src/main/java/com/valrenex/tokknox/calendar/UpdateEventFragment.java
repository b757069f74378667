/*
 * Reuses the new-event form to edit an event loaded from the server by the ID in the arguments. A
 * SpiceEventsSource runs between onStart and onStop; the first event it delivers is kept and shown
 * through fillInEventDetails, and the view switcher then moves to the form. onDone writes the form
 * back into that same event and sends UpdateEventRequest. On success it updates reminders and
 * compares the old and new time and location to choose between ACTION_CHANGED with a notice and
 * ACTION_DONE. The color swatch falls back to the calendar color given in the arguments.
 */
package com.valrenex.tokknox.calendar;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ViewSwitcher;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.calendar.robospice.request.UpdateEventRequest;
import com.valrenex.tokknox.calendar.ui.ChooseColorDialog;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits an existing event with the form of {@link NewEventDetailsFragment}, plus the event color.
 * Done sends the update and reports {@link #ACTION_CHANGED} with a change notice when the time or
 * place changed, else {@link #ACTION_DONE}.
 */
public class UpdateEventFragment extends NewEventDetailsFragment {
    private static final String TAG = "UpdateEventFragment";

    /**
     * Null until loaded; the form, the color and onDone all work on this one object.
     */
    protected EventImpl event;

    private String eventId;
    /**
     * Shown when the event has no color of its own.
     */
    private int defaultColor;
    private View colorSample;
    private ViewSwitcher viewSwitcher;
    private EventsSource eventsSource = new SpiceEventsSource();
    private EventsSource.EventsSourceListener eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {
        @Override
        public void onEventLoaded(EventsSource source, EventImpl loaded) {
            // Only the first delivery is taken, so a later one cannot overwrite the user's edits.
            if (event == null) {
                event = loaded;
                // The calendar ID is taken from the loaded event, replacing any value read from
                // the arguments.
                calendarId = event.getCalendarId();
                fillInEventDetails();
                // The switcher shows child 1 only once the event has been filled into the form.
                viewSwitcher.setDisplayedChild(1);
            }
        }

        @Override
        public void onEventNotFound(EventsSource source, String id) {
            TokKnoxLog.e(TAG, "Event with ID %s is not found on server!", id);
            ProgressUtils.showError(getActivity(), R.string.error_msg_event_not_found);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read from the arguments, which must be present.
        eventId = getArguments().getString("FragArgKeys.EventId");
        defaultColor = getArguments().getInt("IntentKey.calendarColor");
    }

    @Override
    protected void initUI(View layout, Bundle savedInstanceState) {
        // The base class binds the title and the time pickers first.
        super.initUI(layout, savedInstanceState);

        viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
        colorSample = layout.findViewById(R.id.colorSample);
        // The color row is made visible only in this edit form.
        layout.findViewById(R.id.colorContainer).setVisibility(View.VISIBLE);
        colorSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseColorDialog.newInstance(getColor()).show(getFragmentManager(), "ChooseColorDialog");
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        eventsSource.addListener(eventsSourceListener);
        ((SpiceEventsSource) eventsSource).start(getActivity());
        if (event == null) {
            // Loaded only while no event is held, so coming back to the fragment does not reload
            // over the user's edits.
            eventsSource.load(eventId);
        }
    }

    @Override
    public void onStop() {
        ((SpiceEventsSource) eventsSource).stop();
        eventsSource.removeListener(eventsSourceListener);

        super.onStop();
    }

    /**
     * Shows the loaded event in the form.
     */
    protected void fillInEventDetails() {
        title.setText(event.getSummary());
        // From here on, the pickers and writeEventDetails work on the times read from the event.
        start = event.getStartTime();
        end = event.getEndTime();
        updateTimeButtons();
        location.setText(event.getLocation());
        subLocation.setText(event.getSubLocation());
        description.setText(event.getDescription());
        showRepeatAndReminder(event);
        colorSample.setBackgroundColor(getColor());
    }

    /**
     * @return the event's color, or the calendar's when the event has none.
     */
    private int getColor() {
        int color = event.getColor();
        // 0 means the event has no color. Any other value is made opaque, so 0x00336699 becomes
        // 0xff336699.
        return (color != 0) ? (0xff000000 | color) : defaultColor;
    }

    public void setColor(int argb) {
        // Stored on the event so it is sent with the next Done; the swatch is repainted through
        // getColor.
        event.setColor(argb);
        colorSample.setBackgroundColor(getColor());
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Writes the form into the event and sends the update.
     */
    @Override
    public void onDone() {
        // Captured before writeEventDetails overwrites the event, so the success callback can
        // compare the old values with the new ones.
        final long oldStart = event.getStartTime().getTimeInMillis();
        final long oldEnd = event.getEndTime().getTimeInMillis();
        final String oldLocation = event.getLocation();

        writeEventDetails(event);
        String iCal = event.getICalDefinition();
        if (iCal == null) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_event_corrupted);
            return;
        }

        ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_event);
        spiceMgr.execute(new UpdateEventRequest(eventId, calendarId, iCal), new RequestListener<EventImpl>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                TokKnoxLog.e(TAG, "Failed to update event: %s", e);
                ProgressUtils.dismissProgressDialog(UpdateEventFragment.this);
                ProgressUtils.showError(getActivity(), R.string.error_msg_update_failure);
            }

            @Override
            public void onRequestSuccess(EventImpl updated) {
                // A null answer is handled like a failure: the progress dialog is dismissed and an
                // error is shown.
                if (updated == null) {
                    onRequestFailure(null);
                    return;
                }
                ProgressUtils.dismissProgressDialog(UpdateEventFragment.this);
                CalendarModule.updateReminders(getActivity(), updated);

                // A new time or place is worth a notice to the attendees
                if (oldStart != updated.getStartTime().getTimeInMillis()
                        || oldEnd != updated.getEndTime().getTimeInMillis()
                        || !StringUtils.equals(oldLocation, updated.getLocation())) {
                    // The new time range, with weekday, date and time, is formatted for the
                    // notice.
                    String when = DateUtils.formatDateRange(getActivity(), updated.getStartTime().getTimeInMillis(),
                            updated.getEndTime().getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY);
                    // Filled with the summary, the time range and the location, or an empty string
                    // when there is no location.
                    String notice = getString(R.string.event_change_notice_message, updated.getSummary(), when,
                            StringUtils.defaultString(updated.getLocation()));
                    // The notice text is the data passed along with ACTION_CHANGED.
                    onActionListener.onAction(UpdateEventFragment.this, ACTION_CHANGED, notice);
                } else {
                    onActionListener.onAction(UpdateEventFragment.this, ACTION_DONE, null);
                }
            }
        });
    }
}
