/*
 * Keeps one calendar event partly in plain fields and partly in an iCalendar document handled with
 * iCal4j. The raw definition text is held in iCalMsg and parsed into iCal on first access; after a
 * successful parse the text is dropped, and getICalDefinition serializes the parsed model instead.
 * Readers such as getExtra and getICalEventProperty only parse, while writers go through the
 * setICalEventProperty overloads, which also build a minimal calendar with one empty VEVENT when
 * there is no definition yet. The typed accessors for recurrence, cancellation, rescheduling, RSVP
 * and color read or write named VEVENT properties through these helpers. Reminders are kept as
 * VALARM components in the calendar's top-level component list.
 */
package com.valrenex.tokknox.calendar.model;

import com.valrenex.tokknox.utils.DateUtils;
import com.valrenex.tokknox.utils.TimeUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactory;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactory;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.parameter.XParameter;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;

/**
 * A basic implementation of the {@link Event} interface that also reads and writes iCal definitions using iCal4j.
 */
public class EventImpl implements Event {

    /**
     * Log tag passed to every TokKnoxLog call in this class.
     */
    private static final String TAG = "EventImpl";

    private String _id;
    private String calendarId;
    private String creatorId;
    private String location;
    private String description;
    private String summary;

    /**
     * Start, end and last-modified times are kept as ISO-8601 strings; the getters parse them on
     * each call and fall back to the epoch when a value is missing or unparsable.
     */
    private String dtstart;
    private String dtend;
    private String updated;

    private List<ChildInfo> childEvents;
    private String relatedto;
    /**
     * Raw iCalendar text waiting to be parsed; it is nulled once it has been parsed into iCal, and
     * iCal is nulled whenever new text is set, so the two are never both non-null.
     */
    private String iCalUid;
    private String iCalMsg;
    /**
     * Parsed model of the definition; being transient, it is left out of Java serialization.
     */
    private transient net.fortuna.ical4j.model.Calendar iCal;

    // The following extra property names are specific to this app
    protected static final String KEY_PUBLISH_RSVP = "X-PGN-ATTENDEERESPONSEVISIBLE";
    protected static final String KEY_RESCHEDULED = "X-PGN-RESCHEDULED";
    protected static final String KEY_RESCHEDULED_DATE = "X-PGN-RESCHEDULEDDATE";
    protected static final String KEY_ATTENDEE = "X-PGN-ATTENDEE";
    /**
     * KEY_NOTE is used as a parameter rather than a property: on STATUS it carries the
     * cancellation reason, and on ATTENDEE the reply note.
     */
    protected static final String KEY_NOTE = "X-PGN-NOTE";
    protected static final String KEY_CALENDAR_ID = "X-PGN-CALID";
    protected static final String KEY_COLOR = "X-PGN-COLOR";
    protected static final String KEY_SUB_LOCATION = "X-PGN-SUBLOCATION";

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public void setId(String id) {
        _id = id;
    }

    @Override
    public String getParentEventId() {
        return relatedto;
    }

    @Override
    public void setParentEventId(String id) {
        // The parent id lives only in this field; nothing is written to the iCal definition.
        relatedto = id;
    }

    @Override
    public String getCalendarId() {
        return calendarId;
    }

    @Override
    public void setCalendarId(String id) {
        calendarId = id;
        // Only a non-null id is mirrored into X-PGN-CALID; setting null changes just the field.
        if (calendarId != null) {
            setICalEventProperty(KEY_CALENDAR_ID, id, true);
        }
    }

    @Override
    public String getCreatorId() {
        return creatorId;
    }

    @Override
    public void setCreatorId(String id) {
        creatorId = id;
        if (id != null) {
            // The creator id is also stored as the "UID" property of the iCal definition
            setICalEventProperty("UID", id, true);
        }
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
        // A null location reaches the String helper as a null value, which removes every LOCATION
        // property from the VEVENT.
        setICalEventProperty("LOCATION", location, true);
    }

    @Override
    public String getSubLocation() {
        // Held only in the iCal definition as X-PGN-SUBLOCATION, with no field of its own;
        // getExtra returns its text or null.
        return (String) getExtra(KEY_SUB_LOCATION);
    }

