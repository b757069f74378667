/*
 * First step of making an event: the user types a title and picks a calendar from a spinner that
 * is filled asynchronously. A SpiceCalendarsSource runs between onStart and onStop. Its listener
 * stores the loaded list and adds the names in the same order, so a spinner position is also an
 * index into calendarsList. Next calls the host's onEditDetails, which reads getTitle,
 * getCalendarId and getCalendarName back from this fragment.
 */
package com.valrenex.tokknox.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.CalendarsSource;
import com.valrenex.tokknox.calendar.robospice.model.SpiceCalendarsSource;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * First step of creating an event: the user enters the title and picks one of his calendars. Next
 * hands over to the host activity, which must implement {@link OnEditDetailsListener}.
 */
public class NewEventFragment extends Fragment {

    /**
     * Implemented by the host activity; the cast in the Next handler fails if it is not.
     */
    public interface OnEditDetailsListener {
        void onEditDetails(NewEventFragment fragment);
    }

    private EditText title;
    private Spinner calendars;
    /**
     * Null until the first load. It is kept through stop and start, so onStart loads only once per
     * fragment instance.
     */
    private CalendarsList calendarsList;
    private SpiceCalendarsSource calSource = new SpiceCalendarsSource();
    private CalendarsSource.CalendarsSourceListener calSourceListener = new CalendarsSource.SimpleCalendarsSourceListener() {
        @Override
        public void onCalendarsLoaded(CalendarsSource source, CalendarsList list) {
            calendarsList = list;
            // Names are added in list order, which getCalendar relies on to map a spinner position
            // back to a calendar.
            ArrayList<String> names = new ArrayList<>(list.size());
            for (Calendar cal : list) {
                names.add(cal.getName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            calendars.setAdapter(adapter);
        }

        @Override
        public void onCalendarsFailedToLoad(CalendarsSource source, Exception error) {
            // After a failure the spinner stays empty, so Next cannot proceed.
            ProgressUtils.showError(getActivity(), R.string.error_msg_load_calendars_failure);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_new_event, container, false);

        title = (EditText) layout.findViewById(R.id.eventTitle);
        calendars = (Spinner) layout.findViewById(R.id.calendars);
        // With a title but no loaded or selected calendar, Next does nothing and shows no message.
        layout.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An event needs a title, and a calendar to go into
                if (StringUtils.isBlank(getTitle())) {
                    title.setError(getString(R.string.error_msg_event_title_required));
                } else if (getCalendar() != null) {
                    ((OnEditDetailsListener) getActivity()).onEditDetails(NewEventFragment.this);
                }
            }
        });

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is added before start and load so the result is not missed; onStop undoes
        // both steps in reverse order.
        calSource.addListener(calSourceListener);
        calSource.start(getActivity());
        if (calendarsList == null) {
            calSource.load();
        }
    }

    @Override
    public void onStop() {
        calSource.stop();
        calSource.removeListener(calSourceListener);

        super.onStop();
    }

    private Calendar getCalendar() {
        int pos = calendars.getSelectedItemPosition();
        // Guards against a list not yet loaded and against an empty spinner, which reports
        // position -1.
        return (calendarsList != null && pos >= 0 && pos < calendarsList.size()) ? calendarsList.get(pos) : null;
    }

    public String getTitle() {
        // Trimmed, so "  Lunch " is handed on as "Lunch".
        return title.getText().toString().trim();
    }

    /**
     * Null when no calendar is selected; the same holds for getCalendarName.
     */
    public String getCalendarId() {
        Calendar cal = getCalendar();
        return (cal != null) ? cal.getId() : null;
    }

    public String getCalendarName() {
        Calendar cal = getCalendar();
        return (cal != null) ? cal.getName() : null;
    }
}
