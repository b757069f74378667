/*
 * Robolectric tests drive the calendar screens against the test server, whose Store each test
 * seeds and then reads back. setUp starts the server, signs an account in and binds the calendar
 * and user API services. Most tests seed events with addEvent, launch a screen and use await to
 * wait for the asynchronous replies. They then check both the views and the stored JSON. The
 * reminder tests also load tomorrow through showTomorrow so alarms get scheduled, and use
 * runStartedService to hand a started IntentService its intent on the test thread, as the device
 * would.
 */
package com.valrenex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valrenex.campustouch.R;
import com.valrenex.campustouch.calendar.NewEventActivity;
import com.valrenex.campustouch.pkp.settings.PkpSettingsActivity;
import com.valrenex.campustouch.calendar.RollCallActivity;
import com.valrenex.campustouch.calendar.UpdateEventActivity;
import com.valrenex.campustouch.calendar.ViewEventDetailsActivity;
import com.valrenex.gps.calendar.database.GpsCalendarContract;
import com.valrenex.testhost.TestHost;
import com.valrenex.tokknox.calendar.AutoSavedStringsActivity;
import com.valrenex.tokknox.calendar.CalendarColorPreference;
import com.valrenex.tokknox.calendar.CalendarModule;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.calendar.notification.ReminderAlarmService;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.campustouch.notification.ReminderHandlerService;

import net.fortuna.ical4j.model.Recur;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubserver.CalendarApi;
import stubserver.Store;

