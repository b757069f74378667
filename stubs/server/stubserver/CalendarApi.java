package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;

/**
 * Part of the replacement API server: calendars (table "calendars": _id, orgId, ownerId, name,
 * info.color, shared) and their events (table "events"). A user sees the calendars of the
 * signed-in organization that are shared or his own. An event keeps the iCal text the app sends
 * (iCalMsg) and the plain fields read from its VEVENT.
 */
public class CalendarApi {
    static final String CALENDAR_NOT_FOUND = "Calendar not found";
    static final String EVENT_NOT_FOUND = "Event not found";

    static void register(ApiServer s) {
        s.register("getCalendars", CalendarApi::getCalendars);
        s.register("updateCalendar", CalendarApi::updateCalendar);
        s.register("getEvents", CalendarApi::getEvents);
        s.register("getEventsById", CalendarApi::getEventsById);
        s.register("addIcalEvent", CalendarApi::addIcalEvent);
        s.register("updateEvent", CalendarApi::updateEvent);
    }

    /** The calendar if the user may see it in the organization, else null. */
    static JsonObject visibleCalendar(Store store, String orgId, String userId, String calendarId) {
        JsonObject cal = store.find("calendars", "_id", calendarId);
        if (cal == null || !orgId.equals(cal.get("orgId").getAsString())) {
            return null;
        }
        boolean shared = cal.has("shared") && cal.get("shared").getAsBoolean();
        return shared || userId.equals(cal.get("ownerId").getAsString()) ? cal : null;
    }

    static Object getCalendars(ApiServer.Call c) {
        String orgId = c.orgId();
        JsonArray calendars = new JsonArray();
        for (JsonObject cal : c.store.table("calendars")) {
            if (visibleCalendar(c.store, orgId, c.requireSession().userId, cal.get("_id").getAsString()) != null) {
                calendars.add(cal);
            }
        }
        JsonObject o = c.ok();
        o.add("calendars", calendars);
        return o;
    }

    /** Only the owner changes his calendar's display info (its color). */
    static Object updateCalendar(ApiServer.Call c) {
        String orgId = c.orgId();
        String userId = c.requireSession().userId;
        JsonObject cal = visibleCalendar(c.store, orgId, userId, c.require("calendarId"));
        if (cal == null) {
            throw new ApiServer.ApiError(404, CALENDAR_NOT_FOUND);
        }
        if (!userId.equals(cal.get("ownerId").getAsString())) {
            throw new ApiServer.ApiError(403, "Only the owner can change the calendar");
        }
        JsonObject info = JsonParser.parseString(c.require("info")).getAsJsonObject();
        cal.getAsJsonObject("info").add("color", info.get("color"));
        return c.ok();
    }

    /** Events of the given calendars overlapping [start, end); a missing bound is open. */
    static Object getEvents(ApiServer.Call c) {
        String orgId = c.orgId();
        String userId = c.requireSession().userId;
        Set<String> calendarIds = new HashSet<>();
        for (JsonElement id : JsonParser.parseString(c.require("calendarIds")).getAsJsonArray()) {
            if (visibleCalendar(c.store, orgId, userId, id.getAsString()) != null) {
                calendarIds.add(id.getAsString());
            }
        }
        Instant start = c.param("start") != null ? Instant.parse(c.param("start")) : null;
        Instant end = c.param("end") != null ? Instant.parse(c.param("end")) : null;
        JsonArray events = new JsonArray();
        for (JsonObject ev : c.store.table("events")) {
            if (calendarIds.contains(ev.get("calendarId").getAsString())
                    && (end == null || Instant.parse(ev.get("dtstart").getAsString()).isBefore(end))
                    && (start == null || Instant.parse(ev.get("dtend").getAsString()).isAfter(start))) {
                events.add(ev);
            }
        }
        JsonObject o = c.ok();
        o.add("events", events);
        return o;
    }

    static Object getEventsById(ApiServer.Call c) {
        String orgId = c.orgId();
        String userId = c.requireSession().userId;
        String calendarId = c.param("calendarId");
        JsonArray events = new JsonArray();
        for (JsonElement id : JsonParser.parseString(c.require("eventIds")).getAsJsonArray()) {
            JsonObject ev = c.store.find("events", "_id", id.getAsString());
            if (ev != null && (calendarId == null || calendarId.equals(ev.get("calendarId").getAsString()))
                    && visibleCalendar(c.store, orgId, userId, ev.get("calendarId").getAsString()) != null) {
                events.add(ev);
            }
        }
        JsonObject o = c.ok();
        o.add("events", events);
        return o;
    }

    /** Replies with the new event's fields at the top level. */
    static Object addIcalEvent(ApiServer.Call c) {
        JsonObject ev = addEvent(c.store, c.orgId(), c.requireSession().userId, c.require("calendarId"), c.require("iCalMsg"));
        JsonObject o = c.ok();
        for (String k : ev.keySet()) {
            o.add(k, ev.get(k));
        }
        return o;
    }

    /** Stores a new event of the calendar from its iCal text. */
    public static JsonObject addEvent(Store store, String orgId, String userId, String calendarId, String iCal) {
        if (visibleCalendar(store, orgId, userId, calendarId) == null) {
            throw new ApiServer.ApiError(404, CALENDAR_NOT_FOUND);
        }
        JsonObject ev = new JsonObject();
        ev.addProperty("_id", store.newId("ev"));
        ev.addProperty("calendarId", calendarId);
        ev.addProperty("creatorId", userId);
        readICal(ev, iCal);
        store.table("events").add(ev);
        return ev;
    }

    static Object updateEvent(ApiServer.Call c) {
        String calendarId = c.require("calendarId");
        JsonObject ev = c.store.find("events", "_id", c.require("eventId"));
        if (ev == null || !calendarId.equals(ev.get("calendarId").getAsString())
                || visibleCalendar(c.store, c.orgId(), c.requireSession().userId, calendarId) == null) {
            throw new ApiServer.ApiError(404, EVENT_NOT_FOUND);
        }
        readICal(ev, c.require("iCalMsg"));
        JsonObject o = c.ok();
        o.add("event", ev);
        return o;
    }

    /** Fills the event's plain fields from the VEVENT of the iCal text, and keeps the text. */
    private static void readICal(JsonObject ev, String iCal) {
        VEvent vEvent;
        try {
            Calendar cal = new CalendarBuilder().build(new StringReader(iCal));
            vEvent = (VEvent) cal.getComponent(Component.VEVENT);
        } catch (Exception e) {
            throw new ApiServer.ApiError(400, "Invalid iCalendar: " + e.getMessage());
        }
        if (vEvent == null || vEvent.getStartDate() == null) {
            throw new ApiServer.ApiError(400, "Invalid iCalendar: an event with a start is required");
        }
        for (String[] field : new String[][] {{"summary", Property.SUMMARY}, {"location", Property.LOCATION},
                {"description", Property.DESCRIPTION}, {"iCalUid", Property.UID}}) {
            Property p = vEvent.getProperty(field[1]);
            ev.remove(field[0]);
            if (p != null) {
                ev.addProperty(field[0], p.getValue());
            }
        }
        DateProperty end = vEvent.getEndDate() != null ? vEvent.getEndDate() : vEvent.getStartDate();
        ev.addProperty("dtstart", vEvent.getStartDate().getDate().toInstant().toString());
        ev.addProperty("dtend", end.getDate().toInstant().toString());
        ev.addProperty("updated", Store.now());
        ev.addProperty("iCalMsg", iCal);
    }
}
