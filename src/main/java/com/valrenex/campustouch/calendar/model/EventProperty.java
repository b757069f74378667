/*
 * Holds a single property-key constant, ROLL_CALL. The protected constructor limits instances to
 * subclasses and this package.
 */
package com.valrenex.campustouch.calendar.model;

@SuppressWarnings("unused")
public class EventProperty {
    protected EventProperty() {}

    public static final String ROLL_CALL = "X-PGN-ROLLCALL";
}
