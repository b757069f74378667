/*
 * Holds the fixed category names for events as string constants. The private constructor stops
 * anyone from creating an instance.
 */
package com.valrenex.campustouch.calendar.model;

public class EventCategory {
    private EventCategory() {}
    
    public static final String EVENT = "Event";
    public static final String SOCIAL = "Social";
    public static final String NIGHT_OUT = "Night Out";
    public static final String MEETING = "Meeting";
    public static final String DINNER = "Dinner";
    public static final String TRIP = "Trip";
    public static final String OTHERS = "Others";
}
