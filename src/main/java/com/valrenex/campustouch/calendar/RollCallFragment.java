/*
 * Shows a roll-call list for one calendar event and writes the ticked attendance back into the
 * event. Loading runs as a chain. Once the event arrives and has roll-call properties,
 * organization users and organization info are requested side by side. Org info yields roleLabels.
 * Org users yield the present set and the IDs of attendees missing from the current org, which are
 * fetched one at a time into prevOrgUsers. onDataArrived builds the list only once all of these
 * are settled. The done action sends an update request under a fixed cache key so a pending
 * request can be re-attached, and success is reported to the host activity.
 */
package com.valrenex.campustouch.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.campustouch.R;
import com.valrenex.gps.calendar.playerstats.PlayerStatsCompat;
import com.valrenex.gps.users.model.GpsUserRole;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.calendar.robospice.request.UpdateEventRequest;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.RoleLabel;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.utils.UsersComparator;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.fortuna.ical4j.model.Property;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RollCallFragment extends ListFragment {

	private static final String TAG = "RollCallFragment";
	/**
	 * Each value stored under these keys is a Gson JSON string, except the request cache key,
	 * which is stored as is.
	 */
	private static final String STATE_KEY_UNKNOWN_USER_IDS = "StateKey.unknownUserIds";
	private static final String STATE_KEY_PREV_ORG_USERS = "StateKey.prevOrgUsers";
	private static final String STATE_KEY_CURRENT_ORG_USERS = "StateKey.currentOrgUsers";
	private static final String STATE_KEY_PRESENT = "StateKey.present";
	private static final String STATE_KEY_REQUEST_CACHE_KEY = "StateKey.spiceReqCacheKey";
	/**
	 * Key inside each user's stats object; absent or non-boolean values read as not attended.
	 */
	private static final String JSON_KEY_ATTENDED = "Attended";

	/**
	 * The host activity must implement this; it is called only after an update request returns a
	 * non-null event.
	 */
	public interface OnRollCallUpdatedListener {
		void onRollCallUpated(RollCallFragment sender);
	}

	private OnRollCallUpdatedListener onRollCallUpdatedListener;

	/**
	 * Started in onStart and stopped in onStop, so requests and their callbacks only run while the
	 * fragment is started.
	 */
	private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
	private EventsSource eventsSource;
	private EventsSource.EventsSourceListener eventsSourceListener;
	private UsersSource usersSource;
	private UsersSource.UsersSourceListener usersSourceListener;
	private OrgInfoSource orgInfoSource;
	private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
	private PendingRequestListener<EventImpl> spiceReqListener;
	/**
	 * Null means org info has not been processed yet. An empty list means the event has no
	 * roll-call properties or was not found, and onStart treats that as finished.
	 */
	private List<RoleLabel> roleLabels;
	/**
	 * Attendees recorded in the event's stats who are absent from currentOrgUsers, listed under a
	 * separate unknown-role heading.
	 */
	private UsersList prevOrgUsers;
	private UsersList currentOrgUsers;
	/**
	 * IDs still being fetched; null means none are outstanding, which onDataArrived requires
	 * before building the list.
	 */
	private Set<String> unknownUserIds;
	private Set<String> present;
	/**
	 * Non-null only while an update request is in flight; onStart uses it to re-attach instead of
	 * reloading.
	 */
	private String reqCacheKey;

	private String eventId;
	private EventImpl theEvent;
	private RollCallAdapter adapter;

	/**
	 * The event ID travels only in the arguments bundle; onCreate throws if it is missing.
	 */
	public static RollCallFragment newInstance(@NonNull String eventId) {
		Bundle args = new Bundle();
		args.putString("FragArgKeys.EventId", eventId);
		RollCallFragment frag = new RollCallFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement OnRollCallUpdatedListener.
		onRollCallUpdatedListener = (OnRollCallUpdatedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Neither theEvent nor roleLabels is saved, so after recreation onStart starts again from
		// the event load.
		if (savedInstanceState != null) {
			Gson gson = new Gson();

			String json = savedInstanceState.getString(STATE_KEY_UNKNOWN_USER_IDS);
			if (null != json) {
				Type type = new TypeToken<Set<String>>() { }.getType();
				unknownUserIds = gson.fromJson(json, type);
			}
			json = savedInstanceState.getString(STATE_KEY_PREV_ORG_USERS);
			if (null != json) {
				prevOrgUsers = gson.fromJson(json, UsersList.class);
			}
			json = savedInstanceState.getString(STATE_KEY_CURRENT_ORG_USERS);
			if (null != json) {
				currentOrgUsers = gson.fromJson(json, UsersList.class);
			}
			json = savedInstanceState.getString(STATE_KEY_PRESENT);
			if (null != json) {
				Type type = new TypeToken<Set<String>>() { }.getType();
				present = gson.fromJson(json, type);
			}
			reqCacheKey = savedInstanceState.getString(STATE_KEY_REQUEST_CACHE_KEY);
		}

		Bundle args = getArguments();
		if (null != args) {
			eventId = args.getString("FragArgKeys.EventId");
		}
		if (null == eventId) {
			throw new IllegalArgumentException("Must ID of the event in fragment arguments or saved instance state");
		}

		eventsSource = new SpiceEventsSource();
		eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {

			@Override
			public void onEventLoaded(EventsSource source, EventImpl event) {
				theEvent = event;
				RollCallFragment.this.onEventLoaded();
			}

			@Override
			public void onEventNotFound(EventsSource source, String id) {
				TokKnoxLog.e(TAG, "Event with ID %s is not found on server!", id);
				theEvent = null;
				RollCallFragment.this.onEventNotFound();
			}
		};
		usersSource = new SpiceUsersSource(getActivity());
		usersSourceListener = new UsersSource.SimpleUsersSourceListener() {

			@Override
			public void onUsersLoaded(UsersSource source, UsersList users) {
				RollCallFragment.this.currentOrgUsers = new UsersList(users);
				onOrgUsersLoaded();
			}

			@Override
			public void onUsersNotFoundInCache(UsersSource source) {
				TokKnoxLog.i(TAG, "Organization users not found in cache. Let's load from network.");
				usersSource.load(false);
			}

			// Each fetched attendee counts as resolved. For example, with two outstanding IDs
			// where one is found and one is not, the set becomes null after both callbacks, and
			// prevOrgUsers holds one user.
			@Override
			public void onUserLoaded(UsersSource source, User user) {
				if (null == prevOrgUsers) {
					prevOrgUsers = new UsersList();
				}
				prevOrgUsers.add(user);
				unknownUserIds.remove(user.getUserId());
				if (0 == unknownUserIds.size()) {
					unknownUserIds = null;
					onDataArrived();
				}
			}

			@Override
			public void onUserNotFound(UsersSource source, String userId) {
				// A user missing on the server is dropped from the list but still counts as
				// resolved, so the chain cannot stall on it.
				TokKnoxLog.e(TAG, "User with ID %s not found on server!", userId);
				unknownUserIds.remove(userId);
				if (0 == unknownUserIds.size()) {
					unknownUserIds = null;
					onDataArrived();
				}
			}

			@Override
			public void onUserNotFoundInCache(UsersSource source, String userId) {
				TokKnoxLog.i(TAG, "User with ID %s not found in cache. Let's load from network.", userId);
				usersSource.load(userId, false);
			}
		};
		orgInfoSource = new SpiceOrgInfoSource(getActivity());
		orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {

			@Override
			public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org) {
				onOrgInfoLoaded(org);
			}

			@Override
			public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String id) {
				TokKnoxLog.e(TAG, "Organization with ID %s not found on server!", id);
			}

			@Override
			public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String id) {
				TokKnoxLog.i(TAG, "Organization with ID %s not found in cache. Let's load from network.", id);
				orgInfoSource.load(id, false);
			}
		};
		spiceReqListener = new PendingRequestListener<EventImpl>() {

			@Override
			public void onRequestFailure(SpiceException e) {
				// Clearing the key stops onStart from trying to re-attach to a request that has
				// already finished.
				reqCacheKey = null;
				ProgressUtils.dismissProgressDialog(RollCallFragment.this);
				if (null != e) {
					e.printStackTrace();
				}
				ProgressUtils.showError(getActivity(), R.string.error_msg_update_failure);
			}

			@Override
			public void onRequestSuccess(EventImpl result) {
				if (null != result) {
					reqCacheKey = null;
					ProgressUtils.dismissProgressDialog(RollCallFragment.this);
					onRollCallUpdatedListener.onRollCallUpated(RollCallFragment.this);
				} else {
					// A null event is handled exactly like a failed request.
					onRequestFailure(null);
				}
			}

			@Override
			public void onRequestNotFound() {
				// addListenerIfPending found nothing in flight, so the finished result is read
				// from the cache. This listener receives it again, and a null result ends in
				// onRequestFailure.
				spiceMgr.getFromCache(EventImpl.class, reqCacheKey,
						DurationInMillis.ALWAYS_RETURNED, this);
			}
		};
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Gson gson = new Gson();
		// Empty collections other than present are not saved, so after restore they read back as
		// null; for unknownUserIds null already means none are outstanding. present is saved even
		// when empty, since the list reads it as soon as it is built.
		if (null != unknownUserIds
				&& unknownUserIds.size() > 0) {
			outState.putString(STATE_KEY_UNKNOWN_USER_IDS,
					gson.toJson(unknownUserIds));
		}
		if (null != prevOrgUsers
				&& prevOrgUsers.size() > 0) {
			outState.putString(STATE_KEY_PREV_ORG_USERS,
					gson.toJson(prevOrgUsers));
		}
		if (null != currentOrgUsers
				&& currentOrgUsers.size() > 0) {
			outState.putString(STATE_KEY_CURRENT_ORG_USERS,
					gson.toJson(currentOrgUsers));
		}
		if (null != present) {
			outState.putString(STATE_KEY_PRESENT, gson.toJson(present));
		}
		if (null != reqCacheKey) {
			outState.putString(STATE_KEY_REQUEST_CACHE_KEY, reqCacheKey);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.simple_done, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// setUpListView invalidates the menu, so done appears once the event is loaded and the
		// list has rows.
		menu.findItem(R.id.action_done)
				.setVisible(null != theEvent && null != adapter && adapter.getCount() > 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (R.id.action_done == item.getItemId()) {
			updateEvent();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Shown when the adapter has no rows, which is the case when the event carries no
		// roll-call properties.
		setEmptyText(getString(R.string.fragment_roll_call_feature_disabled));
		ListView list = getListView();
		list.setDivider(null);
		list.setDividerHeight(0);
		// The check keeps a second padding footer off the list; the footer is added as
		// non-selectable.
		if (0 == list.getFooterViewsCount()) {
			list.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, list, false)
					, null
					, false);
		}

		// The adapter outlives the view, so a recreated ListView gets the same rows back.
		if (null != adapter) {
			setListAdapter(adapter);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Listeners are added before each source starts so no load callback is missed.
		eventsSource.addListener(eventsSourceListener);
		((SpiceEventsSource) eventsSource).start(getActivity());

		usersSource.addListener(usersSourceListener);
		((SpiceUsersSource) usersSource).start();

		orgInfoSource.addListener(orgInfoSourceListener);
		((SpiceOrgInfoSource) orgInfoSource).start();

		spiceMgr.start(getActivity());
		// Startup resumes at the first unfinished stage: a pending update, then the event, then
		// role labels (with org users when those are unfinished too), then org users, then users
		// that recorded attendance but are missing from the current org list.
		if (null != reqCacheKey) {
			// The update request uses the fixed key, so a request still running from before the
			// stop reports back here.
			spiceMgr.addListenerIfPending(EventImpl.class,
					reqCacheKey,
					spiceReqListener);
		} else if (null == theEvent) {
			eventsSource.load(eventId);
		} else if (null == roleLabels || 0 != roleLabels.size()) {
			if (null == roleLabels) {
				orgInfoSource.load(Session.getCurrent().getOrgId(), true);
			}
			if (null == currentOrgUsers) {
				usersSource.load(true);
			} else if (null != unknownUserIds) {
				for (String userId : unknownUserIds) {
					usersSource.load(userId, true);
				}
			}
		}
	}

	@Override
	public void onStop() {
		// Teardown runs in reverse order of onStart, stopping each source before its listener is
		// removed.
		spiceMgr.shouldStop();
		((SpiceOrgInfoSource) orgInfoSource).stop();
		orgInfoSource.removeListener(orgInfoSourceListener);
		((SpiceUsersSource) usersSource).stop();
		usersSource.removeListener(usersSourceListener);
		((SpiceEventsSource) eventsSource).stop();
		eventsSource.removeListener(eventsSourceListener);
		super.onStop();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// togglePresence returns false for header rows, and the instanceof check keeps headers out
		// of present.
		boolean newValue = adapter.togglePresence(position);
		Object item = adapter.getItem(position);
		if (item instanceof User) {
			if (newValue) {
				present.add(((User) item).getUserId());
			} else {
				present.remove(((User) item).getUserId());
			}
		}
	}

	private void onEventLoaded() {
		// Each property names one role; none at all means roll call is off, and an empty list is
		// built under the disabled text.
		List<Object> properties = theEvent.getExtraCollection(
				"X-PGN-ROLLCALL");
		if (0 == properties.size()) {
			roleLabels = new ArrayList<RoleLabel>(0);
			setUpListView();
		} else {
			// Both loads run side by side; whichever finishes last triggers the build through
			// onDataArrived.
			usersSource.load(true);
			orgInfoSource.load(Session.getCurrent().getOrgId(), true);
		}
	}

	private void onEventNotFound() {
		roleLabels = new ArrayList<RoleLabel>(0);
		setEmptyText(getString(R.string.error_msg_event_not_found));
		setUpListView();
	}

	/**
	 * Relies on theEvent being set, which holds because org info is only requested after the event
	 * has loaded.
	 */
	private void onOrgInfoLoaded(Organization org) {
		Organization.Extras extras = org.getExtras();
		List<RoleLabel> labels = null;
		if (null != extras) {
			labels = extras.roleLabels;
		}

		List<Object> properties = theEvent.getExtraCollection(
				"X-PGN-ROLLCALL");
		roleLabels = new ArrayList<RoleLabel>(properties.size());

		for (Object property : properties) {
			Property prop = (Property) property;
			String value = prop.getValue();
			// The role name follows the first ':' in the property value
			String role = null;
			if (null != value) {
				// For example, "x:coach" gives "coach" and "a:b:c" gives "b:c", while "coach:" or
				// a value with no ':' is logged and skipped.
				int index = value.indexOf(':');
				if (-1 != index && index < value.length() - 1) {
					role = value.substring(index + 1);
				}
			}
			if (null == role) {
				TokKnoxLog.e(TAG, "Invalid format or missing iCalendar property value! Property: %s, Value: %s",
						"X-PGN-ROLLCALL",
						value);
				continue;
			}
			RoleLabel matchedLabel = null;
			// The first label whose role matches, ignoring case, wins. Otherwise a default label
			// is built from the org type and the session's category. Header order follows property
			// order.
			if (null != labels && labels.size() > 0) {
				for (RoleLabel label : labels) {
					if (StringUtils.equalsIgnoreCase(label.getRole(), role)) {
						matchedLabel = label;
						break;
					}
				}
			}
			if (null == matchedLabel) {
				matchedLabel = GpsUserRole.createDefaultRoleLabel(getActivity(),
						role,
						org.getOrgType(),
						Session.getCurrent().getOrganizationCategory());
			}
			roleLabels.add(matchedLabel);
		}
		onDataArrived();
	}

	private void onOrgUsersLoaded() {
		present = new HashSet<String>();
		// The keys are user IDs; users whose stats carry Attended true make up the starting
		// present set.
		Map<String, JSONObject> stats = PlayerStatsCompat.extract(theEvent);
		if (stats.size() > 0) {
			for (String userId : stats.keySet()) {
				if (stats.get(userId)
						.optBoolean(JSON_KEY_ATTENDED, false)) {
					present.add(userId);
				}
			}
		}
		// For example, present {a, b, c} with org users a and b leaves {c} to fetch.
		unknownUserIds = new HashSet<String>(present);
		HashSet<String> orgUserIds = new HashSet<String>();
		for (User u : currentOrgUsers) {
			orgUserIds.add(u.getUserId());
		}
		unknownUserIds.removeAll(orgUserIds);
		if (unknownUserIds.size() > 0) {
			// The missing users are looked up afresh, so any list of them restored from saved
			// state is dropped first.
			prevOrgUsers = null;
			for (String userId : unknownUserIds) {
				usersSource.load(userId, true);
			}
		} else {
			unknownUserIds = null;
			prevOrgUsers = null;
		}
		// While fetches are outstanding, unknownUserIds is non-null and this call returns without
		// building.
		onDataArrived();
	}

	private void onDataArrived() {
		if (null != theEvent
				&& null != roleLabels
				&& null != currentOrgUsers
				&& null == unknownUserIds) {
			setUpListView();
		}
	}

	private void setUpListView() {
		// The adapter's notifyDataSetChanged is overridden to rebuild all rows from the fragment's
		// fields.
		if (null == adapter) {
			adapter = new RollCallAdapter();
			setListAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		getActivity().supportInvalidateOptionsMenu();
	}

	private void updateEvent() {
		// Starting from the existing stats keeps each user's other fields and entries for users
		// not shown. Only listed users get Attended rewritten from present.
		Map<String, JSONObject> stats = PlayerStatsCompat.extract(theEvent);
		JSONObject json;
		String userId;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			Object item = adapter.getItem(i);
			if (item instanceof User) {
				userId = ((User) item).getUserId();
				json = stats.get(userId);
				if (null == json) {
					json = new JSONObject();
					stats.put(userId, json);
				}
				try {
					json.put(JSON_KEY_ATTENDED, present.contains(userId));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// A null result from save is treated as a corrupted event, and no request is sent.
		String iCal = PlayerStatsCompat.save(theEvent.getICalDefinition(), stats);
		if (null == iCal) {
			TokKnoxLog.e(TAG, "Failed to construct iCalendar message!");
			Toast.makeText(getActivity(), R.string.error_msg_event_corrupted, Toast.LENGTH_LONG)
					.show();
		} else {
			ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_event);

			// The fixed key means a new update replaces the previous cached result. The wait for
			// the cache removal is capped at one second, and a timeout or failure is only printed.
			reqCacheKey = "UpdateEvent";
			Future<?> lastPendingReq = spiceMgr.removeDataFromCache(EventImpl.class, reqCacheKey);
			UpdateEventRequest updateReq = new UpdateEventRequest(eventId, theEvent.getCalendarId(), iCal);
			spiceMgr.execute(updateReq, reqCacheKey, DurationInMillis.ALWAYS_EXPIRED, spiceReqListener);
			try {
				lastPendingReq.get(1L, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class UserViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView status;
		public ImageView indicator;
	}

	/**
	 * Flattens the list into heading strings followed by their users. The names and presence
	 * arrays are indexed by the same positions as data.
	 */
	private class RollCallAdapter extends BaseAdapter {
		public static final int VIEW_TYPE_HEADER = 0;
		public static final int VIEW_TYPE_USER = 1;

		private ArrayList<Object> data;
		private String[] names;
		private boolean[] presence;

		public RollCallAdapter() {
			refreshData();
		}

		private void refreshData() {
			// Users are sorted before bucketing so each role group keeps comparator order. A user
			// whose role matches no label, ignoring case, is left out of the list.
			int n = roleLabels.size();
			ArrayList<LinkedList<User>> sorted = new ArrayList<LinkedList<User>>(n);
			int i;
			for (i = 0; i < n; i++) {
				sorted.add(new LinkedList<User>());
			}
			Comparator<User> comparator = UsersComparator.get(getActivity());
			if (null != currentOrgUsers
					&& currentOrgUsers.size() > 0) {
				Collections.sort(currentOrgUsers, comparator);
				for (User u : currentOrgUsers) {
					int index = 0;
					boolean found = false;
					while (!found && index < n) {
						if (StringUtils.equalsIgnoreCase(roleLabels.get(index).getRole(), u.getRole())) {
							found = true;
						} else {
							index++;
						}
					}
					if (index < n) {
						sorted.get(index).add(u);
					}
				}
			}

			ArrayList<User> others = null;
			if (null != prevOrgUsers
					&& prevOrgUsers.size() > 0) {
				others = new ArrayList<User>(prevOrgUsers);
				Collections.sort(others, comparator);
			}

			data = new ArrayList<Object>();
			for (i = 0; i < n; i++) {
				data.add(roleLabels.get(i).getText());
				data.addAll(sorted.get(i));
			}
			if (null != others) {
				// All prevOrgUsers share one heading, taken from the plural resource with quantity
				// 1.
				data.add(getResources().getQuantityString(R.plurals.role_label_unknown, 1));
				data.addAll(others);
			}

			// Heading positions keep false and null; only user positions are filled.
			presence = new boolean[data.size()];
			names = new String[data.size()];
			int k = 0;
			for (Object item : data) {
				if (item instanceof User) {
					User u = (User) item;
					presence[k] = present.contains(u.getUserId());
					names[k] = UserFormatter.formatName(u);
				}
				k++;
			}
		}

		public boolean togglePresence(int position) {
			boolean newValue = false;
			if (VIEW_TYPE_USER == getItemViewType(position)) {
				// Only super's notify is called here. refreshData would rebuild presence from
				// present before onListItemClick has updated it, undoing the toggle.
				newValue = presence[position] = !presence[position];
				super.notifyDataSetChanged();
			}
			return newValue;
		}

		@Override
		public void notifyDataSetChanged() {
			refreshData();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the ID, so IDs change whenever rows are rebuilt.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = data.get(position);
			int type;
			if (item instanceof User) {
				type = VIEW_TYPE_USER;
			} else if (item instanceof String) {
				type = VIEW_TYPE_HEADER;
			} else {
				// Rows are built only from heading Strings and Users, so this branch is reached
				// only if data gets another type.
				throw new UnsupportedOperationException("Unrecognized type of item at position "
						+ position
						+ ", type: "
						+ item.getClass()
						.getName());
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two constants, since ListView requires view types in the range 0 to
			// count minus 1.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			final UserViewHolder holder;
			View view;
			switch (viewType) {
				case VIEW_TYPE_HEADER:
					TextView txtView;
					if (null == convertView) {
						view = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.fragment_roll_call_header, parent, false);
					} else {
						view = convertView;
					}
					// The header layout's root must itself be a TextView.
					txtView = (TextView) view;
					txtView.setText((String) data.get(position));
					break;
				case VIEW_TYPE_USER:
					String userId;
					if (null == convertView) {
						view = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.users_list_item, parent, false);
						holder = new UserViewHolder();
						holder.avatar = (ImageView) view.findViewById(R.id.avatar);
						holder.name = (TextView) view.findViewById(R.id.name);
						holder.status = (TextView) view.findViewById(R.id.description);
						holder.indicator = (ImageView) view.findViewById(R.id.selectionIndicator);
						view.findViewById(R.id.newcomerStatus).setVisibility(View.INVISIBLE);
						view.setTag(holder);
					} else {
						view = convertView;
						holder = (UserViewHolder) view.getTag();
					}
					holder.name.setText(names[position]);
					if (presence[position]) {
						holder.indicator.setVisibility(View.VISIBLE);
						holder.status.setText(R.string.fragment_player_rating_present_text);
					} else {
						holder.indicator.setVisibility(View.INVISIBLE);
						holder.status.setText(R.string.fragment_player_rating_absent_text);
					}
					userId = ((User) data.get(position)).getUserId();
					// The avatar tag remembers which user's image was last requested, so a
					// recycled row reloads only when it now shows a different user.
					String tag = (String) holder.avatar.getTag();
					if (null == tag || !StringUtils.equals(tag, userId)) {
						holder.avatar.setTag(userId);
						ThumbnailUtils.loadUserAvatar(getActivity(),
								userId,
								holder.avatar);
					}
					break;
				default:
					throw new UnsupportedOperationException("Unsupported item view type " + viewType);
			}
			return view;
		}
	}
}
