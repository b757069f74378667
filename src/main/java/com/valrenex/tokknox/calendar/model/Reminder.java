package com.valrenex.tokknox.calendar.model;

import org.joda.time.Period;

/**
 * A reminder of an event, given as the time before the event starts ({@link Period#ZERO} means at
 * the start).
 */
public class Reminder {
    private Period time;

    public Reminder(Period timeBeforeStart) {
        time = timeBeforeStart;
    }

    public Period getTime() {
        return time;
    }
}
