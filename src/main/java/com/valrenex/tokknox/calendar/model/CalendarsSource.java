package com.valrenex.tokknox.calendar.model;

/**
 * A source of the current user's calendars.
 */
public interface CalendarsSource {

    /**
     * A listener for calendar loading events.
     */
    public static interface CalendarsSourceListener {
        /**
         * Called when the calendars have been loaded.
         */
        public void onCalendarsLoaded(CalendarsSource source, CalendarsList calendars);

        /**
         * Called when a load from the cache found nothing.
         */
        public void onCalendarsNotInCache(CalendarsSource source);

        /**
         * Called when a load from the network or the cache failed.
         */
        public void onCalendarsFailedToLoad(CalendarsSource source, Exception error);
    }

    /**
     * A simple implementation of {@link CalendarsSourceListener}.
     */
    public static class SimpleCalendarsSourceListener implements CalendarsSourceListener {
        @Override
        public void onCalendarsLoaded(CalendarsSource source, CalendarsList calendars) {
            //Override as you wish
        }

        @Override
        public void onCalendarsNotInCache(CalendarsSource source) {
            //Override as you wish
        }

        @Override
        public void onCalendarsFailedToLoad(CalendarsSource source, Exception error) {
            //Override as you wish
        }
    }

    public void addListener(CalendarsSourceListener listener);

    public void removeListener(CalendarsSourceListener listener);

    /**
     * Load the calendars from the network.
     */
    public void load();

    /**
     * Load the calendars from the cache or from the network.
     */
    public void load(boolean fromCache);
}
