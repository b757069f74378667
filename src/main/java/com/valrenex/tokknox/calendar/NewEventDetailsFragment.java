/*
 * Collects the details of a new event in a form and sends them to the server as an iCal
 * definition. Start and end live in two Calendar fields: onCreate reads them from the arguments or
 * the saved state, the date and time pickers change them, and updateTimeButtons shows them. Done
 * checks the title, builds the event with createNewEvent and writeEventDetails, and runs
 * AddEventRequest through the SpiceManager, which runs between onStart and onStop. On success it
 * updates reminders for each returned event and reports ACTION_DONE to the host. Subclasses reuse
 * initUI, writeEventDetails, showRepeatAndReminder and onDone to edit existing events.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.request.AddEventRequest;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;

/**
 * Details step of creating an event: title, times, location, description, repeat, reminder, event
 * type and RSVP. Done sends the event and reports {@link #ACTION_DONE} to the host activity, which
 * must implement {@link OnActionListener}.
 */
public class NewEventDetailsFragment extends Fragment {
    private static final String TAG = "NewEventDetailsFrag";

    /**
     * Receives ACTION_DONE or ACTION_CHANGED, with optional data, once a save has finished.
     */
    public interface OnActionListener {
        void onAction(NewEventDetailsFragment fragment, int actionId, Object data);
    }

    /**
     * The event has been saved.
     */
    public static final int ACTION_DONE = 0;
    /**
     * The event has been saved with a new time or place; data is the text of a change notice.
     */
    public static final int ACTION_CHANGED = 30;

    /**
     * Prefixes both the argument keys and the saved-state keys. startTime and endTime use the same
     * keys in both bundles, which lets onCreate read from either one.
     */
    private static final String ARGS_KEY_PREFIX = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.";
    private static final String STATE_KEY_START = "StateKey.startTime";
    private static final String STATE_KEY_END = "StateKey.endTime";

    // Values of the repeat spinner entries, see Event.setRepeat
    private static final int[] REPEAT_VALUES = { Event.REPEAT_TIME_NONE, 1, 7, 14, Event.REPEAT_TIME_MONTHLY, Event.REPEAT_TIME_YEARLY };
    // Times of the reminder spinner entries; null is no reminder
    private static final Period[] REMINDER_TIMES = { null, Period.ZERO, Period.minutes(5), Period.minutes(15),
            Period.minutes(30), Period.hours(1), Period.days(1) };

    protected String calendarId;
    protected String calendarName;
    protected CompoundButton rsvp;
    protected CompoundButton publishRsvp;
    protected View subLocationContainer;
    protected Spinner eventTypes;

    protected EditText title;
    protected EditText location;
    protected EditText subLocation;
    protected EditText description;
    protected Spinner repeat;
    protected Spinner reminder;
    protected Calendar start;
    protected Calendar end;
    private Button startDate, startTime, endDate, endTime;

    /**
     * Requests can only be executed while it is started, that is between start in onStart and
     * shouldStop in onStop.
     */
    protected SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
    protected OnActionListener onActionListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement OnActionListener.
        onActionListener = (OnActionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the Done item.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            calendarId = args.getString(ARGS_KEY_PREFIX + "calendarId");
            calendarName = args.getString(ARGS_KEY_PREFIX + "calendarName");
        }

        // Saved state wins over the arguments, so times picked before a recreation are kept.
        // Without a startTime key in the chosen bundle, start and end stay null.
        Bundle times = (savedInstanceState != null) ? savedInstanceState : args;
        if (times != null && times.containsKey(ARGS_KEY_PREFIX + "startTime")) {
            start = Calendar.getInstance();
            start.setTimeInMillis(times.getLong(ARGS_KEY_PREFIX + "startTime"));
            end = Calendar.getInstance();
            // Read under the same check as the start time, so a bundle holding startTime is
            // expected to hold endTime too; Bundle.getLong gives 0 for a missing key.
            end.setTimeInMillis(times.getLong(ARGS_KEY_PREFIX + "endTime"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_new_event_details, container, false);

        title = (EditText) layout.findViewById(R.id.eventTitle);
        startDate = (Button) layout.findViewById(R.id.startDate);
        startTime = (Button) layout.findViewById(R.id.startTime);
        endDate = (Button) layout.findViewById(R.id.endDate);
        endTime = (Button) layout.findViewById(R.id.endTime);
        location = (EditText) layout.findViewById(R.id.location);
        subLocationContainer = layout.findViewById(R.id.subLocationContainer);
        subLocation = (EditText) layout.findViewById(R.id.subLocationText);
        description = (EditText) layout.findViewById(R.id.description);
        repeat = (Spinner) layout.findViewById(R.id.repeat);
        reminder = (Spinner) layout.findViewById(R.id.reminder);
        rsvp = (CompoundButton) layout.findViewById(R.id.rsvp);
        publishRsvp = (CompoundButton) layout.findViewById(R.id.publishRsvp);

        // The event types are the preset titles followed by "Others", which is selected by default
        ArrayList<String> types = new ArrayList<>();
        Collections.addAll(types, getResources().getStringArray(R.array.fragment_new_event_preset_titles));
        types.add(getString(R.string.fragment_new_event_event_title_others));
        ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, types);
        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventTypes = (Spinner) layout.findViewById(R.id.eventTypes);
        eventTypes.setAdapter(typesAdapter);
        // With three preset titles the list has four entries, and index 3 is the added last one.
        eventTypes.setSelection(types.size() - 1);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here, after onCreateView has looked up every view, so subclasses that override
        // initUI can use those fields.
        initUI(view, savedInstanceState);
    }