/**
 * The calendar jobs, each from the screen the app reaches it by, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    /**
     * Data of the test server, taken from startServer in each setUp; tests add rows to its tables
     * and later inspect what the app wrote there.
     */
    private Store store;
    private Application app;

    @Before
    public void setUp() throws Exception {
        store = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // Every test begins with this account signed in; tests that need a second user call signIn
        // again part way through.
        TestHost.signIn("ada.admin@example.org", "adminpass1");
        TestHost.bindServices(CalendarApiService.class, UserApiService.class);
    }

    /** Idles until the condition holds; a loaded machine may take several of the host's timeouts. */
    private static boolean await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 3; i++) {
            if (TestHost.idleUntil(condition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a whole VCALENDAR with CRLF line ends, a fixed UID of u1, summary "Chapter meeting",
     * location "Hall A", a one-hour span and a 15-minute display alarm. extra is spliced in just
     * before END:VEVENT, so each property in it must end with CRLF itself. For a start of 12:00 in
     * a UTC+2 zone, DTSTART reads T100000Z and DTEND reads T110000Z.
     */
    private static String iCal(DateTime start, String extra) {
        // Locale.US keeps the digits ASCII; the quoted T and Z are literals, and the UTC zone set
        // next is what makes the literal Z true.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:u1\r\nDTSTAMP:20260101T000000Z\r\n"
                + "DTSTART:" + f.format(start.toDate()) + "\r\nDTEND:" + f.format(start.plusHours(1).toDate())
                + "\r\nSUMMARY:Chapter meeting\r\nLOCATION:Hall A\r\n" + extra + "END:VEVENT\r\n"
                + "BEGIN:VALARM\r\nTRIGGER;VALUE=DURATION:-PT15M\r\nACTION:DISPLAY\r\nDESCRIPTION:x\r\nEND:VALARM\r\n"
                + "END:VCALENDAR\r\n";
    }

    /**
     * Saves the event in org1 as u1 through the server API and returns the _id field of the stored
     * record, which the screens take as their event id extra.
     */
    private String addEvent(String calendarId, DateTime start, String extra) {
        return CalendarApi.addEvent(store, "org1", "u1", calendarId, iCal(start, extra)).get("_id").getAsString();
    }

    /**
     * setup() runs the activity through create, start and resume until visible, so its views exist
     * when this returns.
     */
    private static <T extends AppCompatActivity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Starts the activity the intent names, as the device would. */
    private static AppCompatActivity startFrom(Intent intent) throws Exception {
        // The intent must name an explicit component; asSubclass throws ClassCastException when
        // that class is not an AppCompatActivity.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), intent);
    }

    /**
     * Local noon tomorrow; the home screen opens on today, so one nextDay click reaches the events
     * placed here.
     */
    private static DateTime tomorrowNoon() {
        return DateTime.now().plusDays(1).withTime(12, 0, 0, 0);
    }

    @Test
    public void calendarHomeShowsCalendarsAndEventsOfTheChosenDay() throws Exception {
        // One event tomorrow and two the day after, in different calendars, so each day shows a
        // different count: 0 today, 1 tomorrow, 2 the day after.
        addEvent("cal2", tomorrowNoon(), "");
        addEvent("cal1", tomorrowNoon().plusDays(1), "");
        addEvent("cal2", tomorrowNoon().plusDays(1), "");
        AppCompatActivity home = startFrom(CalendarModule.createHomeActivityIntent(app));
        LinearLayout calendars = (LinearLayout) home.findViewById(R.id.calendars);
        // Two calendar rows are expected, and the first must read "Team".
        assertTrue(await(() -> calendars.getChildCount() == 2));
        assertEquals("Team", ((TextView) calendars.getChildAt(0)).getText().toString());

        ListView events = (ListView) home.findViewById(R.id.events);
        assertEquals(0, events.getAdapter().getCount());
        // Two day changes in a row: the list only ever takes the chosen day's events, whatever the
        // order of the replies
        List<Integer> listed = new ArrayList<>();
        // Records the adapter count at every data change, so a reply for a day that is no longer
        // chosen would show up as an extra entry.
        events.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                listed.add(events.getAdapter().getCount());
            }
        });
        home.findViewById(R.id.nextDay).performClick();
        home.findViewById(R.id.nextDay).performClick();
        assertTrue(await(() -> events.getAdapter().getCount() == 2));
        // Exactly an empty list followed by the two events of the day after tomorrow: tomorrow's
        // single event, requested by the first click, must never reach the list.
        assertEquals(Arrays.asList(0, 2), listed);

        home.findViewById(R.id.previousDay).performClick();
        assertTrue(await(() -> events.getAdapter().getCount() == 1));
        // Builds a fresh row view for position 0 instead of reading one from the screen, since the
        // ListView may not have laid out its children.
        View row = events.getAdapter().getView(0, null, events);
        assertEquals("Chapter meeting", ((TextView) row.findViewById(R.id.eventSummary)).getText().toString());
    }

    @Test
    public void calendarHomeTellsWhenTheCalendarsFailToLoad() throws Exception {
        // The server has ended the session
        store.sessions.clear();
        startFrom(CalendarModule.createHomeActivityIntent(app));
        // The snackbar text is what tells the user; no list content is checked here.
        assertTrue(TestHost.showsSnackbar("Failed to load the calendars"));
    }

    @Test
    public void newEventRefusesAnEmptyTitleAndSendsTheICal() {
        // The desired date is tomorrow at noon, but the stored start is expected at the current
        // hour of that day, as the later assertion checks.
        NewEventActivity act = start(NewEventActivity.class, new Intent(app, NewEventActivity.class)
                .putExtra("Extras.desiredDate", tomorrowNoon().getMillis()));
        Spinner calendars = (Spinner) act.findViewById(R.id.calendars);
        // The calendar spinner fills only after the server reply, so the wait covers both a
        // missing adapter and an incomplete one.
        assertTrue(await(() -> calendars.getAdapter() != null && calendars.getAdapter().getCount() == 2));
        act.findViewById(R.id.nextButton).performClick();
        // Runs any work posted by the click before checking that no details fragment was added.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(((EditText) act.findViewById(R.id.eventTitle)).getError());
        assertNull(act.getSupportFragmentManager().findFragmentByTag("EditDetails"));

        ((EditText) act.findViewById(R.id.eventTitle)).setText("Dinner with alumni");
        // Position 1 is expected to map to cal2, as the stored calendarId checks below.
        calendars.setSelection(1);
        act.findViewById(R.id.nextButton).performClick();
        assertTrue(await(() -> act.getSupportFragmentManager().findFragmentByTag("EditDetails") != null
                && act.findViewById(R.id.location) != null));
        // The type spinner must already sit at position 2 before any choice is made; the stored
        // iCal is later expected to carry CATEGORIES:Dinner.
        assertEquals(2, ((Spinner) act.findViewById(R.id.eventTypes)).getSelectedItemPosition());
        ((EditText) act.findViewById(R.id.location)).setText("Old Mill");
        ((Spinner) act.findViewById(R.id.repeat)).setSelection(2);
        ((Spinner) act.findViewById(R.id.reminder)).setSelection(3);
        shadowOf(act).clickMenuItem(R.id.action_done);
        // The activity finishes only after the save, so waiting on isFinishing also waits for the
        // server write.
        assertTrue(await(act::isFinishing));

        // No events were seeded in this test, so the first row is the one just created.
        JsonObject ev = store.table("events").get(0);
        assertEquals("cal2", ev.get("calendarId").getAsString());
        assertEquals("Old Mill", ev.get("location").getAsString());
        String ical = ev.get("iCalMsg").getAsString();
        // The iCal text is the assertion message, so a failure prints what was actually sent.
        // Repeat position 2 is expected to give FREQ=WEEKLY and reminder position 3 a 15-minute
        // trigger.
        assertTrue(ical, ical.contains("UID:u1") && ical.contains("CATEGORIES:Dinner") && ical.contains("FREQ=WEEKLY")
                && ical.contains("TRIGGER;VALUE=DURATION:-PT15M"));
        // The chosen day at the current hour
        assertEquals(DateTime.now().plusDays(1).withTime(DateTime.now().getHourOfDay(), 0, 0, 0).getMillis(),
                DateTime.parse(ev.get("dtstart").getAsString()).getMillis());

        // Reminders set first still leave a VEVENT for the other details
        EventImpl early = new EventImpl();
        early.setReminders(Arrays.asList(new Reminder(Period.minutes(15))));
        early.setSummary("Dinner");
        // Clearing a property that was never set must not disturb the reminders set before it.
        early.clearExtra("X-PGN-ROLLCALL");
        early.setRecurrence(new Recur(Recur.WEEKLY, null));
        // The summary is read back as the SUMMARY property of the event, showing it was stored
        // alongside the reminder.
        assertEquals("Dinner", early.getExtra("SUMMARY"));
        assertEquals(1, early.getReminders().size());
    }

    @Test
    public void eventDetailsShowTheRescheduledStatus() {
        // A cancelled event that carries the rescheduled flag and a rescheduled date.
        String id = addEvent("cal1", tomorrowNoon(), "STATUS:CANCELLED\r\nX-PGN-RESCHEDULED;VALUE=BOOLEAN:TRUE\r\n"
                + "X-PGN-RESCHEDULEDDATE;VALUE=DATE:20300310\r\n");
        ViewEventDetailsActivity act = start(ViewEventDetailsActivity.class,
                new Intent(app, ViewEventDetailsActivity.class).putExtra("FragArgKeys.EventId", id));
        TextView status = (TextView) act.findViewById(R.id.cancelStatus);
        // The status view stays hidden until the event has loaded, so visibility marks the end of
        // loading.
        assertTrue(await(() -> status.getVisibility() == View.VISIBLE));
        // The status line is built from X-PGN-RESCHEDULEDDATE, formatted as weekday, short month,
        // day and year.
        assertEquals("Rescheduled to Sun, Mar 10, 2030", status.getText().toString());
        assertEquals("Chapter meeting", ((TextView) act.findViewById(R.id.summary)).getText().toString());
        // The report section is also expected to show for this event.
        assertEquals(View.VISIBLE, act.findViewById(R.id.reportSection).getVisibility());
    }

    @Test
    public void editingThePlaceOffersAChangeNotice() {
        // A monthly rule is seeded so the test can check that saving a new place leaves the rule
        // in place.
        String id = addEvent("cal2", tomorrowNoon(), "RRULE:FREQ=MONTHLY\r\n");
        UpdateEventActivity act = start(UpdateEventActivity.class,
                new Intent(app, UpdateEventActivity.class).putExtra("FragArgKeys.EventId", id));
        // The location field exists only once the edit form is built and is filled in from the
        // loaded event, so both checks are needed before typing.
        assertTrue(await(() -> act.findViewById(R.id.location) != null
                && "Hall A".equals(((EditText) act.findViewById(R.id.location)).getText().toString())));
        ((EditText) act.findViewById(R.id.location)).setText("Hall B");
        shadowOf(act).clickMenuItem(R.id.action_done);
        // The change-notice dialog appears after the save, which is why the store can already be
        // checked for Hall B on the next line.
        assertTrue(await(() -> act.getSupportFragmentManager().findFragmentByTag("sendAlertDialog") != null));
        assertEquals("Hall B", store.find("events", "_id", id).get("location").getAsString());
        // The monthly repeat is kept
        assertTrue(store.find("events", "_id", id).get("iCalMsg").getAsString().contains("FREQ=MONTHLY"));
        android.support.v4.app.DialogFragment dlg = (android.support.v4.app.DialogFragment) act.getSupportFragmentManager()
                .findFragmentByTag("sendAlertDialog");
        ((android.support.v7.app.AlertDialog) dlg.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the alert composer, which gets the event id and a message
        // naming the new place.
        Intent compose = TestHost.nextStartedActivity(act);
        assertEquals(id, compose.getStringExtra("Extras.relatedEventId"));
        assertTrue(compose.getStringExtra("Extras.newAlertMessage").contains("Hall B"));
    }

    @Test
    public void rollCallRecordsWhoAttended() {
        // The roll call covers the player role; the expected stats below name u2 and u3 as its
        // players.
        String id = addEvent("cal1", tomorrowNoon(), "X-PGN-ROLLCALL:role:player\r\n");
        RollCallActivity act = start(RollCallActivity.class,
                new Intent(app, RollCallActivity.class).putExtra("FragArgKeys.EventId", id));
        // A header row comes first, so player positions start at 1.
        ListView list = (ListView) act.findViewById(android.R.id.list);
        // A header and the two players
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3));
        // Position 1 is the first player, u2, who is marked as attended; the other player stays
        // unmarked and is stored as false.
        list.performItemClick(null, 1, 1);
        shadowOf(act).clickMenuItem(R.id.action_done);
        assertTrue(await(act::isFinishing));
        // Removes the CRLF-plus-space folds that iCalendar uses to wrap long lines and the
        // backslash escapes, so the embedded JSON can be matched as plain text.
        String ical = store.find("events", "_id", id).get("iCalMsg").getAsString().replace("\r\n ", "").replace("\\", "");
        assertTrue(ical, ical.contains("\"u2\":{\"Attended\":true}") && ical.contains("\"u3\":{\"Attended\":false}"));
    }

    /**
     * Counts adapter items that are a User with the given id; header and other non-User rows are
     * skipped, and a result above 1 means a duplicate row.
     */
    private static int rows(ListView list, String userId) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            n += row instanceof User && userId.equals(((User) row).getUserId()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void rollCallListsAFormerMemberOnceAfterRotation() {
        // Dan attended, then left the organization
        store.find("users", "userId", "u4").getAsJsonObject("orgRoles").remove("org1");
        // u4 has no role in org1 but has a stored attendance, so the screen must list them from
        // the stats alone, exactly once.
        String id = addEvent("cal1", tomorrowNoon(), "X-PGN-ROLLCALL:role:player\r\nX-PGN-PLAYERSTATS:{\"u4\":{\"Attended\":true}}\r\n");
        Intent intent = new Intent(app, RollCallActivity.class).putExtra("FragArgKeys.EventId", id);
        ActivityController<RollCallActivity> ctl = Robolectric.buildActivity(RollCallActivity.class, intent).setup();
        ListView list = (ListView) ctl.get().findViewById(android.R.id.list);
        // The adapter may exist before u4 is added, so the wait is on the row count rather than on
        // the adapter.
        assertTrue(await(() -> list.getAdapter() != null && rows(list, "u4") == 1));

        // The screen rotates
        android.os.Bundle saved = new android.os.Bundle();
        // Saves the state and destroys the activity as a configuration change would, before a new
        // instance is created from the same bundle.
        ctl.pause().stop().saveInstanceState(saved).destroy();
        ActivityController<RollCallActivity> again = Robolectric.buildActivity(RollCallActivity.class, intent).create(saved);
        Object frag = again.get().getSupportFragmentManager().findFragmentByTag("RollCallFragment");
        // Taken right after create, so this is the list the fragment rebuilt from saved state; the
        // wait below compares by identity to detect the list that replaces it.
        Object restoredUsers = ReflectionHelpers.getField(frag, "currentOrgUsers");
        again.start().restoreInstanceState(saved).postCreate(saved).resume().visible();
        // Until the users are loaded again and Dan is looked up again
        assertTrue(await(() -> ReflectionHelpers.getField(frag, "currentOrgUsers") != restoredUsers
                && ReflectionHelpers.getField(frag, "roleLabels") != null
                && ReflectionHelpers.getField(frag, "unknownUserIds") == null));
        // Runs the adapter updates posted after the loads before counting the rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, rows((ListView) again.get().findViewById(android.R.id.list), "u4"));
    }

    @Test
    public void rollCallLoadsTheUsersWhenRestartedWhileLoading() throws Exception {
        String id = addEvent("cal1", tomorrowNoon(), "X-PGN-ROLLCALL:role:player\r\n");
        ActivityController<RollCallActivity> ctl = Robolectric.buildActivity(RollCallActivity.class,
                new Intent(app, RollCallActivity.class).putExtra("FragArgKeys.EventId", id)).setup();
        Object frag = ctl.get().getSupportFragmentManager().findFragmentByTag("RollCallFragment");
        // Stopped as soon as the event is in, while the labels and the users are still loading
        long deadline = System.currentTimeMillis() + TestHost.TIMEOUT_MS;
        while (ReflectionHelpers.getField(frag, "theEvent") == null && System.currentTimeMillis() < deadline) {
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            }
        }
        // Stop followed by restart is the case under test: the loads interrupted by the stop must
        // be started again.
        ctl.pause().stop();
        ctl.restart().resume();
        ListView list = (ListView) ctl.get().findViewById(android.R.id.list);
        assertTrue(await(() -> list.getAdapter() != null && rows(list, "u2") == 1));
    }

    @Test
    public void settingsChangeTheColorOfOnesOwnCalendar() {
        // The settings screen uses the framework fragment manager, not the support one.
        PkpSettingsActivity act = start(PkpSettingsActivity.class, new Intent(app, PkpSettingsActivity.class));
        android.preference.PreferenceFragment frag = (android.preference.PreferenceFragment) act.getFragmentManager()
                .findFragmentByTag("SettingsFragment");
        CalendarColorPreference pref = (CalendarColorPreference) frag.findPreference("pref_key_calendar_color");
        // The preference stays disabled until the calendars have loaded, so enabling marks the
        // point where it can be clicked.
        assertTrue(await(pref::isEnabled));
        ListView prefs = (ListView) frag.getView().findViewById(android.R.id.list);
        // Finds the row that holds this preference object and clicks it, which opens the color
        // dialog.
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            if (prefs.getAdapter().getItem(i) == pref) {
                prefs.performItemClick(null, i, i);
            }
        }
        GridView samples = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.samples);
        // Sample position 2 is expected to store the color 0x43A047 on cal2 on the server.
        samples.performItemClick(null, 2, 2);
        JsonObject info = store.find("calendars", "_id", "cal2").getAsJsonObject("info");
        // The color is written through the server, so the store is polled.
        assertTrue(await(() -> info.get("color").getAsInt() == 0x43A047));
    }

    @Test
    public void rememberedStringsArePickedAgain() {
        // Both launches use the same intent, so they share the data category and name under which
        // the typed string is stored.
        Intent pick = new Intent(app, AutoSavedStringsActivity.class)
                .putExtra("Extras.activityTitleResId", R.string.fragment_choose_opponent_title)
                .putExtra("Extras.layoutResId", R.layout.fragment_choose_opponent)
                .putExtra("Extras.dataCategory", GpsCalendarContract.Teams.getContentUri(app).toString())
                .putExtra("Extras.dataName", "Name");
        AutoSavedStringsActivity first = start(AutoSavedStringsActivity.class, pick);
        ((EditText) first.findViewById(R.id.newString)).setText("Tigers");
        // Using a new string returns it as the activity result and saves it for later picks.
        first.findViewById(R.id.useNewString).performClick();
        assertEquals("Tigers", shadowOf(first).getResultIntent().getStringExtra("Extras.chosenString"));

        AutoSavedStringsActivity second = start(AutoSavedStringsActivity.class, pick);
        ListView saved = (ListView) second.findViewById(R.id.savedStrings);
        // The second instance lists the string saved by the first one, so the list is kept beyond
        // a single activity.
        assertEquals(1, saved.getAdapter().getCount());
        saved.performItemClick(saved.getAdapter().getView(0, null, saved), 0, 0);
        assertEquals("Tigers", shadowOf(second).getResultIntent().getStringExtra("Extras.chosenString"));
    }

    /** Opens the calendar home on tomorrow, which schedules the reminders of its events. */
    private AppCompatActivity showTomorrow() throws Exception {
        AppCompatActivity home = startFrom(CalendarModule.createHomeActivityIntent(app));
        assertTrue(await(() -> ((LinearLayout) home.findViewById(R.id.calendars)).getChildCount() > 0));
        home.findViewById(R.id.nextDay).performClick();
        ListView events = (ListView) home.findViewById(R.id.events);
        // The result of this wait is ignored, so a day without events still returns once the waits
        // run out.
        await(() -> events.getAdapter().getCount() > 0);
        return home;
    }

    /** Runs the service for the last intent that started it, as the device would. */
    private void runStartedService(Class<? extends IntentService> c) {
        Intent intent = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (c.getName().equals(i.getComponent().getClassName())) {
                intent = i;
            }
        }
        // onHandleIntent is protected, so it is called by reflection on a service created by
        // Robolectric, and runs synchronously on the test thread.
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(c), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    @Test
    public void aReminderFiresAndACancelledEventDropsItsReminder() throws Exception {
        String kept = addEvent("cal2", tomorrowNoon(), "");
        // Two events two hours apart give two alarms, so the count can show one being removed.
        String cancelled = addEvent("cal1", tomorrowNoon().plusHours(2), "");
        AppCompatActivity home = showTomorrow();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());

        JsonObject ev = store.find("events", "_id", cancelled);
        // Cancels the event only in the stored iCal, so the app learns of it only when it loads
        // the day again.
        ev.addProperty("iCalMsg", ev.get("iCalMsg").getAsString().replace("END:VEVENT", "STATUS:CANCELLED\r\nEND:VEVENT"));
        // The other event is renamed: its rescheduled reminder tells the new name
        store.find("events", "_id", kept).addProperty("summary", "Chapter dinner");
        // Leaving tomorrow and coming back loads its events again, which reschedules the
        // reminders.
        home.findViewById(R.id.previousDay).performClick();
        home.findViewById(R.id.nextDay).performClick();
        assertTrue(await(() -> alarms.getScheduledAlarms().size() == 1));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Each seeded event carries a 15-minute alarm, so the remaining alarm fires at 11:45
        // tomorrow.
        assertEquals(tomorrowNoon().minusMinutes(15).getMillis(), alarm.getTriggerAtMs());

        // The device fires the alarm
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The alarm service runs first and the handler service second; the test expects each step
        // to start the next, and idles the looper between them.
        runStartedService(ReminderAlarmService.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runStartedService(ReminderHandlerService.class);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ReminderHandlerService.NOTIFICATION_ID);
        // The text carries the new name and the 15-minute offset, so the handler read the renamed
        // event.
        assertEquals("Chapter dinner in 15 minutes", shadowOf(n).getContentText().toString());
    }

    @Test
    public void remindersAreRestoredAfterBoot() throws Exception {
        addEvent("cal2", tomorrowNoon(), "");
        showTomorrow();
        AlarmManager alarmMgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmMgr);
        // Alarms do not survive a reboot
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Cancelling every alarm by its PendingIntent stands for the reboot; the count check
            // confirms nothing is left.
            alarmMgr.cancel(a.operation);
        }
        assertEquals(0, alarms.getScheduledAlarms().size());

        // The boot broadcast must rebuild the alarm from stored data, with no screen open.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> restored = alarms.getScheduledAlarms();
        assertEquals(1, restored.size());
        // The restored alarm keeps its original trigger time.
        assertEquals(tomorrowNoon().minusMinutes(15).getMillis(), restored.get(0).getTriggerAtMs());
    }

    @Test
    public void remindersOfTwoUsersOfOneEventAreBothRestored() throws Exception {
        addEvent("cal1", tomorrowNoon(), "");
        // The same event is shown first under one account and then under a second, so each user
        // gets its own alarm.
        showTomorrow();
        TestHost.signIn("ben.member@example.org", "benpass1");
        showTomorrow();
        AlarmManager alarmMgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmMgr);
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            alarmMgr.cancel(a.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Both alarms come back, so the restored reminders are kept per user and not merged per
        // event.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
