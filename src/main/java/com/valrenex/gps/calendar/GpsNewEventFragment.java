package com.valrenex.gps.calendar;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.NewEventFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * First step of creating an event that also guesses the event type from the title.
 */
public class GpsNewEventFragment extends NewEventFragment {

    /**
     * @return the position of the first preset title that the entered title contains, or -1.
     */
    public int getGuessEventTypePosition() {
        String[] presets = getResources().getStringArray(R.array.fragment_new_event_preset_titles);
        for (int i = 0; i < presets.length; i++) {
            if (StringUtils.containsIgnoreCase(getTitle(), presets[i])) {
                return i;
            }
        }
        return -1;
    }
}
