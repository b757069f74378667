package com.valrenex.tokknox.calendar.model;

import java.util.Collection;
import java.util.List;

/**
 * Calendar event model backed by an iCalendar definition; repeat values above zero are an
 * interval, zero or below are one of the sentinel constants below.
 */
public interface Event {
	/**
	 * Value of getRepeat for an event that does not repeat.
	 */
	public static final int REPEAT_TIME_NONE = 0;

	// Integer value set if event's repeat time is monthly.
	public static final int REPEAT_TIME_MONTHLY = -1;

	// Integer value set if event's repeat time is yearly.
	public static final int REPEAT_TIME_YEARLY = -2;

	// The value to be set to the event ID if not set.
	public static final String UNKNOWN_EVENT_ID = "unknown@creation";

	/**
	 * One reply to an RSVP: who replied, whether they will attend, and the reason given when
	 * declining.
	 */
	class InviteeInfo {
		/**
		 * Identifier of the invitee who replied.
		 */
		public String id;
        public boolean attending;
		/**
		 * Reason given by the invitee when not attending.
		 */
		public String declineReason;
	}

    /**
     * Reference to a child event: its UID with its start and end kept as strings.
     */
    class ChildInfo {
        /**
         * Identifier of the child event, matched against its parent through getParentEventId.
         */
        public String uid;
        /**
         * Start of the child event, kept as a string rather than a Calendar.
         */
        public String dtstart;
        /**
         * End of the child event, kept as a string rather than a Calendar.
         */
        public String dtend;
	}

	// Gets full definition (RFC 2445) of the event.
	String getICalDefinition();

	// Sets full definition (RFC 2445) of the event. All event properties will be automatically updated.
	void setICalDefinition(String iCal);

	// Gets user identifier associated with the creator of the event.
	String getCreatorId();

	// Sets user identifier associated with the creator of the event.
	void setCreatorId(String creatorId);

	// Get identifier of the calendar including the event. It can be either the identifier of the
	// calendar owned by the user, or any identifier assigned to the calendar received from
	// outside source.
	public String getCalendarId();

	//Set identifier of the calendar including the event.
	public void setCalendarId(String calendarId);

	// Gets text description of the event.
	String getDescription();

	//Sets text description of the event.
	void setDescription(String description);

	// Gets text location of the event.
	String getLocation();

	//Sets text location of the event.
	void setLocation(String location);

	// Gets sub-location of the event which usually indicates room in location.
	public String getSubLocation();

	// Sets sub-location of the event which usually indicates room in location.
	public void setSubLocation(String value);

	// Gets event category string. Usually is being empty unless the event is set with predefined category.
	String getCategory();

	//Sets event category.
	public void setCategory(String category);

	//Sets summary (title) of the event.
	void setSummary(String summary);

	//Gets summary (e.g. title) of the event.
	public String getSummary();

	//Gets identifier of the event. This value is intend to be compatible with iCalendar UID.
	String getId();

	//Sets identifier of this event.
	void setId(String eventId);

	// Gets start time of the event in UTC.
	java.util.Calendar getStartTime();

	// Sets start time of the event in UTC.
	void setStartTime(java.util.Calendar time);

	//Gets end time of the event in UTC
	java.util.Calendar getEndTime();

	//Sets end time of the event in UTC.
	void setEndTime(java.util.Calendar time);

	//Gets RSVP URL for attendees to send back a response.
	public String getRsvpRequested();

	//Sets RSVP URL for attendees to send back a response.
	public void setRsvpRequested(String value);

	//Gets flag indicating if attendees are allowed to review whom have replied.
	public boolean isRsvpResponseVisible();

	//Sets flag indicating if attendees are allowed to review whom have replied.
	public void setRsvpResponseVisible(boolean value);

	//Gets a collection of people who have replied for RSVP.
	public Collection<InviteeInfo> getRepliedInvitees();

	//Sets a collection of people who have replied for RSVP.
	public void setRepliedInvitees(Collection<InviteeInfo> value);

	// Adds or replaces extra metadata with given key. The value can be a string or a collection of
	// strings.
	void setExtra(String key, Object value);

	// Adds extra metadata item with given key.
	void addExtra(String key, Object value);

	//Gets extra metadata item with given key.
	Object getExtra(String key);

	// Gets extra metadata collection with given key.
	List<Object> getExtraCollection(String key);

	// Removes extra metadata item with given key.
	void clearExtra(String key);

	// Gets repeating time (in milliseconds) of the event.
	int getRepeat();

	//Sets repeating time (in milliseconds) of the event.
	void setRepeat(int time);

	//Gets date and time when the last repeat occurrence of the event occurs.
	java.util.Calendar getEndRepeatTime();

	// Sets date and time when the last repeat occurrence of the event occur.
	void setEndRepeatTime(java.util.Calendar time);

	//Gets corresponding external ID (RFC 2445 UID) if the event is imported from other iCalendars.
	String getICalUid();

	// Sets corresponding external ID (RFC 2445 UID) if the event is imported from other iCalendars.
	public void setICalUid(String value);

	// Gets parent event ID of this event.
	String getParentEventId();

	//Sets the parent event ID of this event.
	void setParentEventId(String value);

	// Gets children event IDs of this event.
	List<ChildInfo> getChildren();

	// Sets children event IDs of this event.
	void setChildren(List<ChildInfo> children);

	//Gets last modified time of the event in UTC.
	java.util.Calendar getLastModified();

	//Determines if the event is being cancelled by creator.
	boolean isCancelled();

	//Sets the flag indicating if the event is being cancelled by creator.
    public void setCancelled(boolean value, String reason);

	//Gets the reason why the event has been cancelled.
	public String getCancellationReason();

	//Gets the date which the event is rescheduled to.
	java.util.Calendar getRescheduledDate();

	//Sets the date which the event is rescheduled to.
	public void setRescheduledDate(java.util.Calendar value);
}
