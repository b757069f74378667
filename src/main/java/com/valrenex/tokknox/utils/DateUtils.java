package com.valrenex.tokknox.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Conversions between calendars and the date strings used by the server (ISO 8601) and by iCal
 * definitions.
 */
public class DateUtils {

    /**
     * 1970-01-01T00:00:00Z, used where a time is unknown.
     */
    public static final DateTime UNIX_EPOCH = new DateTime(0L, DateTimeZone.UTC);

    private static final DateTimeFormatter ISO8601_PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();
    private static final DateTimeFormatter ISO8601_UTC = ISODateTimeFormat.dateTime().withZoneUTC();
    private static final DateTimeFormatter ICAL_UTC = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'").withZoneUTC();
    private static final DateTimeFormatter ICAL_UTC_PARSER = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss").withZoneUTC();

    private DateUtils() {}

    /**
     * Parses an ISO 8601 date-time such as "2016-05-01T09:30:00.000Z"; the calendar keeps the
     * offset given in the text.
     */
    public static Calendar fromISO8601String(String text) throws ParseException {
        try {
            return ISO8601_PARSER.parseDateTime(text).toGregorianCalendar();
        } catch (IllegalArgumentException e) {
            throw new ParseException(String.format("Not an ISO 8601 date-time: %s", text), 0);
        }
    }

    /**
     * Formats the calendar's instant in UTC, e.g. "2016-05-01T09:30:00.000Z".
     */
    public static String toISO8601StringUTC(Calendar calendar) {
        return ISO8601_UTC.print(calendar.getTimeInMillis());
    }

    /**
     * Formats the calendar's instant as an iCal UTC date-time, e.g. "20160501T093000Z".
     */
    public static String toICalStringUTC(Calendar calendar) {
        return ICAL_UTC.print(calendar.getTimeInMillis());
    }

    /**
     * Parses an iCal date-time as UTC, e.g. "20160501T093000Z"; the trailing 'Z' may be missing.
     */
    public static Calendar fromICalStringUTC(String text) throws ParseException {
        String value = text != null && text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
        try {
            return ICAL_UTC_PARSER.parseDateTime(value).toGregorianCalendar();
        } catch (IllegalArgumentException e) {
            throw new ParseException(String.format("Not an iCal UTC date-time: %s", text), 0);
        }
    }
}
