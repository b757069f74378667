package com.valrenex.tokknox.calendar.model;

/**
 * A source of single events, looked up by ID.
 */
public interface EventsSource {

    /**
     * A listener for event loading events.
     */
    public static interface EventsSourceListener {
        /**
         * Called when the event has been loaded.
         */
        public void onEventLoaded(EventsSource source, EventImpl event);

        /**
         * Called when the event with the given ID could not be found.
         */
        public void onEventNotFound(EventsSource source, String id);
    }

    /**
     * A simple implementation of {@link EventsSourceListener}.
     */
    public static class SimpleEventsSourceListener implements EventsSourceListener {
        @Override
        public void onEventLoaded(EventsSource source, EventImpl event) {
            //Override as you wish
        }

        @Override
        public void onEventNotFound(EventsSource source, String id) {
            //Override as you wish
        }
    }

    public void addListener(EventsSourceListener listener);

    public void removeListener(EventsSourceListener listener);

    /**
     * Load the event with the given ID.
     */
    public void load(String eventId);
}
