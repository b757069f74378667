/*
 * Builds the new-event flow on a GpsNewEventFragment as its first screen. When the user moves on
 * to edit details, it hands the title, calendar, guessed times and guessed event type to a
 * NewEventDetailsFragment as arguments. That fragment is shown under the tag "EditDetails". Roles
 * later chosen in the roll-call dialog are sent back to it through that same tag.
 */
package com.valrenex.campustouch.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valrenex.campustouch.R;
import com.valrenex.gps.calendar.GpsNewEventFragment;
import com.valrenex.tokknox.calendar.NewEventFragment;

import java.util.Calendar;
import java.util.Set;

public class NewEventActivity extends com.valrenex.tokknox.calendar.NewEventActivity
        implements RollCallDialog.OnRolesChosenListener {

    @Override
    protected Fragment getInitialFragment() {
        // onEditDetails casts the fragment it receives to GpsNewEventFragment, so the first screen
        // must stay of this type.
        return new GpsNewEventFragment();
    }

    @Override
    public void onEditDetails(NewEventFragment fragment) {
        NewEventDetailsFragment frag = new NewEventDetailsFragment();
        Bundle args = new Bundle();

        args.putString("com.valrenex.tokknox.calendar.NewEventDetailsFragment.title", fragment.getTitle());
        args.putString("com.valrenex.tokknox.calendar.NewEventDetailsFragment.calendarId",
                fragment.getCalendarId());
        args.putString("com.valrenex.tokknox.calendar.NewEventDetailsFragment.calendarName",
                fragment.getCalendarName());

        Calendar guess;

        // Use whatever is selected in the calendar for the event date with the current hour
        guess = Calendar.getInstance();
        // Calendar.getInstance() keeps the current hour, and only the date is replaced. At 14:37
        // the start becomes 14:00 on the selected day and the end becomes 15:00.
        guess.set(desiredDate.get(Calendar.YEAR), desiredDate.get(Calendar.MONTH),
                desiredDate.get(Calendar.DAY_OF_MONTH));
        guess.set(Calendar.MINUTE, 0);
        guess.set(Calendar.SECOND, 0);
        guess.set(Calendar.MILLISECOND, 0);

        // Guess the start time based on current time
        args.putLong("com.valrenex.tokknox.calendar.NewEventDetailsFragment.startTime",
                guess.getTimeInMillis());

        // Set the end time to 60 minutes from the start time
        guess.add(Calendar.HOUR_OF_DAY, 1);
        // Calendar.add carries over into the next day, so a start at 23:00 gives an end at 00:00
        // on the following day.
        args.putLong("com.valrenex.tokknox.calendar.NewEventDetailsFragment.endTime",
                guess.getTimeInMillis());

        // Carry over the guessed event type position, if any
        int guessType = ((GpsNewEventFragment) fragment).getGuessEventTypePosition();
        // -1 means no event type was guessed, and the details fragment then falls back to its own
        // default.
        if (-1 != guessType) {
            args.putInt(NewEventDetailsFragment.ARGS_KEY_SELECTED_EVENT_TYPE_POS, guessType);
        }

        frag.setArguments(args);
        goToFragment(frag, "EditDetails", R.string.fragment_new_event_details_title);
    }

    @Override
    public void onRolesChosen(RollCallDialog dialog, Set<String> selectedRoles) {
        // The tag must match the one passed to goToFragment in onEditDetails. updateRollCallRoles
        // throws if the fragment has no roll-call roles.
        NewEventDetailsFragment frag = (NewEventDetailsFragment)getSupportFragmentManager()
                .findFragmentByTag("EditDetails");
        frag.updateRollCallRoles(selectedRoles);
    }
}
