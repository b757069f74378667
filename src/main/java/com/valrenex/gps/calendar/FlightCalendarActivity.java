package com.valrenex.gps.calendar;

/**
 * The tournament calendar: the schedule of the tournament organization's calendars, shown like the
 * calendar home screen.
 */
public class FlightCalendarActivity extends CalendarActivity {
}