    protected void initUI(View layout, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The title is copied from the arguments only on first creation; after a recreation the
        // EditText restores its own text.
        if (savedInstanceState == null && args != null) {
            title.setText(args.getString(ARGS_KEY_PREFIX + "title"));
        }

        // One listener class per picker kind; the boolean chooses whether it edits start or end.
        startDate.setOnClickListener(new DateClickListener(true));
        endDate.setOnClickListener(new DateClickListener(false));
        startTime.setOnClickListener(new TimeClickListener(true));
        endTime.setOnClickListener(new TimeClickListener(false));
        updateTimeButtons();
    }

    protected void updateTimeButtons() {
        // Nothing is shown until a start time exists, and end is assumed to be set whenever start
        // is. Dates and times follow the device's locale and its 12/24-hour setting.
        if (start != null) {
            startDate.setText(DateFormat.getMediumDateFormat(getActivity()).format(start.getTime()));
            startTime.setText(DateFormat.getTimeFormat(getActivity()).format(start.getTime()));
            endDate.setText(DateFormat.getMediumDateFormat(getActivity()).format(end.getTime()));
            endTime.setText(DateFormat.getTimeFormat(getActivity()).format(end.getTime()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must run before any execute call; onDone depends on the fragment being started.
        spiceMgr.start(getActivity());
    }

    @Override
    public void onStop() {
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys that onCreate reads, so the picked times survive rotation.
        if (start != null) {
            outState.putLong(ARGS_KEY_PREFIX + "startTime", start.getTimeInMillis());
            outState.putLong(ARGS_KEY_PREFIX + "endTime", end.getTimeInMillis());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_done == item.getItemId()) {
            // isBlank rejects titles made only of whitespace as well as empty ones.
            if (StringUtils.isBlank(title.getText())) {
                // An event needs a title
                title.setError(getString(R.string.error_msg_event_title_required));
            } else {
                onDone();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the new event to its calendar.
     */
    public void onDone() {
        // A null iCal definition means the event could not be written; an error is shown and no
        // request is sent.
        String iCal = createNewEvent().getICalDefinition();
        if (iCal == null) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_event_corrupted);
            return;
        }

        // The progress dialog is dismissed in both request callbacks.
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_add_event);
        // The server answers with a list of events. Each one's reminder alarms are scheduled or
        // cancelled for the current user before the host is told.
        spiceMgr.execute(new AddEventRequest(calendarId, iCal), new RequestListener<EventsList>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                TokKnoxLog.e(TAG, "Failed to add event: %s", e);
                ProgressUtils.dismissProgressDialog(NewEventDetailsFragment.this);
                ProgressUtils.showError(getActivity(), R.string.error_msg_add_event_failure);
            }

            @Override
            public void onRequestSuccess(EventsList events) {
                ProgressUtils.dismissProgressDialog(NewEventDetailsFragment.this);
                if (events != null) {
                    for (EventImpl event : events) {
                        CalendarModule.updateReminders(getActivity(), event);
                    }
                }
                // Reported even when the answer is null, in which case no reminders were touched.
                onActionListener.onAction(NewEventDetailsFragment.this, ACTION_DONE, null);
            }
        });
    }

    /**
     * @return a new event of the chosen calendar, created by the current user, as entered.
     */
    protected EventImpl createNewEvent() {
        EventImpl event = new EventImpl();
        // The creator ID is the UID, without which the iCal definition cannot be written
        event.setCreatorId(Session.getCurrent().getUserId());
        event.setCalendarId(calendarId);
        writeEventDetails(event);
        return event;
    }

    /**
     * Writes what the user entered into the event.
     */
    protected void writeEventDetails(EventImpl event) {
        // The title is trimmed. Location, sub-location and description pass through trimToNull, so
        // a blank field becomes null.
        event.setSummary(title.getText().toString().trim());
        event.setStartTime(start);
        event.setEndTime(end);
        event.setLocation(StringUtils.trimToNull(location.getText().toString()));
        // While the sub-location field is hidden, the event's sub-location is left as it was; this
        // matters when a subclass writes into a loaded event.
        if (subLocationContainer.getVisibility() == View.VISIBLE) {
            event.setSubLocation(StringUtils.trimToNull(subLocation.getText().toString()));
        }
        event.setDescription(StringUtils.trimToNull(description.getText().toString()));
        // The spinner position indexes REPEAT_VALUES, so the repeat entries must be in the same
        // order; for example, position 2 gives 7.
        event.setRepeat(REPEAT_VALUES[repeat.getSelectedItemPosition()]);

        // Position 0 maps to null and leaves the reminder list empty; position 3 maps to 15
        // minutes and gives one Reminder. The new list replaces whatever reminders the event had.
        Period time = REMINDER_TIMES[reminder.getSelectedItemPosition()];
        List<Reminder> reminders = new ArrayList<>(1);
        if (time != null) {
            reminders.add(new Reminder(time));
        }
        event.setReminders(reminders);
    }

    /**
     * Shows the event's repeat and first reminder in their spinners.
     */
    protected void showRepeatAndReminder(EventImpl event) {
        // The entry whose value equals the event's repeat is selected; with no match, the spinner
        // keeps its current selection.
        int value = event.getRepeat();
        for (int i = 0; i < REPEAT_VALUES.length; i++) {
            if (REPEAT_VALUES[i] == value) {
                repeat.setSelection(i);
            }
        }

        List<Reminder> reminders = event.getReminders();
        // Starts at 1 to skip the null entry, and looks only at the first reminder. An empty list
        // leaves the spinner as it is.
        for (int i = 1; i < REMINDER_TIMES.length && reminders.size() > 0; i++) {
            if (REMINDER_TIMES[i].equals(reminders.get(0).getTime())) {
                reminder.setSelection(i);
            }
        }
    }

    /**
     * Serves both date buttons and also acts as the dialog's callback; isStart selects which
     * Calendar the dialog opens on and which one it changes.
     */
    private class DateClickListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
        private final boolean isStart;

        DateClickListener(boolean isStart) {
            this.isStart = isStart;
        }

        @Override
        public void onClick(View v) {
            Calendar cal = isStart ? start : end;
            // Calendar.MONTH is 0-based, as DatePickerDialog expects, so months pass through
            // unchanged in both directions.
            new DatePickerDialog(getActivity(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)).show();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (isStart) {
                // Moving the start moves the end with it
                long duration = end.getTimeInMillis() - start.getTimeInMillis();
                // set(year, month, day) keeps the time of day. Example: start on the 3rd at 10:00
                // and end on the 3rd at 11:30 give 90 minutes; picking the 5th makes the end the
                // 5th at 11:30.
                start.set(year, month, day);
                end.setTimeInMillis(start.getTimeInMillis() + duration);
            } else {
                end.set(year, month, day);
            }
            // Refreshes all four buttons, since a start change also moves the end.
            updateTimeButtons();
        }
    }

    /**
     * Same pattern as DateClickListener, but for hour and minute; the date and the seconds are
     * left untouched.
     */
    private class TimeClickListener implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
        private final boolean isStart;

        TimeClickListener(boolean isStart) {
            this.isStart = isStart;
        }

        @Override
        public void onClick(View v) {
            Calendar cal = isStart ? start : end;
            // The clock style follows the device's 24-hour setting.
            new TimePickerDialog(getActivity(), this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getActivity())).show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            if (isStart) {
                // Keeps the duration: with start at 10:00 and end at 11:30, moving the start to
                // 14:00 gives an end of 15:30. Because the end is computed in milliseconds, it can
                // cross midnight into the next day.
                long duration = end.getTimeInMillis() - start.getTimeInMillis();
                start.set(Calendar.HOUR_OF_DAY, hour);
                start.set(Calendar.MINUTE, minute);
                end.setTimeInMillis(start.getTimeInMillis() + duration);
            } else {
                end.set(Calendar.HOUR_OF_DAY, hour);
                end.set(Calendar.MINUTE, minute);
            }
            updateTimeButtons();
        }
    }
}
