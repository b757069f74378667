/*
 * Adds an event-type spinner and a roll-call role picker to the shared event-editing fragment.
 * fillInEventDetails maps the event's category to a spinner position. For events on the team
 * calendar it also reads the "X-PGN-ROLLCALL" properties into rollCallRoles and asks orgInfoSource
 * to load the organization. The load listener resolves labels for "staff", "player" and "family"
 * and then refreshes the roll-call button. Tapping the button opens RollCallDialog, and the
 * activity brings the choices back through updateRollCallRoles. onDone writes the category, RSVP
 * settings and roll-call properties onto the event before the base onDone runs.
 */
package com.valrenex.campustouch.calendar;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrenex.campustouch.R;
import com.valrenex.gps.users.model.GpsUserRole;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.RoleLabel;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.Set;

import net.fortuna.ical4j.model.Property;

import org.apache.commons.lang3.StringUtils;

public class UpdateEventFragment extends com.valrenex.tokknox.calendar.UpdateEventFragment {
    private static final String TAG = "UpdateEvtFrag";

    public static final String STATE_KEY_SELECTED_EVENT_TYPE_POS = "StateKey.selectedEventTypePos";
    private static final String FRAGMENT_TAG_ROLL_CALL = "RollCallFragment";

    private Spinner eventTypes;

    private View rollCallLabel;
    private TextView rollCallButton;
    /**
     * Role keys chosen for roll call. Null means the event is not on the team calendar, which
     * hides the roll-call controls and makes updateRollCallRoles throw.
     */
    private ArrayList<String> rollCallRoles;

    private OrgInfoSource orgInfoSource;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
    /**
     * Labels for "staff", "player" and "family", set by the org-loaded listener. Until all three
     * are set, a non-empty roll call is not displayed.
     */
    private RoleLabel execLabel, memberLabel, alumLabel;