    @Override
    public void setSubLocation(String subLocation) {
        setICalEventProperty(KEY_SUB_LOCATION, subLocation, true);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
        // Kept both in the field the getter returns and in the VEVENT; null removes the
        // DESCRIPTION property.
        setICalEventProperty("DESCRIPTION", description, true);
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public void setSummary(String summary) {
        this.summary = summary;
        // The summary field, not the SUMMARY property, is what the getter and the alarm texts in
        // addAlarmToCalendar use.
        setICalEventProperty("SUMMARY", summary, true);
    }

    @Override
    public String getCategory() {
        // Category exists only as the CATEGORIES property text, so it is null when there is no
        // definition.
        return (String) getExtra("CATEGORIES");
    }

    @Override
    public void setCategory(String category) {
        setICalEventProperty("CATEGORIES", category, true);
    }

    @Override
    public Calendar getStartTime() {
        Calendar result = null;

        if (dtstart != null) {
            try {
                result = DateUtils.fromISO8601String(dtstart);
            }
            catch (ParseException e) {
                TokKnoxLog.e(TAG, "Failed to parse start time of %s", dtstart);
            }
        }

        // Falls back to a default-zone Calendar set to time 0, so callers never get null; a
        // missing start and an unparsable one look the same.
        if (result == null) {
            result = Calendar.getInstance();
            result.setTimeInMillis(0);
        }

        return result;
    }

    @Override
    public void setStartTime(Calendar start) {
        if (start == null) {
            dtstart = null;
        }
        else {
            // Stored twice: as an ISO-8601 UTC string for getStartTime and as an iCal UTC
            // date-time in DTSTART, whose time part getRescheduledDate later reuses.
            dtstart = DateUtils.toISO8601StringUTC(start);
            setICalEventProperty("DTSTART", DateUtils.toICalStringUTC(start), true);
        }
    }

    @Override
    public Calendar getEndTime() {
        Calendar result = null;

        if (dtend != null) {
            try {
                result = DateUtils.fromISO8601String(dtend);
            }
            catch (ParseException e) {
                TokKnoxLog.e(TAG, "Failed to parse end time of %s", dtend);
            }
        }

        if (result == null) {
            result = Calendar.getInstance();
            result.setTimeInMillis(0);
        }

        return result;
    }

    @Override
    public void setEndTime(Calendar end) {
        if (end == null) {
            dtend = null;
        }
        else {
            // Same double storage as the start time, here in DTEND.
            dtend = DateUtils.toISO8601StringUTC(end);
            setICalEventProperty("DTEND", DateUtils.toICalStringUTC(end), true);
        }
    }

    @Override
    public String getICalDefinition() {
        // The unparsed text wins: while iCalMsg is set it is returned exactly as given, and iCal
        // is serialized only after a parse has consumed the text.
        String result = iCalMsg;

        // An output or iCal4j validation error is logged and leaves null; with neither text nor
        // model the result is also null.
        if (result == null && iCal != null) {
            StringWriter writer = new StringWriter(256);
            CalendarOutputter outputter = new CalendarOutputter();
            try {

                outputter.output(iCal, writer);
                result = writer.toString();
            }
            catch (IOException | ValidationException e) {
                TokKnoxLog.e(TAG, "Failed to convert iCal into string, exception: %s", e);
            }
            finally {
                try {
                    writer.close();
                }
                catch (IOException e) {
                    TokKnoxLog.e(TAG, "Failed to close writer after outputting iCalMsg, exception: %s", e);
                }
            }
        }

        return result;
    }

    @Override
    public void setICalDefinition(String ical) {
        // Replacing the text drops the parsed model, so the next access parses the new definition
        // instead of reusing the old one.
        iCalMsg = ical;
        iCal = null;
    }

    @Override
    public String getICalUid() {
        return iCalUid;
    }

    @Override
    public void setICalUid(String uid) {
        // Held only in this field; the creator id, not this value, is what goes into the UID
        // property.
        iCalUid = uid;
    }

    @Override
    public Collection<InviteeInfo> getRepliedInvitees() {
        // Each ATTENDEE property of the VEVENT becomes one InviteeInfo; getExtraCollection returns
        // an empty list when there is no definition, so the result is then empty too.
        List<Object> attendees = this.getExtraCollection("ATTENDEE");
        List<InviteeInfo> result = new ArrayList<InviteeInfo>(attendees.size());

        for (Object obj : attendees) {
            Attendee attendee = (Attendee) obj;
            InviteeInfo populatedInfo = new InviteeInfo();

            URI addr = attendee.getCalAddress();
            if (addr != null) {
                // Only mailto addresses give an id: the part of the scheme-specific text before
                // the first '@', or all of it when there is no '@'. Other schemes leave id unset.
                if (addr.getScheme() != null && "mailto".compareToIgnoreCase(addr.getScheme()) == 0) {
                    String userIdAtPgn = addr.getSchemeSpecificPart();
                    int pos = userIdAtPgn.indexOf('@');
                    if (-1 == pos) {
                        populatedInfo.id = userIdAtPgn;
                    }
                    else {
                        populatedInfo.id = userIdAtPgn.substring(0, pos);
                    }
                }
            }

            PartStat partstat = (PartStat) attendee.getParameter("PARTSTAT");
            // Only a PARTSTAT of ACCEPTED sets attending; any other status or a missing parameter
            // leaves the InviteeInfo default.
            if (partstat != null && PartStat.ACCEPTED.getValue().equals(partstat.getValue())) {
                populatedInfo.attending = true;
            }

            // A note parameter on the attendee is taken as the decline reason, whatever the
            // PARTSTAT says.
            Parameter xpgn_note = attendee.getParameter("X-PGN-NOTE");
            if (xpgn_note != null) {
                populatedInfo.declineReason = xpgn_note.getValue();
            }

            result.add(populatedInfo);
        }

        return result;
    }

    @Override
    public void setRepliedInvitees(Collection<InviteeInfo> attendees) {
        // TODO implement me!
        List<InviteeInfo> invitees = new ArrayList<>(attendees);
    }

    /**
     * Read the recurrence rule.
     * 
     * @return The recurrence rule if extant, else null is returned
     */
    public Recur getRecurrence () {
        // Reads the first RRULE of the VEVENT; no definition, no VEVENT or no RRULE all give null.
        RRule rrule = (RRule) getICalEventProperty(Property.RRULE);
        return (rrule != null) ? rrule.getRecur() : null;
    }

    /**
     * Set the recurrence rule.
     * 
     * @param recur The recurrence rule, or null to remove it
     */
    public void setRecurrence (Recur recur) {
        if (recur == null) {
            // The cast selects the String overload, whose null value removes every RRULE.
            setICalEventProperty(Property.RRULE, (String) null, true);
        }
        else {
            // The Property overload removes the first existing RRULE, if any, and then appends the
            // new one.
            setICalEventProperty(new RRule(recur), true);
        }
    }

    @Override
    public Object getExtra(String key) {

        String result = null;

        // Lazy parse: the first access turns the text into iCal and drops the text. On a parse
        // error both stay as they were, so later calls try again and this one returns null.
        if (iCal == null && iCalMsg != null) {
            StringReader reader = new StringReader(iCalMsg);
            CalendarBuilder builder = new CalendarBuilder();

            try {
                iCal = builder.build(reader);
                iCalMsg = null;
            }
            catch (IOException | ParserException e) {
                TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
            }
            finally {
                reader.close();
            }
        }

        if (iCal != null) {
            Component vEvent = iCal.getComponent(Component.VEVENT);
            if (vEvent != null) {
                // Only the first property with this name is read, and its value comes back as a
                // String even though the return type is Object.
                Property prop = vEvent.getProperty(key);
                result = (prop != null) ? prop.getValue() : null;
            }
        }

        return result;
    }

    @Override
    public List<Object> getExtraCollection(String key) {

        if (iCal == null && iCalMsg != null) {
            StringReader reader = new StringReader(iCalMsg);
            CalendarBuilder builder = new CalendarBuilder();

            try {
                iCal = builder.build(reader);
                iCalMsg = null;
            }
            catch (IOException | ParserException e) {
                TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
            }
            finally {
                reader.close();
            }
        }

        List<Object> result = null;
        if (iCal != null) {
            Component vEvent = iCal.getComponent(Component.VEVENT);
            if (vEvent != null) {
                // Every property with this name is returned as a Property object in VEVENT order;
                // the result is never null.
                PropertyList props = vEvent.getProperties(key);
                if (props != null) {
                    int numProps = props.size();
                    result = new ArrayList<Object>(numProps);
                    for (Iterator<Property> itr = props.iterator(); itr.hasNext();) {
                        result.add(itr.next());
                    }
                }
            }
        }

        if (result == null) {
            result = new ArrayList<Object>(0);
        }

        return result;
    }

    @Override
    public void setExtra(String key, Object value) {
        if (value instanceof Property) {
            // A Property value goes through the Property overload, which swaps the first
            // same-named property for this one.
            setICalEventProperty((Property) value, true);
        }
        else {
            // Other values are stored as their toString text: an existing property keeps its
            // object and gets the new value, a missing one is built by the property factory, and
            // null removes every property of that name.
            setICalEventProperty(key, (value != null) ? value.toString() : null, true);
        }
    }

    @Override
    public void addExtra(String key, Object value) {

        if (value instanceof Property) {
            // With overwrite false the value is always appended, so repeated calls build up
            // several properties with the same name.
            setICalEventProperty((Property) value, false);
        }
        else {
            setICalEventProperty(key, value.toString(), false);
        }
    }

    @Override
    public void clearExtra(String key) {

        if (iCal == null && iCalMsg != null) {
            StringReader reader = new StringReader(iCalMsg);
            CalendarBuilder builder = new CalendarBuilder();
            try {
                iCal = builder.build(reader);
                iCalMsg = null;
            }
            catch (IOException | ParserException e) {
                TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
            }
            finally {
                reader.close();
            }
        }

        if (iCal != null) {
            Component vEvent = iCal.getComponent(Component.VEVENT);
            PropertyList allProps = vEvent.getProperties();
            // Matching properties are gathered into their own list and each one is then removed
            // from the VEVENT's full property list.
            PropertyList targets = vEvent.getProperties(key);
            if (targets != null && targets.size() > 0) {
                for (Iterator<Property> itr = targets.iterator(); itr.hasNext();) {
                    allProps.remove(itr.next());
                }
            }
        }
    }

    /**
     * Writes a property given as text. With no definition yet, a calendar with ProdId, VERSION 2.0
     * and one empty VEVENT is created; if parsing existing text fails nothing is written. Null
     * removes every property of the key; otherwise overwrite chooses between updating the first
     * existing property and appending a new one.
     */
    private void setICalEventProperty(String key, String value, boolean overwrite) {

        // Consume the raw ical definition
        if (null == iCal) {
            if (iCalMsg != null) {
                StringReader reader = new StringReader(iCalMsg);
                CalendarBuilder builder = new CalendarBuilder();
                try {
                    iCal = builder.build(reader);
                    iCalMsg = null;
                }
                catch (IOException | ParserException e) {
                    TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
                }
                finally {
                    reader.close();
                }
            }
            else {
                iCal = new net.fortuna.ical4j.model.Calendar();
                iCal.getProperties().add(new ProdId("-//Example Vendor//Example Calendar Android"));
                iCal.getProperties().add(Version.VERSION_2_0);
                iCal.getComponents().add(new VEvent());
            }
        }

        if (iCal == null) {
            TokKnoxLog.e(TAG, "Failed to create iCal instance to store extra with key %s", key);
        }
        else {
            Component vEvent = iCal.getComponent(Component.VEVENT);

            if (value == null) {
                // Just remove the property
                PropertyList allProps = vEvent.getProperties();
                PropertyList props = vEvent.getProperties(key);
                // The size is taken once up front and each matching property is removed from the
                // full list.
                for (int i = 0, c = props.size(); i < c; ++i) {
                    allProps.remove(props.get(i));
                }
            }
            else {
                // Try to find an existing property to overwrite
                Property prop = vEvent.getProperty(key);
                if (prop != null && overwrite == true) {
                    // Just update the value
                    try {
                        // setValue parses the text for the property's type, so a value that does
                        // not fit is caught and logged here.
                        prop.setValue(value);
                    }
                    catch (IOException | URISyntaxException | ParseException e) {
                        TokKnoxLog.e(TAG, "Failed to set property %s to %s, exception: %s", key, value, e);
                    }
                }
                else {
                    // Create the new property and add it
                    try {
                        // The factory builds the property type matching the name, so the text is
                        // checked the same way as when a definition is parsed.
                        prop = PropertyFactoryImpl.getInstance().createProperty(key);
                        prop.setValue(value);
                        vEvent.getProperties().add(prop);
                    }
                    catch (IOException | URISyntaxException | ParseException e) {
                        TokKnoxLog.e(TAG, "Failed to create property %s and set to %s, exception: %s", key, value, e);
                    }
                }
            }
        }
    }

    /**
     * Stores a ready-made Property, setting up the calendar as the String overload does. With
     * overwrite only the first property of the same name is removed before the new one is added;
     * without it the new one is simply appended.
     */
    private void setICalEventProperty(Property property, boolean overwrite) {

        // Consume the raw ical definition
        if (null == iCal) {
            if (iCalMsg != null) {
                StringReader reader = new StringReader(iCalMsg);
                CalendarBuilder builder = new CalendarBuilder();
                try {
                    iCal = builder.build(reader);
                    iCalMsg = null;
                }
                catch (IOException | ParserException e) {
                    TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
                }
                finally {
                    reader.close();
                }
            }
            else {
                iCal = new net.fortuna.ical4j.model.Calendar();
                iCal.getProperties().add(new ProdId("-//Example Vendor//Example Calendar Android"));
                iCal.getProperties().add(Version.VERSION_2_0);
                iCal.getComponents().add(new VEvent());
            }
        }

        if (iCal == null) {
            // The property is lost in this case
            TokKnoxLog.e(TAG, "Failed to create iCal instance to store property %s", property.getName());
        }
        else {
            Component vEvent = iCal.getComponent(Component.VEVENT);
            Property p = vEvent.getProperty(property.getName());
            if (p != null && overwrite == true) {
                // Remove existing, and add new
                vEvent.getProperties().remove(p);
                vEvent.getProperties().add(property);
            }
            else {
                // Add new
                vEvent.getProperties().add(property);
            }
        }
    }

    /**
     * Read alerts from the iCal definition if available.
     * 
     * @return A list with the all of the reminders (maybe empty), but never null.
     */
    public List<Reminder> getReminders () {

        // Same lazy parse as getExtra; a failure leads to the empty list below.
        if (iCal == null && iCalMsg != null) {
            StringReader reader = new StringReader(iCalMsg);
            CalendarBuilder builder = new CalendarBuilder();

            try {
                iCal = builder.build(reader);
                iCalMsg = null;
            }
            catch (IOException | ParserException e) {
                TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
            }
            finally {
                reader.close();
            }
        }

        ArrayList<Reminder> reminders = null;

        if (null != iCal) {
            // Alarms are read from the calendar's top-level components, where setReminders and
            // addAlarmToCalendar also put them, not from inside the VEVENT.
            ComponentList alarmComps = iCal.getComponents(Component.VALARM);

            int numAlarms = alarmComps.size();
            reminders = new ArrayList<Reminder>(numAlarms);

            for (int i = 0; i < numAlarms; ++i) {
                VAlarm alarm = (VAlarm) alarmComps.get(i);

                // Only duration triggers count: an alarm without TRIGGER, or whose trigger has no
                // duration, is skipped.
                Trigger trigger = alarm.getTrigger();
                if (trigger != null) {
                    Dur dur = trigger.getDuration();
                    if (dur != null) {
                        // Only the magnitude fields of the duration are copied and isNegative is
                        // not consulted; e.g. a reminder of one week and two days is written as
                        // nine days and so reads back as a Period of nine days.
                        Period reminderTime = new Period(0, 0, dur.getWeeks(), dur.getDays(), dur.getHours(),
                                        dur.getMinutes(), dur.getSeconds(), 0);
                        Reminder r = new Reminder(reminderTime);
                        reminders.add(r);
                    }
                }
            }
        }
        else {
            // No definition at all gives an empty list rather than null.
            reminders = new ArrayList<Reminder>(0);
        }

        return reminders;
    }

    /**
     * Define this event's reminders to match those in the supplied {@code reminders} list.
     * 
     * @param reminders The alerts to be assigned to this event. Any reminders on this event will be replaced by the
     * ones in this list.
     */
    public void setReminders (List<Reminder> reminders) {

        // Unlike getReminders this builds a blank calendar when there is no definition, so
        // reminders can be set on a new event.
        if (iCal == null) {
            if (iCalMsg != null) {
                StringReader reader = new StringReader(iCalMsg);
                CalendarBuilder builder = new CalendarBuilder();
                try {
                    iCal = builder.build(reader);
                    iCalMsg = null;
                }
                catch (IOException | ParserException e) {
                    TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
                }
                finally {
                    reader.close();
                }
            }
            else {
                iCal = new net.fortuna.ical4j.model.Calendar();
                iCal.getProperties().add(new ProdId("-//Example Vendor//Example Calendar Android"));
                iCal.getProperties().add(Version.VERSION_2_0);
                // A calendar created here holds an empty VEVENT, which later property writes fill
                // in, next to the alarms added below.
                iCal.getComponents().add(new VEvent());
            }
        }

        if (iCal == null) {
            // The reminders are lost in this case
            TokKnoxLog.e(TAG, "Failed to create iCal instance to store alerts!");
        }
        else {
            // Remove existing reminders, if any
            ComponentList allComps = iCal.getComponents();
            // Every top-level VALARM is removed first, so the list fully replaces the old
            // reminders; a null or empty list just clears them.
            ComponentList allAlarms = iCal.getComponents(Component.VALARM);
            int numAlarms = allAlarms.size();
            for (int i = 0; i < numAlarms; ++i) {
                allComps.remove(allAlarms.get(i));
            }

            // Add each of the reminders
            if (reminders != null && reminders.size() > 0) {
                // One formatter is built for all reminders and is used only for the alarm
                // description text.
                PeriodFormatter reminderTimeFormatter = TimeUtils.getPeriodFormatter(null);
                for (Reminder r : reminders) {
                    addAlarmToCalendar(iCal, r, reminderTimeFormatter);
                }
            }
        }
    }

    @Override
    public int getRepeat() {

        // Maps the RRULE to a count of days: DAILY gives 1 and WEEKLY 7, each multiplied by a
        // positive INTERVAL; e.g. WEEKLY with INTERVAL=2 gives 14 and DAILY with INTERVAL=3 gives
        // 3. MONTHLY and YEARLY return their constants without looking at INTERVAL.
        int time = 0;
        RRule rrule = (RRule) getICalEventProperty(Property.RRULE);
        if (rrule != null) {
            Recur recur = rrule.getRecur();
            if (recur != null) {
                String freq = recur.getFrequency();

                // We only understand a very narrow range of recurrence frequencies
                if (Recur.DAILY.equals(freq)) {
                    time = 1;
                }
                else if (Recur.WEEKLY.equals(freq)) {
                    time = 7;
                }
                else if (Recur.MONTHLY.equals(freq)) {
                    return REPEAT_TIME_MONTHLY;
                }
                else if (Recur.YEARLY.equals(freq)) {
                    return REPEAT_TIME_YEARLY;
                }
                else {
                    TokKnoxLog.w(TAG, "Unsupported RRULE frequency of %s, pretending not seeing this rrule.", freq);
                    // Returns 0 here, the same result as having no RRULE.
                    return time;
                }

                // Only a positive interval scales the day/week count
                int iter = recur.getInterval();
                if (iter > 0) {
                    time *= iter;
                }
            }
        }

        return time;
    }

    @Override
    public void setRepeat (int days) {
        // Update any existing end time for the repetitions
        RRule oldRRule = (RRule) getICalEventProperty(Property.RRULE);
        // UNTIL is read from the old rule before it is replaced, then copied onto the new one
        // below.
        Date until = null;
        if (oldRRule != null) {
            Recur oldRecur = oldRRule.getRecur();
            if (oldRecur != null) {
                until = oldRecur.getUntil();
            }
        }

        Recur recur = null;
        // Inverse of getRepeat: 7 and 14 become WEEKLY with interval 1 or 2, and any other plain
        // count becomes DAILY; e.g. 21 gives DAILY with INTERVAL=21, which getRepeat still reads
        // back as 21.
        switch (days) {
            case REPEAT_TIME_MONTHLY:
                recur = new Recur();
                recur.setFrequency(Recur.MONTHLY);
                break;
            case REPEAT_TIME_YEARLY:
                recur = new Recur();
                recur.setFrequency(Recur.YEARLY);
                break;

            case REPEAT_TIME_NONE:
                // No repetition. Leave recur null in order to blank out the recurrence.
                break;

            case 7:
                recur = new Recur();
                recur.setFrequency(Recur.WEEKLY);
                break;

            case 14:
                recur = new Recur();
                recur.setFrequency(Recur.WEEKLY);
                recur.setInterval(2);
                break;

            default:
                recur = new Recur();
                recur.setFrequency(Recur.DAILY);
                // An interval of 1 is the iCal default and is left unset, so any count of 1 or
                // less that reaches this branch gives a plain DAILY rule.
                if (days > 1) {
                    recur.setInterval(days);
                }
                break;
        }

        // Keep the prior end of the recurrence if there was one
        if (recur != null && until != null) {
            recur.setUntil(until);
        }

        // The conditional has type RRule, so the three-argument overload runs: it removes every
        // RRULE and adds the new one, or only removes them when recur is null.
        setICalEventProperty(Property.RRULE, (recur != null) ? new RRule(recur) : null, true);
    }

    @Override
    public Calendar getEndRepeatTime () {

        // Null unless there is an RRULE with UNTIL; the UNTIL instant is placed in a default-zone
        // Calendar.
        Calendar cal = null;
        RRule rrule = (RRule) getICalEventProperty(Property.RRULE);
        if (rrule != null) {
            Recur recur = rrule.getRecur();
            if (recur != null) {
                Date enddate = recur.getUntil();
                if (enddate != null) {
                    cal = Calendar.getInstance();
                    cal.setTimeInMillis(enddate.getTime());
                }
            }
        }

        return cal;
    }

    @Override
    public void setEndRepeatTime (Calendar date) {
        RRule rrule = (RRule) getICalEventProperty(Property.RRULE);
        if (rrule == null) {
            TokKnoxLog.e(TAG, "Cannot set end repeat time when the event is not repeating!");
        }
        else {
            // UNTIL is set on the Recur returned by the stored RRULE; no property is replaced or
            // re-added.
            Recur recur = rrule.getRecur();
            if (recur == null) {
                TokKnoxLog.e(TAG, "Cannot set end repeat time when the event is not repeating!");
            }
            else {
                if (date != null) {
                    // The end is stored as a UTC DateTime; a null date drops UNTIL and leaves the
                    // rule open-ended.
                    DateTime end = new DateTime(date.getTimeInMillis());
                    end.setUtc(true);
                    recur.setUntil(end);
                }
                else {
                    recur.setUntil(null);
                }
            }
        }
    }

    @Override
    public List<ChildInfo> getChildren() {
        // TODO implement
        return childEvents;
    }

    @Override
    public void setChildren(List<ChildInfo> children) {
        // TODO implement
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean isCancelled() {
        // Only a STATUS of CANCELLED counts; any other status or no STATUS gives false.
        Status status = (Status) this.getICalEventProperty(Property.STATUS);
        return (status != null) ? Status.VEVENT_CANCELLED.getValue().equals(status.getValue()) : false;
    }

    @Override
    public String getCancellationReason() {
        String result = null;

        // The reason is an X-PGN-NOTE parameter on STATUS, so it is null when STATUS or that
        // parameter is missing.
        Status status = (Status) this.getICalEventProperty(Property.STATUS);
        if (status != null) {
            // Try to fetch an X-PGN-NOTE extra parameter
            Parameter xPgnNote = status.getParameter(EventImpl.KEY_NOTE);
            if (xPgnNote != null) {
                result = xPgnNote.getValue();
            }
        }

        return result;
    }

    @Override
    public void setCancelled(boolean cancelled, String reason) {

        if (cancelled) {
            // Try to fetch the property
            Status status = (Status) this.getICalEventProperty(Property.STATUS);
            // An existing STATUS is changed in place whatever its previous value, and its first
            // note is removed before any new one is added, so a new reason replaces the earlier
            // note.
            if (status != null) {
                // Overwrite the value
                status.setValue(Status.VEVENT_CANCELLED.getValue());

                // Remove any X-PGN-NOTE
                Parameter xPgnNote = status.getParameter(EventImpl.KEY_NOTE);
                if (xPgnNote != null) {
                    status.getParameters().remove(xPgnNote);
                }

                // Insert a new X-PGN-NOTE if we have a reason to set
                if (reason != null) {
                    Parameter newXPgnNote = new XParameter(EventImpl.KEY_NOTE, reason);
                    status.getParameters().add(newXPgnNote);
                }
            }
            else {
                // Create a new status
                Status newStatus = new Status(Status.VEVENT_CANCELLED.getValue());

                // Add the X-PGN-NOTE
                if (reason != null) {
                    newStatus.getParameters().add(new XParameter(EventImpl.KEY_NOTE, reason));
                }

                // Add the new status
                this.setICalEventProperty(Property.STATUS, newStatus, true);
            }
        }
        else {
            // Clearing cancellation removes STATUS entirely, not only a CANCELLED value.
            this.setICalEventProperty(Property.STATUS, (Property) null, true);
        }
    }

    /**
     * Get the actual date rescheduled for
     * 
     * @return A {@link Calendar} representing the actual date/time rescheduled for if the event or null if the event
     * was not rescheduled using the app specific "X-PGN-RESCHEDULEDDATE" extra field.
     */
    @Override
    public Calendar getRescheduledDate() {

        // The X-PGN-RESCHEDULED extra flags a rescheduled event and the "X-PGN-RESCHEDULEDDATE" extra holds the
        // new date. The time of day is taken from DTSTART.

        Calendar calendar = null;

        // Determine if the event has been rescheduled
        XProperty reschDate = (XProperty)this.getICalEventProperty(EventImpl.KEY_RESCHEDULED_DATE);
        if (null != reschDate) {
            String reschDateStr = reschDate.getValue();
            if (null != reschDateStr) {
                // Read a calendar from this string's value, but re-use the hours/min/sec from the effective DTSTART
                // time for the correct time-zone information.
                DtStart dtStartProp = (DtStart) this.getICalEventProperty(DtStart.DTSTART);
                if (null == dtStartProp) {
                    TokKnoxLog.e(TAG, "DTSTART property missing from iCal definition!");
                }
                else {
                    try {
                        // DTSTART in basic UTC form starts with eight date digits, so substring(8)
                        // keeps the time tail such as T093000Z; joined to the eight-digit stored
                        // date it gives a full UTC date-time string.
                        calendar = DateUtils.fromICalStringUTC(reschDateStr.concat(dtStartProp.getValue().substring(8)));
                    } catch (ParseException e) {
                        // Leave the result null when the date cannot be parsed
                        TokKnoxLog.e(TAG, "Failed to parse rescheduled date %s, exception: %s", reschDateStr, e);
                    }
                }
            }
        }

        // Null when not rescheduled, when DTSTART is missing, or when the joined string fails to
        // parse.
        return calendar;
    }

    @Override
	public void setRescheduledDate (Calendar date) {

		// The X-PGN-RESCHEDULED extra flags a rescheduled event and the "X-PGN-RESCHEDULEDDATE" extra holds the
        // new date, stored as a UTC date without a time of day.

		if (date != null) {
			// Create an instance that is in UTC, not local time
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(date.getTimeInMillis());

			// yyyyMMdd gives the eight-digit form that getRescheduledDate joins with the time part
			// of DTSTART.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String dateStr = df.format(cal.getTime());

            XProperty reschDate = (XProperty)this.getICalEventProperty(EventImpl.KEY_RESCHEDULED_DATE);
            // An existing property is updated in place; a new one is tagged VALUE=DATE and added
            // through the overwrite path, which removes any same-named leftovers.
            if (reschDate != null) {
                reschDate.setValue(dateStr);
            }
            else {
                reschDate = new XProperty(EventImpl.KEY_RESCHEDULED_DATE, dateStr);
                reschDate.getParameters().add(Value.DATE);
                setICalEventProperty(EventImpl.KEY_RESCHEDULED_DATE, reschDate, true);
            }

            // X-PGN-RESCHEDULED set to TRUE
            XProperty resch = (XProperty)this.getICalEventProperty(EventImpl.KEY_RESCHEDULED);
            if (resch != null) {
                // Written as upper-case TRUE, the iCal form of a boolean; getRescheduledDate looks
                // only at the date property, not at this flag.
                resch.setValue(Boolean.TRUE.toString().toUpperCase());
            }
            else {
                resch = new XProperty(EventImpl.KEY_RESCHEDULED, Boolean.TRUE.toString().toUpperCase());
                resch.getParameters().add(Value.BOOLEAN);
                setICalEventProperty(EventImpl.KEY_RESCHEDULED, resch, true);
            }
		}
		else {
			// Just erase the fields from the iCal definition
            setICalEventProperty(EventImpl.KEY_RESCHEDULED, (Property)null, true);
            // Removing the date as well makes getRescheduledDate return null afterwards.
            setICalEventProperty(EventImpl.KEY_RESCHEDULED_DATE, (Property)null, true);
		}
	}

    @Override
    public String getRsvpRequested() {
        String rsvpRequested = null;

        // X-PGN-ATTENDEE holds a single name as plain text; the result is null when it is absent.
        XProperty attendee = (XProperty)this.getICalEventProperty(EventImpl.KEY_ATTENDEE);
        if (attendee != null) {
            rsvpRequested = attendee.getValue();
        }

        return rsvpRequested;
    }

    @Override
    public void setRsvpRequested(String attendeeName) {
        if(attendeeName != null) {
            XProperty attendee = (XProperty)this.getICalEventProperty(EventImpl.KEY_ATTENDEE);
            // An existing property keeps its object and only its value changes; a new one gets no
            // VALUE parameter, unlike the boolean extras.
            if (attendee != null) {
                attendee.setValue(attendeeName);
            }
            else {
                attendee = new XProperty(EventImpl.KEY_ATTENDEE, attendeeName);
                this.setICalEventProperty(EventImpl.KEY_ATTENDEE, attendee, true);
            }
        }
        else {
            // Remove any existing property
            this.setICalEventProperty(EventImpl.KEY_ATTENDEE, (Property)null, true);
        }
    }

    @Override
    public boolean isRsvpResponseVisible() {
        XProperty prop = (XProperty)this.getICalEventProperty(EventImpl.KEY_PUBLISH_RSVP);
        // Compared case-insensitively, so the TRUE written by the setter and a lower-case true
        // both count; any other value or no property gives false.
        return (prop != null)
            ? Boolean.TRUE.toString().equalsIgnoreCase(prop.getValue())
            : false;
    }

    @Override
    public void setRsvpResponseVisible(boolean visible) {
        // Visibility is stored by presence: true writes TRUE with VALUE=BOOLEAN, false removes the
        // property rather than writing FALSE.
        if (visible) {
            XProperty prop = (XProperty)this.getICalEventProperty(EventImpl.KEY_PUBLISH_RSVP);
            if (prop != null) {
                prop.setValue(Boolean.TRUE.toString().toUpperCase());
            }
            else {
                prop = new XProperty(EventImpl.KEY_PUBLISH_RSVP, Boolean.TRUE.toString().toUpperCase());
                prop.getParameters().add(Value.BOOLEAN);
                setICalEventProperty(EventImpl.KEY_PUBLISH_RSVP, prop, true);
            }
        }
        else {
            // Remove any existing property
            setICalEventProperty(EventImpl.KEY_PUBLISH_RSVP, (Property)null, true);
        }
    }

    @Override
    public Calendar getLastModified() {
        Calendar result = null;

        if (updated != null) {
            try {
                result = DateUtils.fromISO8601String(updated);
            }
            catch (ParseException e) {
                TokKnoxLog.e(TAG, "Failed to parse last modified time of %s", updated);
            }
        }

        // Same epoch fallback as getStartTime when the stored time is missing or unparsable.
        if (result == null) {
            result = Calendar.getInstance();
            result.setTimeInMillis(0);
        }

        return result;
    }

    public int getColor() {
        // Returns 0 when X-PGN-COLOR is missing, blank or not a decimal int; a parse failure only
        // prints its stack trace.
        int c = 0x0;
        String s = (String) this.getExtra(KEY_COLOR);
        if (StringUtils.isNotBlank(s)) {
            try {
                c = Integer.parseInt(s);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return c;
    }

    public void setColor(int rgb) {
        // The mask drops the top byte and the rest is stored in decimal; e.g. 0xFF336699 becomes
        // 0x336699, written as 3368601, which getColor returns without the top byte.
        this.setICalEventProperty(KEY_COLOR, Integer.toString(rgb & 0xFFFFFF), true);
    }

    /**
     * Attempt to parse an action for a VALARM component into the fields of an {@link Alert} instance.
     * 
     * @param alert The alert to have value set.
     * @param action The iCal action defined for the VALARM component.
     * @return Returns true if it was a recognized action.
     */
    protected boolean recognizeVAlarmAction(Alert alert, String action) {

        // Each recognized action turns on one notification channel of the alert and returns true;
        // an unknown action changes nothing and returns false. The third action string is compared
        // exactly as written.
        boolean result = true;
        if (Action.DISPLAY.getValue().equals(action)) {
            alert.setAppNotificationEnabled(true);
        }
        else if (Action.EMAIL.getValue().equals(action)) {
            alert.setEmailNotificationEnabled(true);
        }
        else if ("X:PGN-X-SMS".equals(action)) {
            alert.setSmsNotificationEnabled(true);
        }
        else {
            result = false;
        }

        return result;
    }

    protected void addAlarmToCalendar (net.fortuna.ical4j.model.Calendar iCalendar, Reminder reminder,
                    PeriodFormatter reminderTimeFormatter) {
        PropertyFactory propFactory = PropertyFactoryImpl.getInstance();
        ParameterFactory paramFactory = ParameterFactoryImpl.getInstance();

        Property prop;
        try {
            // VALUE=DURATION makes the trigger an offset from the event start rather than an
            // absolute time.
            prop = propFactory.createProperty("TRIGGER");
            prop.getParameters().add(paramFactory.createParameter("VALUE", "DURATION"));

            // The reminder time counts before the event start, while a positive
            // iCal trigger duration counts after it, so the duration is negated.
            Period time = reminder.getTime();
            // Weeks fold into days; e.g. a Period of one week, two days and thirty minutes gives a
            // Dur of nine days and thirty minutes.
            Dur dur = new Dur(time.getWeeks() * 7 + time.getDays(), time.getHours(), time.getMinutes(), time.getSeconds());
            // A zero Period is not negated, so an at-start reminder keeps a zero trigger.
            if (!time.equals(Period.ZERO)) {
                dur = dur.negate();
            }

            prop.setValue(dur.toString());
        }
        catch (URISyntaxException | IOException | ParseException e) {
            TokKnoxLog.e(TAG, "Failed to add TRIGGER property to VALARM, exception: %s", e);
            // Without a trigger no VALARM is added at all.
            return;
        }

        VAlarm vAlarm = new VAlarm();
        vAlarm.getProperties().add(prop);

        try {
            prop = propFactory.createProperty("ACTION");
            prop.setValue("DISPLAY");
            vAlarm.getProperties().add(prop);

            String alertText;
            Period time = reminder.getTime();
            // The text names the summary field, or Event when it is blank, plus the formatted lead
            // time; a zero lead time gives the starts-now wording instead.
            if (!Period.ZERO.equals(time)) {
                alertText = String.format("%s in %s.",
                                (StringUtils.isNotBlank(summary)) ? summary : "Event",
                                reminderTimeFormatter.print(reminder.getTime()));
            }
            else {
                alertText = String.format("%s starts now!", (StringUtils.isNotBlank(summary)) ? summary : "Event");
            }

            vAlarm.getProperties().add(new Description(alertText));
        }
        catch (IOException | URISyntaxException | ParseException e) {
            // A failure here is logged, but the alarm is still added with its TRIGGER.
            TokKnoxLog.e(TAG, "Failed to add ACTION property to VALARM, exception: %s", e);
        }

        // The alarm goes into the calendar's top-level component list, where getReminders and
        // setReminders look for it.
        iCalendar.getComponents().add(vAlarm);
    }

    /**
     * Returns the first VEVENT property with this name, or null. Like the other readers it parses
     * pending text but never creates a calendar, so reading an event with no definition leaves it
     * unchanged.
     */
    private Property getICalEventProperty(String name) {
        Property property = null;

        // Consume the raw ical definition
        if (iCal == null && iCalMsg != null) {
            StringReader reader = new StringReader(iCalMsg);
            CalendarBuilder builder = new CalendarBuilder();
            try {
                iCal = builder.build(reader);
                iCalMsg = null;
            }
            catch (IOException | ParserException e) {
                TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
            }
            finally {
                reader.close();
            }
        }

        if (iCal != null) {
            Component vEvent = iCal.getComponent(Component.VEVENT);
            if (vEvent != null) {
                property = vEvent.getProperty(name);
            }
        }

        return property;
    }

    /**
     * Main write path for the typed accessors. With overwrite, every property called name is
     * removed and prop is added if non-null, so a null prop just deletes; without overwrite prop
     * is appended and null is refused. Returns false when no calendar is available or prop is
     * refused.
     */
    private boolean setICalEventProperty(String name, Property prop, boolean overwrite) {
        if (iCal == null) {
            if (iCalMsg != null) {
                StringReader reader = new StringReader(iCalMsg);
                CalendarBuilder builder = new CalendarBuilder();
                try {
                    iCal = builder.build(reader);
                    iCalMsg = null;
                }
                catch (IOException | ParserException e) {
                    TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\", exception: %s", iCalMsg, e);
                }
                finally {
                    reader.close();
                }
            }
            else {
                iCal = new net.fortuna.ical4j.model.Calendar();
                iCal.getProperties().add(new ProdId("-//Example Vendor//Example Calendar Android"));
                iCal.getProperties().add(Version.VERSION_2_0);
                iCal.getComponents().add(new VEvent());
            }
        }

        // A parse failure leaves iCal null; the text is kept and nothing is written.
        if (iCal == null) {
            TokKnoxLog.e(TAG, "Failed to create iCal instance to store alerts!");
            return false;
        }
        else {
            VEvent vEvent = (VEvent) iCal.getComponent(Component.VEVENT);
            // A parsed definition can lack a VEVENT, so one is added here before storing the
            // property.
            if (vEvent == null) {
                vEvent = new VEvent();
                iCal.getComponents().add(vEvent);
            }

            if (overwrite == true) {
                // Remove any existing property then add the new property (if supplied)
                PropertyList allProps = vEvent.getProperties();
                PropertyList existingProps = vEvent.getProperties(name);
                if (existingProps != null) {
                    int numExistingProps = existingProps.size();
                    // Removal goes by the name argument while the added property keeps its own
                    // name, so callers pass a property whose name matches.
                    for (int i = 0; i < numExistingProps; ++i) {
                        allProps.remove(existingProps.get(i));
                    }
                }

                // Add new, if any
                if (prop != null) {
                    allProps.add(prop);
                }
            }
            else {
                if (prop == null) {
                    TokKnoxLog.e(TAG, "Must supply the property to be added if not overwriting");
                    return false;
                }
                vEvent.getProperties().add(prop);
            }

            return true;
        }
    }
}
