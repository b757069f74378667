/*
 * Extends the base new-event form with opponent and uniform pickers and event-type rules for a
 * team calendar. Each picker button opens AutoSavedStringsActivity with a GpsCalendarContract
 * content URI, and onActivityResult stores the returned string in the opponent or uniform field
 * and shows it on the button. The selected event type shows or hides the two picker containers and
 * sets the inherited rsvp checkbox. Both picks survive recreation: the fragment arguments supply
 * them on first creation, and the saved instance state supplies them afterwards. createNewEvent
 * then adds RSVP settings, the visible picks and a category taken from the type position to the
 * event built by the superclass.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.valrenex.gps.calendar.database.GpsCalendarContract;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.AutoSavedStringsActivity;
import com.valrenex.tokknox.calendar.NewEventDetailsFragment;
import com.valrenex.tokknox.calendar.model.EventImpl;

public class GpsNewEventDetailsFragment extends NewEventDetailsFragment
{

	/**
	 * Request codes tell the two picker results apart in onActivityResult; any other code goes to
	 * the superclass.
	 */
	private static final int REQ_CODE_CHOOSE_OPPONENT = 21;
	private static final int REQ_CODE_CHOOSE_UNIFORM = 22;
	/**
	 * These keys serve both as argument keys for initial values and as saved-state keys.
	 */
	public static final String ARGS_KEY_OPPONENT = "com.valrenex.gps.calendar.GpsNewEventDetailsFragment.opponent";
	public static final String ARGS_KEY_UNIFORM = "com.valrenex.gps.calendar.GpsNewEventDetailsFragment.uniform";
	
	private String opponent;
	private String uniform;
	private View   opponentContainer;
	private Button opponentBtn;
	private View   uniformContainer;
	private Button uniformBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation the initial values come from the arguments; after recreation the saved
		// state wins, and a key absent from it leaves the field null.
		if (null == savedInstanceState) {
			Bundle args = getArguments();
			if (null != args) {
				opponent = args.getString(GpsNewEventDetailsFragment.ARGS_KEY_OPPONENT);
				uniform = args.getString(GpsNewEventDetailsFragment.ARGS_KEY_UNIFORM);
			}
		} else {
			opponent = savedInstanceState.getString(GpsNewEventDetailsFragment.ARGS_KEY_OPPONENT);
			uniform = savedInstanceState.getString(GpsNewEventDetailsFragment.ARGS_KEY_UNIFORM);
		}
	}
	
	@Override
	public void onViewCreated(View layout, Bundle savedInstanceState) {
		super.onViewCreated(layout, savedInstanceState);

		// The button shows the current opponent, which may be null on a fresh form; clicking it
		// opens the chooser with the teams content URI and the "Name" data name.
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

		// Replaces the listener on the inherited spinner; the visibility set here later decides
		// which picks createNewEvent writes into the event.
		eventTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				opponentContainer.setVisibility(View.GONE);
				uniformContainer.setVisibility(View.GONE);
				rsvp.setChecked(false);
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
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
		});
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only non-null picks are saved, so onCreate restores null for a value never chosen.
		if (null != opponent) {
			outState.putString(GpsNewEventDetailsFragment.ARGS_KEY_OPPONENT, opponent);
		}
		if (null != uniform) {
			outState.putString(GpsNewEventDetailsFragment.ARGS_KEY_UNIFORM, uniform);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_CHOOSE_OPPONENT:
			// A cancelled chooser leaves the previous value and button text unchanged.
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
	protected EventImpl createNewEvent() {
		EventImpl newEvent = super.createNewEvent();
		
		// RSVP is requested from players only for the calendar named "Team" with rsvp checked;
		// publishRsvp can only add response visibility, never clear it.
		if ("Team".equals(calendarName) && rsvp.isChecked()) {
			newEvent.setRsvpRequested("player");
			if (publishRsvp.isChecked()) {
				newEvent.setRsvpResponseVisible(true);
			}
		}
		
		// Picks are written only while their container is visible, so an opponent chosen before
		// switching to Practice (position 2) is not stored.
		if (opponentContainer.getVisibility() == View.VISIBLE && null != opponent) {
			newEvent.setExtra("X-PGN-OPPOSINGTEAM", opponent);
		}
		if (uniformContainer.getVisibility() == View.VISIBLE && null != uniform) {
			newEvent.setExtra("X-PGN-DRESSCODE", uniform);
		}
		
		String iCalCategory;
		// Positions follow the listener above; for example position 4 gives "Tournament", and any
		// position from 5 up, or -1 when nothing is selected, gives "Others".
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
		case 4:
			iCalCategory = "Tournament";
			break;
		default:
			iCalCategory = "Others";
			break;
		}
		newEvent.setCategory(iCalCategory);
		
		return newEvent;
	}

 }
