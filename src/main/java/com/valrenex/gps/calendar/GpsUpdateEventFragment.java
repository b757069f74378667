/*
 * Extends the base event-editing form with an event-type spinner and opponent and uniform pickers.
 * The spinner maps to the stored event's category, and the pickers map to its "X-PGN-OPPOSINGTEAM"
 * and "X-PGN-DRESSCODE" extras. initUI builds the widgets, fillInEventDetails loads the stored
 * event into them, and onDone writes them back before handing over to the superclass. Picker
 * buttons open AutoSavedStringsActivity, and onActivityResult puts the chosen string in the field
 * and on the button. Picks and the spinner position survive recreation through the saved instance
 * state, and a saved pick overrides the stored extra when the details are filled in again.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.valrenex.gps.calendar.database.GpsCalendarContract;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.AutoSavedStringsActivity;
import com.valrenex.tokknox.calendar.UpdateEventFragment;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class GpsUpdateEventFragment extends UpdateEventFragment {
	
	/**
	 * Picker request codes, matched in onActivityResult.
	 */
	private static final int REQ_CODE_CHOOSE_OPPONENT = 21;
	private static final int REQ_CODE_CHOOSE_UNIFORM = 22;
	private static final String STATE_KEY_OPPONENT = "StateKey.opponent";
	private static final String STATE_KEY_UNIFORM = "StateKey.uniform";
	/**
	 * Written on every save; initUI reads it back, with -1 meaning absent.
	 */
	public static final String STATE_KEY_SELECTED_EVENT_TYPE_POS = "StateKey.selectedEventTypePos";
	
	private String opponent;
	private String uniform;
	private Spinner eventTypes;
	private View   opponentContainer;
	private Button opponentBtn;
	private View   uniformContainer;
	private Button uniformBtn;
	
	/**
	 * Builds the fragment with the event ID and calendar colour as arguments; a null ID throws
	 * IllegalArgumentException before anything is created.
	 */
	public static GpsUpdateEventFragment newInstance(String eventId, int calendarColor) {
		if (null == eventId) {
			throw new IllegalArgumentException("Must supply the ID of the event");
		}
		Bundle args = new Bundle();
		args.putString("FragArgKeys.EventId", eventId);
		args.putInt("IntentKey.calendarColor", calendarColor);
		GpsUpdateEventFragment updateFrag = new GpsUpdateEventFragment();
		updateFrag.setArguments(args);
		return updateFrag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only recreation restores picks here; a fresh fragment starts with both null and takes
		// the values from the event in fillInEventDetails.
		if (null != savedInstanceState) {
			opponent = savedInstanceState.getString(GpsUpdateEventFragment.STATE_KEY_OPPONENT);
			uniform = savedInstanceState.getString(GpsUpdateEventFragment.STATE_KEY_UNIFORM);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != opponent) {
			outState.putString(GpsUpdateEventFragment.STATE_KEY_OPPONENT, opponent);
		}
		if (null != uniform) {
			outState.putString(GpsUpdateEventFragment.STATE_KEY_UNIFORM, uniform);
		}
		// Stored every time, possibly as -1 when nothing is selected, which initUI then ignores.
		outState.putInt(GpsUpdateEventFragment.STATE_KEY_SELECTED_EVENT_TYPE_POS, eventTypes.getSelectedItemPosition());
	}
	
	
	
	
	@Override
	protected void initUI(View layout, Bundle savedInstanceState) {
		super.initUI(layout, savedInstanceState);
		
		// The button text set here may be null until fillInEventDetails supplies the stored value.
		opponentContainer = layout.findViewById(R.id.opponentContainer);
		opponentBtn = (Button) opponentContainer.findViewById(R.id.opponentText);
		opponentBtn.setText(opponent);
		opponentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(
						new Intent(getActivity(), AutoSavedStringsActivity.class)
								.putExtra("Extras.activityTitleResId", R.string.fragment_choose_opponent_title)
								.putExtra("Extras.layoutResId",  R.layout.fragment_choose_opponent)
								.putExtra("Extras.dataCategory", GpsCalendarContract.Teams.getContentUri(getActivity()).toString())
								.putExtra("Extras.dataName", "Name")
					, REQ_CODE_CHOOSE_OPPONENT);
			}
		});
		
		uniformContainer = layout.findViewById(R.id.uniformContainer);
		uniformBtn = (Button) uniformContainer.findViewById(R.id.uniformText);
		uniformBtn.setText(uniform);
		uniformBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(
						new Intent(getActivity(), AutoSavedStringsActivity.class)
								.putExtra("Extras.activityTitleResId", R.string.fragment_choose_uniform_title)
								.putExtra("Extras.layoutResId",  R.layout.fragment_choose_uniform)
								.putExtra("Extras.dataCategory", GpsCalendarContract.Uniforms.getContentUri(getActivity()).toString())
								.putExtra("Extras.dataName", "Name")
					, REQ_CODE_CHOOSE_UNIFORM);
			}
		});
		
		// Spinner items are the preset titles followed by one appended "Others" entry, so the list
		// holds one more item than the array; the capacity of length + 1 reflects that.
		final String[] eventTypesVals = this.getResources().getStringArray(R.array.fragment_new_event_preset_titles);
		final ArrayList<String> eventTypesValsList = new ArrayList<String>(eventTypesVals.length + 1);
		for (String eventTypeName : eventTypesVals) {
			eventTypesValsList.add(eventTypeName);
		}
		eventTypesValsList.add(getString(R.string.fragment_new_event_event_title_others)); // Others
		ArrayAdapter<String> eventTypesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, eventTypesValsList);
		eventTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		eventTypes = (Spinner) layout.findViewById(R.id.eventTypes);
		eventTypes.setAdapter(eventTypesAdapter);
		
		// The listener is installed before the saved position is restored, so selecting that
		// position goes through the same visibility rules.
		eventTypes.setOnItemSelectedListener(eventTypeChangeListener);
		
		// The saved position is restored only after recreation; on a first start,
		// fillInEventDetails sets the selection.
		if (null != savedInstanceState) {
			int pos = savedInstanceState.getInt(GpsUpdateEventFragment.STATE_KEY_SELECTED_EVENT_TYPE_POS, -1);
			if (-1 != pos) {
				eventTypes.setSelection(pos);
			}
		}
		
		
	}
	
	/**
	 * Kept in a field so fillInEventDetails can detach and reattach the same instance.
	 */
	private AdapterView.OnItemSelectedListener eventTypeChangeListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			opponentContainer.setVisibility(View.GONE);
			uniformContainer.setVisibility(View.GONE);
			rsvp.setChecked(true);
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions follow the spinner list built in initUI. Positions 0, 1 and 4 show both
			// pickers, position 2 hides them with rsvp checked, and the rest hide them with rsvp
			// unchecked.
			if (0 == position || 1 == position || 4 == position) {
				// Home, Away, or Tournament
				opponentContainer.setVisibility(View.VISIBLE);
				uniformContainer.setVisibility(View.VISIBLE);
				rsvp.setChecked(true);
			} else if (2 == position) {
				// Practice
				opponentContainer.setVisibility(View.GONE);
				uniformContainer.setVisibility(View.GONE);
				rsvp.setChecked(true);
			} else {
				// Meeting or Others
				opponentContainer.setVisibility(View.GONE);
				uniformContainer.setVisibility(View.GONE);
				rsvp.setChecked(false);
			}
		}
	};
	
	
	
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_CHOOSE_OPPONENT:
			// A non-OK result keeps the earlier pick and text.
			if (Activity.RESULT_OK == resultCode) {
				opponent = data.getStringExtra("Extras.chosenString");
				opponentBtn.setText(opponent);
			}
			break;
		case REQ_CODE_CHOOSE_UNIFORM:
			if (Activity.RESULT_OK == resultCode) {
				uniform = data.getStringExtra("Extras.chosenString");
				uniformBtn.setText(uniform);
			}
			break;
		// Request codes not started here belong to the superclass and are forwarded.
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	
	
	
	@Override
	protected void fillInEventDetails() {
		super.fillInEventDetails();
		
		// A pick restored from saved state wins over the stored extra, so a choice made before
		// recreation is not overwritten when the event is loaded again.
		if (null != opponent) {
			opponentBtn.setText(opponent);
		} else {
			opponentBtn.setText((String) event.getExtra("X-PGN-OPPOSINGTEAM"));
		}
		
		if (null != uniform) {
			uniformBtn.setText(uniform);
		} else {
			uniformBtn.setText((String) event.getExtra("X-PGN-DRESSCODE"));
		}
		
		// A linear search for the item whose text equals the stored category, skipping the last
		// item. If nothing matches, including a null category, i stops at getCount()-1, the
		// appended "Others" entry. For example, with six items, "Meeting" at index 3 gives 3 and
		// an unknown category gives 5.
		String category = event.getCategory();
		boolean found = false;
		int i=0;
		int numTypes = eventTypes.getCount()-1;
		while (!found && i < numTypes) {
			if (eventTypes.getItemAtPosition(i).toString().equals(category)) {
				found = true;
			} else {
				++i;
			}
		}
		// The listener is detached while the stored type is selected; rsvp and publishRsvp are
		// then set from the event itself rather than from the type rules.
		eventTypes.setOnItemSelectedListener(null);
		eventTypes.setSelection(i);
		eventTypes.setOnItemSelectedListener(eventTypeChangeListener);
		
		rsvp.setChecked(null != event.getRsvpRequested());
		publishRsvp.setChecked(event.isRsvpResponseVisible());
		
	}
	
	
	
	
	
	
	@Override
	public void onDone() {
		String iCalCategory;
		// Same position-to-category mapping as the new-event form; -1 or any position past 4
		// becomes "Others".
		switch (eventTypes.getSelectedItemPosition()) {
		case 0: // Home Game
			iCalCategory = "Home Game";
			break;
		case 1: // Away Game
			iCalCategory = "Away Game";
			break;
		case 2: // Practice
			iCalCategory = "Practice";
			break;
		case 3: // Meeting
			iCalCategory = "Meeting";
			break;
		case 4: // Tournament
			iCalCategory = "Tournament";
			break;
		default:
			iCalCategory = "Others";
			break;
		}
		event.setCategory(iCalCategory);
		
		// Reads the button text rather than the field, so a value loaded from the event is kept
		// even if nothing was picked; blank text such as "  " stores null.
		String opponentName = opponentBtn.getText().toString();
		event.setExtra("X-PGN-OPPOSINGTEAM",
				StringUtils.isNotBlank(opponentName) ?
						opponentName : null);
		
		String uniformName = uniformBtn.getText().toString();
		event.setExtra("X-PGN-DRESSCODE",
				StringUtils.isNotBlank(uniformName) ?
						uniformName : null);
		
		// RSVP settings are changed only when the event's calendar is the organization's team
		// calendar. With no org data, teamCalId is null, and StringUtils.equals treats two nulls
		// as equal.
		final Organization.Data orgData = Session.getCurrent().getOrgData();
		final String teamCalId;
		if (null != orgData) {
			teamCalId = orgData.teamCalendarId;
		} else {
			teamCalId = null;
		}
		if (StringUtils.equals(calendarId, teamCalId)) {
			// An unchecked rsvp clears the request and sets response visibility to false whatever
			// publishRsvp shows.
			event.setRsvpRequested(rsvp.isChecked() ? "player" : null);
			event.setRsvpResponseVisible(rsvp.isChecked() ? publishRsvp.isChecked() : false);
		}
		
		// The fields are set first, so the superclass finishes with the updated event.
		super.onDone();
	}
	
	
	
}