    /**
     * @param id            The device's ID of the event
     * @param calendarColor The color of the event's calendar
     * @return A new instance of the fragment.
     */
    public static UpdateEventFragment newInstance(final String id, final int calendarColor) {
        if (id == null) {
            throw new IllegalArgumentException("Must supply the ID of the event");
        }

        final Bundle args = new Bundle();
        args.putString("FragArgKeys.EventId", id);
        args.putInt("IntentKey.calendarColor", calendarColor);

        final UpdateEventFragment updateFrag = new UpdateEventFragment();
        updateFrag.setArguments(args);
        return updateFrag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The source and its listener are created once per fragment, and the listener is attached
        // only while the fragment is started.
        orgInfoSource = new SpiceOrgInfoSource(getActivity());
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
            @Override
            public void onOrganizationLoaded(@NonNull OrgInfoSource sender, @NonNull Organization org) {
                Organization.Extras extras = org.getExtras();
                // The scan stops early once all three labels are found. Before that, a later entry
                // with the same role replaces an earlier one.
                if (extras != null && extras.roleLabels != null && extras.roleLabels.size() > 0) {
                    // Find specific roles
                    for (RoleLabel label : extras.roleLabels) {
                        if (StringUtils.equals("staff", label.getRole())) {
                            execLabel = label;
                        } else if (StringUtils.equals("player", label.getRole())) {
                            memberLabel = label;
                        } else if (StringUtils.equals("family", label.getRole())) {
                            alumLabel = label;
                        }

                        if (execLabel != null && memberLabel != null && alumLabel != null) {
                            break;
                        }
                    }
                }

                // Defaults fill any role missing from the org extras, so all three labels are
                // non-null after this callback.
                if (execLabel == null) {
                    execLabel = GpsUserRole.createDefaultRoleLabel(getActivity(), "staff",
                            org.getOrgType(), Session.getCurrent().getOrganizationCategory());
                }
                if (memberLabel == null) {
                    memberLabel = GpsUserRole.createDefaultRoleLabel(getActivity(), "player",
                            org.getOrgType(), Session.getCurrent().getOrganizationCategory());
                }
                if (alumLabel == null) {
                    alumLabel = GpsUserRole.createDefaultRoleLabel(getActivity(), "family",
                            org.getOrgType(), Session.getCurrent().getOrganizationCategory());
                }

                updateRollCallButton();
            }

            @Override
            public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource sender, @NonNull String orgId) {
                TokKnoxLog.i(TAG, "Organization with ID %s not found in cache. Let's load from network.", orgId);
                // On a cache miss the same source is asked again with false instead of the true
                // used in fillInEventDetails. The loaded organization then reaches
                // onOrganizationLoaded.
                orgInfoSource.load(orgId, false);
            }
        };
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The position is read back in initUI when the view is rebuilt.
        outState.putInt(STATE_KEY_SELECTED_EVENT_TYPE_POS, eventTypes.getSelectedItemPosition());
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is attached here and removed in onStop before super.onStop, which pairs it
        // with the started state.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();
    }

    @Override
    public void onStop() {
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);

        super.onStop();
    }

    // Overrides
    @Override
    protected void initUI(final View layout, final Bundle savedInstanceState) {
        super.initUI(layout, savedInstanceState);

        String[] eventTypesVals = getResources().getStringArray(R.array.fragment_new_event_preset_titles);
        // Spinner items are the preset titles followed by the "others" string. The category
        // mapping in fillInEventDetails and onDone uses positions 0 to 5 for the presets and
        // treats the last position as the catch-all, so it depends on the order of the preset
        // array.
        ArrayList<String> eventTypesValsList = new ArrayList<String>(eventTypesVals.length + 1);
        for (String eventType : eventTypesVals) {
            eventTypesValsList.add(eventType);
        }
        eventTypesValsList.add(getString(R.string.fragment_new_event_event_title_others));

        ArrayAdapter<String> eventTypesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, eventTypesValsList);
        eventTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        eventTypes = (Spinner) layout.findViewById(R.id.eventTypes);
        eventTypes.setAdapter(eventTypesAdapter);

        // -1 means no saved position, which leaves the default selection in place.
        if (savedInstanceState != null) {
            int pos = savedInstanceState.getInt(STATE_KEY_SELECTED_EVENT_TYPE_POS, -1);
            if (pos != -1) {
                eventTypes.setSelection(pos);
            }
        }

        // The sub-location field of the base layout is hidden in this fragment.
        subLocationContainer.setVisibility(View.GONE);

        rollCallLabel = layout.findViewById(R.id.rollCallLabel);

        rollCallButton = (TextView) layout.findViewById(R.id.rollCall);
        rollCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three labels is added with its current selection state. The dialog
                // is shown through the child fragment manager under FRAGMENT_TAG_ROLL_CALL.
                new RollCallDialog.Builder()
                        .addRole(execLabel, rollCallRoles.contains("staff"))
                        .addRole(memberLabel, rollCallRoles.contains("player"))
                        .addRole(alumLabel, rollCallRoles.contains("family"))
                        .build()
                        .show(getChildFragmentManager(), FRAGMENT_TAG_ROLL_CALL);
            }
        });
    }

    @Override
    protected void fillInEventDetails() {
        super.fillInEventDetails();

        String category = event.getCategory();
        // The category is matched to fixed positions, ignoring case. Anything else, including
        // null, goes to position 6: for example "trip" gives 5 and "Party" gives 6.
        if (StringUtils.equalsIgnoreCase(category, "Meeting")) {
            eventTypes.setSelection(0);
        } else if (StringUtils.equalsIgnoreCase(category, "Social")) {
            eventTypes.setSelection(1);
        } else if (StringUtils.equalsIgnoreCase(category, "Dinner")) {
            eventTypes.setSelection(2);
        } else if (StringUtils.equalsIgnoreCase(category, "Night Out")) {
            eventTypes.setSelection(3);
        } else if (StringUtils.equalsIgnoreCase(category, "Event")) {
            eventTypes.setSelection(4);
        } else if (StringUtils.equalsIgnoreCase(category, "Trip")) {
            eventTypes.setSelection(5);
        } else {
            eventTypes.setSelection(6);
        }

        rsvp.setChecked(event.getRsvpRequested() != null);
        publishRsvp.setChecked(event.isRsvpResponseVisible());

        // Read roll call from the event if it's to a team event
        if (StringUtils.equals(event.getCalendarId(), Session.getCurrent().getOrgData().teamCalendarId)) {
            rollCallRoles = new ArrayList<>(3);

            // X-PGN-ROLLCALL
            for (Object extra : event.getExtraCollection("X-PGN-ROLLCALL")) {
                Property prop = (Property) extra;
                String roleVal = null;
                String value = prop.getValue();
                if (value != null) {
                    // The value is split at the first colon, so "role:staff" gives "staff". A
                    // value with no colon, or one that ends at its colon, is logged and skipped.
                    int index = value.indexOf(':');
                    if (-1 != index && index < value.length() - 1) {
                        roleVal = value.substring(index + 1);
                    }
                }

                if (roleVal == null) {
                    TokKnoxLog.e(TAG, "Invalid format or missing iCalendar property value! Property: %s, Value: %s", "X-PGN-ROLLCALL", value);
                    continue;
                }

                rollCallRoles.add(roleVal);
            }

            // Load the org info from cache for the role labels
            orgInfoSource.load(Session.getCurrent().getOrgId(), true);
        }

        if (rollCallRoles != null) {
            // If this is a team event, show it
            updateRollCallButton();

        } else {
            // Else, hide it
            rollCallLabel.setVisibility(View.GONE);
            rollCallButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDone() {
        // Configure the event type
        String category;
        // This reverses the mapping in fillInEventDetails, except that the catch-all writes
        // "Others".
        switch (eventTypes.getSelectedItemPosition()) {
            case 0:
                category = "Meeting";
                break;

            case 1:
                category = "Social";
                break;

            case 2:
                category = "Dinner";
                break;

            case 3:
                category = "Night Out";
                break;

            case 4:
                category = "Event";
                break;

            case 5:
                category = "Trip";
                break;

            default:
                category = "Others";
                break;
        }
        event.setCategory(category);

        // Update roll call and RSVP properties if applicable
        String teamCalId = null;
        Organization.Data orgData = Session.getCurrent().getOrgData();
        if (orgData != null) {
            teamCalId = orgData.teamCalendarId;
        }

        // Roll call and RSVP are written only when the calendarId field matches the team calendar
        // ID. A missing org data object gives a null ID, which matches only a null calendarId.
        if (StringUtils.equals(calendarId, teamCalId)) {
            // Checking RSVP requests it for "player". Responses are visible only when both boxes
            // are checked.
            event.setRsvpRequested(rsvp.isChecked() ? "player" : null);
            event.setRsvpResponseVisible(rsvp.isChecked() && publishRsvp.isChecked());

            // Set roll call as extras
            event.clearExtra("X-PGN-ROLLCALL");
            if (rollCallRoles.size() > 0) {
                for (String role : rollCallRoles) {
                    event.addExtra("X-PGN-ROLLCALL", "role:" + role);
                }
            }
        }

        // The base onDone runs only after the category, RSVP and roll-call fields are set on the
        // event.
        super.onDone();
    }

    /**
     * Called by the activity with the result of RollCallDialog.
     */
    public void updateRollCallRoles(Set<String> selectedRoles) {
        if (rollCallRoles == null) {
            throw new UnsupportedOperationException("Should not be updating roll call roles in non-team events");
        }

        // The list is cleared and refilled rather than replaced. Its order follows the iteration
        // of the given set, so the displayed order can differ from the dialog's order.
        rollCallRoles.clear();
        if (selectedRoles != null && selectedRoles.size() > 0) {
            rollCallRoles.addAll(selectedRoles);
        }

        updateRollCallButton();
    }

    private void updateRollCallButton() {
        // An empty roll call still shows the button, with no text, so it can be tapped to pick
        // roles.
        if (rollCallRoles.size() == 0) {
            rollCallButton.setText(null);
            rollCallButton.setVisibility(View.VISIBLE);
            rollCallLabel.setVisibility(View.VISIBLE);
            return;

        } else if (execLabel == null || memberLabel == null || alumLabel == null) {
            // If the roles haven't been loaded up yet, just don't display anything
            rollCallButton.setVisibility(View.GONE);
            rollCallLabel.setVisibility(View.GONE);
            return;
        }

        // For example, [staff, family] gives "<staff label>, <family label>". Unrecognized keys
        // are logged and skipped.
        StringBuilder sb = new StringBuilder();
        for (String role : rollCallRoles) {
            if (StringUtils.equalsIgnoreCase("staff", role)) {
                sb.append(execLabel.getText()).append(", ");
            } else if (StringUtils.equalsIgnoreCase("player", role)) {
                sb.append(memberLabel.getText()).append(", ");
            } else if (StringUtils.equalsIgnoreCase("family", role)) {
                sb.append(alumLabel.getText()).append(", ");
            } else {
                TokKnoxLog.w(TAG, "Ignored unrecognized role %s selected for roll call.", role);
            }
        }

        // Removes the trailing ", ". If every role was unrecognized, the text is left empty.
        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }

        rollCallButton.setText(sb.toString());
        rollCallButton.setVisibility(View.VISIBLE);
        rollCallLabel.setVisibility(View.VISIBLE);
    }
}
