/*
 * Extends the event details form with an event-type spinner and, for the team calendar only, a
 * list of roll-call roles. The spinner position becomes the event's iCal category, and the roles
 * become event extras in createNewEvent. The roles start as staff and player. They change when the
 * hosting activity forwards a dialog result to updateRollCallRoles. The button text for the three
 * roles is built from role labels taken from the organization's extras, with defaults for any
 * missing role. The view switcher advances once those labels are ready or no load is needed. The
 * roles, the labels as JSON and the spinner position all survive recreation through saved state.
 */
package com.valrenex.campustouch.calendar;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrenex.campustouch.R;
import com.valrenex.gps.users.model.GpsUserRole;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.RoleLabel;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class NewEventDetailsFragment extends com.valrenex.tokknox.calendar.NewEventDetailsFragment {

    /**
     * Serves both as the argument key from the activity and as the saved-state key, so
     * onCreateView reads either source with one key.
     */
    public static final String ARGS_KEY_SELECTED_EVENT_TYPE_POS = "ArgsKey.selectedEventTypePos";

    private static final String TAG = "CTNewEvtDetailsFrag";
    private static final String STATE_KEY_ROLL_CALL_ROLES = "StateKey.roleCallRoles";
    private static final String STATE_KEY_ROLE_LABELS = "StateKey.roleLabels";
    private static final String FRAGMENT_TAG_ROLL_CALL = "RollCallFragment";

    private Spinner eventTypes;
    private TextView rollCallButton;
    /**
     * Starts on child 0 and is advanced to the next child once the labels are ready or no load is
     * needed.
     */
    private ViewSwitcher viewSwitcher;

    /**
     * To take attendees for this event
     */
    private ArrayList<String> rollCallRoles;
    /**
     * Created only in onCreate for the team calendar when a label is still missing; onStart and
     * onStop do nothing with it while it is null.
     */
    private OrgInfoSource orgInfoSource;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;

    /**
     * Role labels. Will be loaded from organization extras or using default values if not registered
     * in extras. Used in dialog to choose roles for roll call.
     */
    private RoleLabel execLabel;
    private RoleLabel memberLabel;
    private RoleLabel alumLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On fresh creation rollCallRoles stays null outside the team calendar, and that null
        // hides the roll-call controls and skips the organization load.
        if (null == savedInstanceState) {
            // Roll call is only available in team calendar
            if (StringUtils.equals(calendarId, Session.getCurrent().getOrgData().teamCalendarId)) {
                // Default chosen roles: staff and players
                rollCallRoles = new ArrayList<>(3);
                rollCallRoles.add("staff");
                rollCallRoles.add("player");
            }
        } else {
            // Nothing is saved under this key for non-team events, so the list comes back null and
            // the controls stay hidden.
            rollCallRoles = savedInstanceState.getStringArrayList(STATE_KEY_ROLL_CALL_ROLES);

            // Restore the role labels to speed up the activity from showing the text on the roll
            // call button after rotation
            String json = savedInstanceState.getString(STATE_KEY_ROLE_LABELS);
            if (json != null) {
                // The list is always saved with three slots in the order exec, member, alum. An
                // element saved as null comes back null and triggers the load below.
                List<RoleLabel> labels = new Gson().fromJson(json, new TypeToken<List<RoleLabel>>(){}.getType());
                execLabel = labels.get(0);
                memberLabel = labels.get(1);
                alumLabel = labels.get(2);
            }
        }

        // If this is team calendar, we need the labels from organization which are stored in
        // extras or if not available, we'll use default values
        if (rollCallRoles != null && (execLabel == null || memberLabel == null || alumLabel == null)) {
            // The listener fills only the labels still missing. It then refreshes the button text
            // and reveals the switcher's second child.
            orgInfoSource = new SpiceOrgInfoSource(getActivity());
            orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
                @Override
                public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org) {
                    Organization.Extras extras = org.getExtras();
                    if (extras != null && extras.roleLabels != null && extras.roleLabels.size() > 0) {
                        // The loop stops once all three labels are set. Until then, a later entry
                        // for the same role replaces an earlier one, and roles other than the
                        // three are ignored.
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

                    // Any role absent from the extras gets a default label built from the
                    // organization type and category.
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

                    updateRollCallButtonText();

                    if (viewSwitcher.getDisplayedChild() == 0) {
                        viewSwitcher.showNext();
                    }
                }

                @Override
                public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String id) {
                    // A cache miss loads again with the flag false, whereas the first load in
                    // onStart passes true.
                    TokKnoxLog.i(TAG, "Organization with ID %s not found in cache. Let's load from network.", id);
                    orgInfoSource.load(id, false);
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        String[] eventTypesVals = getResources().getStringArray(R.array.fragment_new_event_preset_titles);
        // The extra slot holds the "Others" entry, which is always appended after the preset
        // titles.
        ArrayList<String> eventTypesValsList = new ArrayList<>(eventTypesVals.length + 1);
        for (String s : eventTypesVals) {
            eventTypesValsList.add(s);
        }
        eventTypesValsList.add(getString(R.string.fragment_new_event_event_title_others));

        ArrayAdapter<String> eventTypesAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, eventTypesValsList);
        eventTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        eventTypes = (Spinner)layout.findViewById(R.id.eventTypes);
        eventTypes.setAdapter(eventTypesAdapter);

        int eventTypesPos = -1;

        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                eventTypesPos = args.getInt(ARGS_KEY_SELECTED_EVENT_TYPE_POS, -1);
            }
        } else {
            eventTypesPos = savedInstanceState.getInt(ARGS_KEY_SELECTED_EVENT_TYPE_POS, -1);
        }

        // Without a usable position the last item, "Others", is selected. With six preset titles
        // the adapter holds seven items and position 6 is picked; that position falls to the
        // default "Others" branch in createNewEvent.
        if (eventTypesPos >= 0) {
            eventTypes.setSelection(eventTypesPos);
        } else {
            // Default event type selection is to pick "Others"
            eventTypes.setSelection(eventTypesAdapter.getCount() - 1);
        }

        viewSwitcher = (ViewSwitcher)layout.findViewById(R.id.viewSwitcher);

        rollCallButton = (TextView)layout.findViewById(R.id.rollCall);
        rollCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is rebuilt on every click, and each role is pre-checked when the
                // current list contains it.
                RollCallDialog dialog = new RollCallDialog.Builder()
                        .addRole(execLabel, rollCallRoles.contains("staff"))
                        .addRole(memberLabel, rollCallRoles.contains("player"))
                        .addRole(alumLabel, rollCallRoles.contains("family"))
                        .build();
                dialog.show(getChildFragmentManager(), FRAGMENT_TAG_ROLL_CALL);
            }
        });

        return layout;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // This refresh covers labels restored from saved state, which otherwise would not show
        // until a load finished.
        updateRollCallButtonText();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered before start and load so the result of this load is not
        // missed.
        if (orgInfoSource != null) {
            orgInfoSource.addListener(orgInfoSourceListener);
            ((SpiceOrgInfoSource)orgInfoSource).start();
            if (execLabel == null || memberLabel == null || alumLabel == null) {
                // Load the organization to get its role labels
                orgInfoSource.load(Session.getCurrent().getOrgId(), true);
            } else if (viewSwitcher.getDisplayedChild() == 0) {
                // All labels are already known, as after a restore, so nothing is loaded and the
                // content is shown at once.
                viewSwitcher.showNext();
            }
        } else if (viewSwitcher.getDisplayedChild() == 0) {
            // Outside the team calendar there are no labels to wait for.
            viewSwitcher.showNext();
        }
    }

    @Override
    public void onStop() {
        // This undoes onStart by stopping the source and then dropping the listener.
        if (orgInfoSource != null) {
            ((SpiceOrgInfoSource)orgInfoSource).stop();
            orgInfoSource.removeListener(orgInfoSourceListener);
        }

        super.onStop();
    }

    @Override
    protected void initUI(View layout, Bundle savedInstanceState) {
        super.initUI(layout, savedInstanceState);

        // Sub locations are not used here
        subLocationContainer.setVisibility(View.GONE);

        // Hide the roll call if not used
        if (rollCallRoles == null) {
            // These are hidden outside the team calendar, where rollCallRoles is null.
            layout.findViewById(R.id.rollCallLabel).setVisibility(View.GONE);
            rollCallButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ARGS_KEY_SELECTED_EVENT_TYPE_POS, eventTypes.getSelectedItemPosition());

        // Save the roles chosen so far for attendance taking
        if (rollCallRoles != null) {
            outState.putStringArrayList(STATE_KEY_ROLL_CALL_ROLES, rollCallRoles);
        }

        // Labels are saved whenever at least one is known, always as three slots so that onCreate
        // can read them by index.
        if (execLabel != null || memberLabel != null || alumLabel != null) {
            ArrayList<RoleLabel> labels = new ArrayList<>(3);
            labels.add(execLabel);
            labels.add(memberLabel);
            labels.add(alumLabel);
            outState.putString(STATE_KEY_ROLE_LABELS, new Gson().toJson(labels));
        }
    }

    @Override
    protected EventImpl createNewEvent() {
        final EventImpl event = super.createNewEvent();
        final String iCalCategory;

        // In the team calendar, RSVP goes to players only. Each roll-call role is added as its own
        // "X-PGN-ROLLCALL" extra, so staff and player give "role:staff" and "role:player".
        if (StringUtils.equals(calendarId, Session.getCurrent().getOrgData().teamCalendarId)) {
            if (rsvp.isChecked()) {
                // For team calendars, RSVP is requested from players only
                event.setRsvpRequested("player");

                if (publishRsvp.isChecked()) {
                    event.setRsvpResponseVisible(true);
                }
            }

            // Save roll call roles
            if (rollCallRoles.size() > 0) {
                for (String role : rollCallRoles) {
                    event.addExtra("X-PGN-ROLLCALL", "role:" + role);
                }
            }
        }

        // Positions 0 to 5 map to fixed categories. Any later position, including the appended
        // "Others" item, maps to "Others".
        switch (eventTypes.getSelectedItemPosition()) {
            case 0:
                iCalCategory = "Meeting";
                break;

            case 1:
                iCalCategory = "Social";
                break;

            case 2:
                iCalCategory = "Dinner";
                break;

            case 3:
                iCalCategory = "Night Out";
                break;

            case 4:
                iCalCategory = "Event";
                break;

            case 5:
                iCalCategory = "Trip";
                break;

            default:
                iCalCategory = "Others";
                break;
        }

        event.setCategory(iCalCategory);

        return event;
    }

    public void updateRollCallRoles(Set<String> selectedRoles) {
        // Only team-calendar fragments have a roles list to update.
        if (rollCallRoles == null) {
            // This fragment didn't initialize rollCallRoles. It shouldn't have been
            // updating the roles.
            throw new UnsupportedOperationException("Should not be updating roll call roles in non-team events");
        }

        // The list is cleared first, so a null or empty selection leaves no roles and the button
        // text is blanked.
        rollCallRoles.clear();
        if (selectedRoles != null && selectedRoles.size() > 0) {
            rollCallRoles.addAll(selectedRoles);
        }

        updateRollCallButtonText();
    }

    private void updateRollCallButtonText() {
        // With no roles the text is cleared. If any label is still missing, the text is left
        // unchanged until the load calls back.
        if (rollCallRoles != null) {
            if (rollCallRoles.size() == 0) {
                rollCallButton.setText(null);
            } else if (execLabel != null && memberLabel != null && alumLabel != null) {
                StringBuilder sb = new StringBuilder();
                for (String role : rollCallRoles) {
                    // Matching here ignores case. Each known role adds its label followed by ", ",
                    // and unknown roles are logged and skipped.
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
                if (sb.length() > 0) {
                    // This drops the trailing ", ", so labels "Coaches" and "Athletes" give
                    // "Coaches, Athletes".
                    sb.delete(sb.length()  - 2, sb.length());
                }
                rollCallButton.setText(sb.toString());
            }
        }
    }
}
