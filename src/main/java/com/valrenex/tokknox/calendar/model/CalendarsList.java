/*
 * Gives an ArrayList of Calendar a type of its own; both constructors pass straight through to
 * ArrayList.
 */
package com.valrenex.tokknox.calendar.model;

import java.util.ArrayList;

/**
 * A list of calendars.
 */
public class CalendarsList extends ArrayList<Calendar> {

    public CalendarsList() {
        super();
    }

    public CalendarsList(int capacity) {
        super(capacity);
    }
}
