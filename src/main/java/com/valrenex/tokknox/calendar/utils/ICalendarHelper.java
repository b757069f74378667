package com.valrenex.tokknox.calendar.utils;

import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;
import java.io.StringReader;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;

/**
 * Helpers for iCalendar text.
 */
public class ICalendarHelper {
    private static final String TAG = "ICalendarHelper";

    /**
     * Parses an iCalendar text.
     *
     * @return the calendar, or null if the text cannot be parsed.
     */
    public static Calendar parse(String iCalText) {
        if (iCalText == null) {
            return null;
        }

        StringReader reader = new StringReader(iCalText);
        try {
            return new CalendarBuilder().build(reader);
        }
        catch (IOException | ParserException e) {
            TokKnoxLog.e(TAG, "Failed to parse iCal \"%s\", exception: %s", iCalText, e);
            return null;
        }
        finally {
            reader.close();
        }
    }
}
