/*
 * Shows the organization's users in swipeable tabs, one per role, with an optional 'all users' tab
 * and a groups tab, and optionally lets several users be picked and returned as JSON to the
 * caller. Two asynchronous sources feed it: the organization listener fills the parallel lists
 * rolesToShow and roleLabels, and the users listener fills usersByRoles. Each listener calls
 * onDataArrived, which builds the pager only after both have delivered. The selection lives in
 * selectedUsers and drives a contextual action mode. The loaded data and the selected user IDs
 * survive recreation through the saved instance state.
 */
package com.valrenex.gps.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ViewSwitcher;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.valrenex.gps.library.R;
import com.valrenex.gps.users.model.GpsUserRole;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.users.model.Group;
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
import com.valrenex.tokknox.utils.Selections;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.ViewPagerUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.lang3.StringUtils;

/**
 * TokKnox contact list and selection activity
 */
public class GpsContactListActivity extends TokKnoxActivity implements
		BaseUsersListFragment.DataSource, BaseUsersListFragment.OnUserSelectedListener,
		GroupsListFragment.OnGroupSelectedListener {

	/**
	 * User IDs to select once the users have loaded; they come from the launching intent or the
	 * saved state, and onDataArrived clears this field after applying them.
	 */
	private ArrayList<String> restoredSelectedUserIds;
	/**
	 * Roles that get their own tab, in tab order. Index i here matches index i in roleLabels.
	 */
	private ArrayList<String> rolesToShow;
	private ArrayList<String> roleLabels;
	/**
	 * Users grouped by their role, plus the full sorted list under USER_ROLE_ALL. A null value
	 * means the users are not loaded yet, and onStart uses that to decide whether to load them.
	 */
	private Map<String, UsersList> usersByRoles;

	private OrgInfoSource orgInfoSource;
	private UsersSource usersSource;
	private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
	private UsersSource.UsersSourceListener usersSourceListener;

	private ViewSwitcher viewSwitcher;
	private ViewPager pager;
	private PagerAdapter pagerAdapter;
	private SlidingTabLayout slidingTabs;

	/**
	 * Starts as true, is then set from the intent in onCreate, and is forced to false by the
	 * organization listener in tournament mode. That listener runs after onCreate, so the
	 * tournament override wins.
	 */
	private boolean showGroups = true;
	private boolean allowMultipleSelections;
	private boolean excludeMyself;
	private boolean excludeNotLoggedInUsers;
	/**
	 * The current multi-selection. It is cleared whenever the action mode is destroyed.
	 */
	private Selections<User> selectedUsers = new Selections<User>();

	// The callback for startSupportActionMode()
	private ActionMode actionMode;
	private ActionMode.Callback actionModeCallback;

	/**
	 * Map key for the unfiltered list of every user, and the role passed to the fragment of the
	 * 'all users' tab.
	 */
	private static final String USER_ROLE_ALL = "__ALL__";
	private static final String TAG = "GpsContactListAct";

	static final int REQ_CODE_GROUP_INFO = 2;

	private static final String STATE_KEY_ROLES_TO_SHOW = "StateKey.rolesToShow";
	private static final String STATE_KEY_ROLE_LABELS = "StateKey.roleLabels";
	private static final String STATE_KEY_USERS_BY_ROLES = "StateKey.usersByRoles";
	private static final String STATE_KEY_SHOW_GROUPS = "StateKey.showGroups";

	private static final int REQ_CODE_USER_INFO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		setUpAppBar(R.id.appBar);
		if (null == savedInstanceState)
			recordScreenView("Contacts", "Contacts");
		// ALWAYS_RETURNED is set as the cache expiry on the organization source before any load.
		orgInfoSource = new SpiceOrgInfoSource(this);
		((SpiceOrgInfoSource) orgInfoSource).setCacheExpiryDuration(DurationInMillis.ALWAYS_RETURNED);
		orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
			/**
			 * Finally we know which roles the current organization has, so let's save them inside
			 * the local array list
			 */
			@Override
			public void onOrganizationLoaded(@NonNull OrgInfoSource source,
					@NonNull Organization org) {
				Organization.Extras orgExtras = org.getExtras();
				Organization.Data orgData = org.getData();
				// Tournament mode is only possible when the organization has extras, so the later
				// orgExtras.roleLabels access in that branch cannot see a null orgExtras.
				boolean tournamentMode = null == orgExtras ? false
						: orgExtras.tournament;
				if (tournamentMode) {
					// In tournament mode only staff and, for staff users, players are shown

					String staffLabel = GpsUserRole.getDefaultLabel(
							GpsContactListActivity.this,
							"staff",
							null == orgData ? null : orgData.sportsType, 1, 1);
					String playerLabel = GpsUserRole.getDefaultLabel(
							GpsContactListActivity.this,
							"player",
							null == orgData ? null : orgData.sportsType, 1, 1);

					// Custom labels are matched case-insensitively and replace the defaults only
					// when their text is not null. Roles other than staff and player are ignored
					// here.
					if (null != orgExtras.roleLabels
							&& orgExtras.roleLabels.size() > 0) {
						// The organization has some custom labels: let's use
						// them
						for (RoleLabel label : orgExtras.roleLabels) {
							String role = label.getRole();
							if (StringUtils.equalsIgnoreCase(role,
									"staff")) {
								String txt = label.getText();
								if (null != txt)
									staffLabel = txt;
							} else if (StringUtils.equalsIgnoreCase(role,
									"player")) {
								String txt = label.getText();
								if (null != txt)
									playerLabel = txt;
							}
						}
					}
					GpsContactListActivity.this.rolesToShow = new ArrayList<String>(
							2);
					GpsContactListActivity.this.rolesToShow
							.add("staff");
					GpsContactListActivity.this.roleLabels = new ArrayList<String>(
							2);
					GpsContactListActivity.this.roleLabels.add(staffLabel);

					// If the current user is not a staff member she cannot see
					// players
					String currentUserRole = Session.getCurrent().getRole();
					// The current user's role is compared case-insensitively with "staff", the
					// first entry just added. The player tab and its label are appended only on a
					// match, which keeps both lists the same length.
					if (StringUtils.equalsIgnoreCase(
							GpsContactListActivity.this.rolesToShow.get(0),
							currentUserRole)) {
						// The current user is a staff member
						GpsContactListActivity.this.rolesToShow
								.add("player");
						GpsContactListActivity.this.roleLabels
								.add(playerLabel);
					}

					GpsContactListActivity.this.showGroups = false;
				} else {
					// Regular mode: staff, players and family are shown
					GpsContactListActivity.this.rolesToShow = new ArrayList<String>(
							3);
					GpsContactListActivity.this.rolesToShow
							.add("staff");
					GpsContactListActivity.this.rolesToShow
							.add("player");
					GpsContactListActivity.this.rolesToShow
							.add("family");

					String staffLabel = GpsUserRole
							.getDefaultLabel(
									GpsContactListActivity.this,
									"staff",
									null == orgData ? null : orgData.sportsType,
									0, 1);
					String playerLabel = GpsUserRole
							.getDefaultLabel(
									GpsContactListActivity.this,
									"player",
									null == orgData ? null : orgData.sportsType,
									0, 1);
					String familyLabel = GpsUserRole
							.getDefaultLabel(
									GpsContactListActivity.this,
									"family",
									null == orgData ? null : orgData.sportsType,
									0, 1);

					// Unlike the tournament branch, orgExtras may be null here, so it is checked
					// before use.
					if (null != orgExtras && null != orgExtras.roleLabels
							&& orgExtras.roleLabels.size() > 0) {
						// The organization has some custom labels: let's use
						// them
						for (RoleLabel label : orgExtras.roleLabels) {
							String role = label.getRole();
							if (StringUtils.equalsIgnoreCase(role,
									"staff")) {
								String txt = label.getText();
								if (null != txt)
									staffLabel = txt;
							} else if (StringUtils.equalsIgnoreCase(role,
									"player")) {
								String txt = label.getText();
								if (null != txt)
									playerLabel = txt;
							} else if (StringUtils.equalsIgnoreCase(role,
									"family")) {
								String txt = label.getText();
								if (null != txt)
									familyLabel = txt;
							}
						}
					}
					GpsContactListActivity.this.roleLabels = new ArrayList<String>(
							3);
					GpsContactListActivity.this.roleLabels.add(staffLabel);
					GpsContactListActivity.this.roleLabels.add(playerLabel);
					GpsContactListActivity.this.roleLabels.add(familyLabel);
				}
				// Either half of the data may be the last to arrive; onDataArrived does nothing
				// until the roles, labels and users are all present.
				onDataArrived();
			}

			@Override
			public void onOrganizationNotFound(
					@NonNull OrgInfoSource source, @NonNull String orgId) {
				TokKnoxLog.e(
						TAG,
						"How come the current user's organization with ID %s is not found?",
						orgId);
			}

			@Override
			public void onOrganizationNotFoundInCache(
					@NonNull OrgInfoSource source, @NonNull String orgId) {
				// Load the organization from the network instead
				TokKnoxLog
						.i(TAG,
								"Organization with ID %s not found in cache. Let's load from network.",
								orgId);
				// The load falls back to the network, passing false as the second argument where
				// onStart passes true.
				orgInfoSource.load(orgId, false);
			}
		};
		usersSource = new SpiceUsersSource(this);
		usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
			public void onUsersLoaded(UsersSource source, UsersList users) {
				// The users are copied and then sorted before bucketing. Users are added to role
				// buckets while walking this sorted copy, so every bucket keeps the same order.
				UsersList usersAll = new UsersList(users);
				sortUsers(usersAll);
				// Any earlier grouping is dropped, so a reload replaces every bucket rather than
				// merging into it.
				if (null == usersByRoles)
					usersByRoles = new HashMap<String, UsersList>();
				else
					usersByRoles.clear();
				final String myUserId = Session.getCurrent().getUserId();
				LinkedList<User> toBeRemoved = null;
				for (User u : usersAll) {
					// A user is left out of every bucket when excludeMyself is set and their ID
					// equals the session's ID, ignoring case, or when unregistered users are
					// excluded and this one is not registered.
					if ((excludeMyself && StringUtils.equalsIgnoreCase(
							u.getUserId(), myUserId))
							|| (excludeNotLoggedInUsers && !u.isRegistered())) {
						if (null == toBeRemoved)
							toBeRemoved = new LinkedList<User>();
						toBeRemoved.add(u);
					} else {
						String role = u.getRole();
						UsersList roleUsers = usersByRoles.get(role);
						if (null == roleUsers) {
							roleUsers = new UsersList();
							usersByRoles.put(role, roleUsers);
						}
						roleUsers.add(u);
					}
				}
				// Excluded users are collected and removed after the loop, because removing them
				// from usersAll while iterating over it would break the iteration.
				if (null != toBeRemoved)
					usersAll.removeAll(toBeRemoved);
				usersByRoles.put(USER_ROLE_ALL, usersAll);
				onDataArrived();
			}
		};
		actionModeCallback = new ActionMode.Callback() {

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			// Finishing the mode always empties the selection, whether the user dismissed it or
			// the code called finish().
			public void onDestroyActionMode(ActionMode mode) {
				actionMode = null;
				// Clear the user's current selection
				selectedUsers.clear();
			}

			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.activity_contact_list_contextual, menu);
				return true;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean result = false;
				if (R.id.action_add == item.getItemId()) {
					// The selection is copied before finish() because onDestroyActionMode clears
					// selectedUsers.
					ArrayList<User> chosenUsers = new ArrayList<User>();
					for (User u : selectedUsers)
						chosenUsers.add(u);
					// Before closing the action mode we have to clear the
					// selected items
					actionMode.finish();
					// The chosen users go back to the caller as a Gson JSON array under the same
					// key that the intent uses for preselected IDs.
					setResult(
							RESULT_OK,
							new Intent()
									.putExtra(
											"FragArgKeys.ContactListSelectedContacts",
											new Gson().toJson(chosenUsers)));
					finish();
					result = true;
				} else if (R.id.action_select_all == item.getItemId()) {
					// Handle select all button action here
					selectedUsers.clear();
					// Select all and toggle both work on the USER_ROLE_ALL list, so they span
					// every tab, not just the visible one.
					for (User u : usersByRoles.get(USER_ROLE_ALL))
						selectedUsers.add(u);
					updateContextualActionBar();
					result = true;
				} else if (R.id.action_toggle_selection == item.getItemId()) {
					for (User u : usersByRoles.get(USER_ROLE_ALL))
						if (selectedUsers.contains(u))
							selectedUsers.remove(u);
						else
							selectedUsers.add(u);
					// If toggling leaves nothing selected, updateContextualActionBar finishes the
					// action mode.
					updateContextualActionBar();
					result = true;
				}
				return result;
			}
		};
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		pager = (ViewPager) findViewById(R.id.pager);
		final int primaryColor = getResources().getColor(R.color.color_primary);
		slidingTabs = (SlidingTabLayout) findViewById(R.id.slidingTabs);
		slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			public int getIndicatorColor(int position) {
				return primaryColor;
			}
		});
		Intent intent = getIntent();
		// Groups are never shown for organizations of category 1
		showGroups = (1 != Session.getCurrent()
				.getOrganizationCategory())
				&& intent.getBooleanExtra("FragArgKeys.ContactListShowGroups",
						true);
		allowMultipleSelections = intent.getBooleanExtra(
				"FragArgKeys.ContactListEnableSelection", false);
		excludeMyself = intent.getBooleanExtra(
				"FragArgKeys.ContactListExcludeMyself", false);
		excludeNotLoggedInUsers = intent.getBooleanExtra(
				"FragArgKeys.ContactListOnlyRegisteredUsers", false);
		// On a fresh start the preselection comes from the intent. After recreation, the saved
		// roles, labels, users and selection are used instead, so onStart can skip reloading them.
		if (null == savedInstanceState)
			restoredSelectedUserIds = intent
					.getStringArrayListExtra("FragArgKeys.ContactListSelectedContacts");
		else {
			rolesToShow = savedInstanceState
					.getStringArrayList(STATE_KEY_ROLES_TO_SHOW);
			roleLabels = savedInstanceState
					.getStringArrayList(STATE_KEY_ROLE_LABELS);
			// Restored with the roles, since the organization listener that may turn it off does
			// not run again for them.
			showGroups = savedInstanceState.getBoolean(STATE_KEY_SHOW_GROUPS, showGroups);
			String json = savedInstanceState
					.getString(STATE_KEY_USERS_BY_ROLES);
			if (null != json) {
				// A TypeToken keeps the generic map type, so Gson can rebuild a Map of String to
				// UsersList from the JSON.
				Type type = new TypeToken<Map<String, UsersList>>() {
				}.getType();
				usersByRoles = new GsonBuilder().create().fromJson(json, type);
			}
			restoredSelectedUserIds = savedInstanceState
					.getStringArrayList("FragArgKeys.ContactListSelectedContacts");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are registered and the sources started before any load is issued, so callbacks
		// triggered by those loads reach this activity.
		orgInfoSource.addListener(orgInfoSourceListener);
		((SpiceOrgInfoSource) orgInfoSource).start();
		usersSource.addListener(usersSourceListener);
		((SpiceUsersSource) usersSource).start();
		// Only the missing parts are loaded. When everything was restored from saved state, the
		// pager is built at once.
		if (null == rolesToShow || null == roleLabels || null == usersByRoles) {
			Session currentSession = Session.getCurrent();
			if (null == rolesToShow || null == roleLabels)
				orgInfoSource.load(currentSession.getOrgId(), true);
			if (null == usersByRoles)
				usersSource.load();
		} else
			onDataArrived();
	}

	/**
	 * Teardown runs in the reverse order of onStart: each source is stopped before its listener is
	 * removed.
	 */
	@Override
	protected void onStop() {
		// Cancel users that haven't finished yet
		((SpiceUsersSource) usersSource).stop();
		usersSource.removeListener(usersSourceListener);
		// Organizations
		((SpiceOrgInfoSource) orgInfoSource).stop();
		orgInfoSource.removeListener(orgInfoSourceListener);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nulls are skipped, so after restoration the matching fields stay null and onStart loads
		// them again.
		if (null != rolesToShow)
			outState.putStringArrayList(STATE_KEY_ROLES_TO_SHOW, rolesToShow);
		if (null != roleLabels)
			outState.putStringArrayList(STATE_KEY_ROLE_LABELS, roleLabels);
		outState.putBoolean(STATE_KEY_SHOW_GROUPS, showGroups);
		if (null != usersByRoles) {
			// The whole users map is stored as one Gson JSON string under
			// STATE_KEY_USERS_BY_ROLES.
			String json = new GsonBuilder().create().toJson(usersByRoles);
			outState.putString(STATE_KEY_USERS_BY_ROLES, json);
		}
		// The current selection is saved as user IDs. If nothing is selected yet but IDs are still
		// waiting to be applied because the data has not arrived, those IDs are saved instead so
		// they are not lost.
		if (selectedUsers.size() > 0) {
			ArrayList<String> arrList = new ArrayList<String>(
					selectedUsers.size());
			for (User u : selectedUsers)
				arrList.add(u.getUserId());
			outState.putStringArrayList(
					"FragArgKeys.ContactListSelectedContacts", arrList);
		} else if (null != restoredSelectedUserIds
				&& restoredSelectedUserIds.size() > 0)
			outState.putStringArrayList(
					"FragArgKeys.ContactListSelectedContacts",
					restoredSelectedUserIds);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_USER_INFO:
			// The condition is only true for result code 1. usersByRoles is cleared and the
			// switcher's first child shown again; the users are reloaded here, since the result
			// arrives after onStart, and onDataArrived rebuilds the pager.
			if (2 != resultCode
					&& 1 == resultCode) {
				pager.setAdapter(null);
				pagerAdapter = null;
				usersByRoles = null;

				if (1 == viewSwitcher.getDisplayedChild())
					viewSwitcher.showPrevious();
				usersSource.load();
			}
			break;

		case REQ_CODE_GROUP_INFO:
			// The fragment in the last tab is used, which is the groups tab when groups are shown.
			// The three result codes pick the feedback message, as the branches below show.
			if (3 == resultCode
					|| 4 == resultCode
					|| 5 == resultCode) {
				// The groups have changed: reload the groups tab
				GroupsListFragment frag = (GroupsListFragment) ViewPagerUtils
						.getFragment(pager, getSupportFragmentManager(),
								pagerAdapter.getCount() - 1);
				if (null != frag)
					frag.invalidateDataSet();
				if (5 == resultCode)
					// Let's give user some visual feedback
					ProgressUtils.showResult(this,
							R.string.info_msg_update_group);
				else if (4 == resultCode)
					ProgressUtils.showResult(this,
							R.string.info_msg_delete_group);
				else
					// 3 == resultCode
					ProgressUtils.showResult(this,
							R.string.info_msg_leave_group);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void onDataArrived() {
		// This runs only when the roles, labels and users are all present and the switcher is not
		// already on its second child, so the pager is built once for each time the first child is
		// showing.
		if (null != rolesToShow && null != roleLabels && null != usersByRoles
				&& 1 != viewSwitcher.getDisplayedChild()) {
			// Make sure all needed keys exist into the users by roles map
			for (String r : rolesToShow)
				if (!usersByRoles.containsKey(r))
					usersByRoles.put(r, new UsersList(0));
			// 'All' tab is shown for organizations of category 0 or when the
			// logged in user is a staff user
			boolean showAllTab = (0 == Session
					.getCurrent().getOrganizationCategory())
					|| StringUtils.equalsIgnoreCase("staff",
							Session.getCurrent().getRole());
			/*
			 * Restore the selection whose user IDs have been set in the function onCreate()
			 */
			if (null != restoredSelectedUserIds
					&& restoredSelectedUserIds.size() > 0) {
				// Let's restore the previous selection from the usersByRoles object
				for (User u : usersByRoles.get(USER_ROLE_ALL)) {
					String id = u.getUserId();
					if (restoredSelectedUserIds.contains(id))
						selectedUsers.add(u);
				}
				restoredSelectedUserIds = null;
			}
			// A restored selection reopens the contextual bar with its count. An action mode that
			// is already open is left as it is.
			if (selectedUsers.size() > 0) {
				// At least one item is currently selected
				if (null == actionMode) {
					actionMode = startSupportActionMode(actionModeCallback);
					updateContextualActionBar();
				}
			}
			// The adapter holds a reference to rolesToShow, not a copy, and receives showGroups as
			// it is at this moment.
			pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(),
					rolesToShow, showAllTab, showGroups,
					allowMultipleSelections);
			pager.setAdapter(pagerAdapter);
			slidingTabs.setViewPager(pager);
			if (0 == viewSwitcher.getDisplayedChild())
				viewSwitcher.showNext();
		}
	}

	/**
	 * Exposes the selection set as the Observable that list fragments can watch for selection
	 * changes.
	 */
	public Observable getObservable() {
		return selectedUsers;
	}

	/**
	 * This must not be called before the users are loaded, because usersByRoles is still null
	 * then. USER_ROLE_ALL returns every user that was not excluded.
	 */
	public UsersList getContacts(String role) {
		return usersByRoles.get(role);
	}

	/**
	 * This finds the role's index in rolesToShow, ignoring case, and returns the label at the same
	 * index in roleLabels. For example, with roles [staff, player, family], "PLAYER" gives index 1
	 * and that index's label. An unknown role leaves idx equal to the size and returns null.
	 */
	public String getLocalizedRoleLabel(String role) {
		int idx = 0;
		for (String r : rolesToShow)
			if (StringUtils.equalsIgnoreCase(role, r))
				break;
			else
				++idx;
		return idx < rolesToShow.size() ? roleLabels.get(idx) : null;
	}

	/**
	 * With multiple selection on, the first tap opens the action mode and selects the user, and
	 * later taps toggle users in or out. With multiple selection off, the tap opens that user's
	 * info screen.
	 */
	public void onUserSelected(BaseUsersListFragment fragment, User user) {
		if (allowMultipleSelections) {
			if (null == actionMode) {
				// Start the CAB using the ActionMode.Callback defined above
				actionMode = startSupportActionMode(actionModeCallback);
				selectedUsers.add(user);
			} else {
				if (selectedUsers.contains(user))
					selectedUsers.remove(user);
				else
					selectedUsers.add(user);
			}
			// This also handles a toggle that empties the selection, by finishing the mode.
			updateContextualActionBar();
		} else
			// Show the information about the user
			startActivityForResult(
					createUserInfoActivityIntent(user.getUserId()),
					REQ_CODE_USER_INFO);
	}

	/**
	 * Returns intent with which to start info activity for user.
	 * <p/>
	 * This may be specialized in subclasses.
	 */
	protected Intent createUserInfoActivityIntent(@NonNull String userId) {
		return new Intent(this, UserInfoActivity.class).putExtra(
				"FragArgKeys.UserId", userId);
	}

	protected Fragment createUsersListFragment(@NonNull String role,
			boolean checkBoxesVisible) {
		return UsersListFragment.newInstance(role, checkBoxesVisible);
	}

	/**
	 * Sorts list of users.
	 * <p/>
	 * This may be specialized in subclasses.
	 */
	protected void sortUsers(List<User> users) {
		// The sort works in place. The users listener calls it on its own copy before grouping, so
		// the role buckets inherit this order.
		Collections.sort(users, UsersComparator.get(this));
	}

	/**
	 * This is always false when multiple selection is off, even if selectedUsers holds users.
	 */
	public boolean isUserSelected(User userData) {
		return allowMultipleSelections && selectedUsers.contains(userData);
	}

	/**
	 * The caller must ensure actionMode is non-null. A count of zero ends the mode, which in turn
	 * clears the selection.
	 */
	private void updateContextualActionBar() {
		int selectedCount = selectedUsers.size();
		if (selectedCount > 0)
			actionMode
					.setTitle(String
							.format(getString(R.string.contextual_action_bar_selected_count),
									selectedCount));
		else
			actionMode.finish();
	}

	/**
	 * Tab layout: an optional 'all' tab first, then one tab per role, then an optional groups tab.
	 * For example, roles [staff, player, family] with both options on give 5 tabs: All, staff,
	 * player, family, Groups. Role tabs are shifted by one when the 'all' tab is present.
	 */
	private class TabsPagerAdapter extends FragmentStatePagerAdapter {

		private boolean showAllUsers;
		private boolean showGroups;
		private boolean allowMultipleSelections;
		private List<String> roles;
		private String allUsersTabTitle;
		private String groupsTabTitle;

		public TabsPagerAdapter(FragmentManager fm, List<String> roles,
				boolean showAllUsers, boolean showGroups,
				boolean allowMultipleSelections) {
			super(fm);
			this.roles = roles;
			this.showAllUsers = showAllUsers;
			this.showGroups = showGroups;
			this.allowMultipleSelections = allowMultipleSelections;
			// The titles are resolved once, when the adapter is built.
			allUsersTabTitle = getString(R.string.activity_contact_list_tab_all);
			groupsTabTitle = getString(R.string.activity_contact_list_tab_groups);
		}

		@Override
		public Fragment getItem(int index) {
			Fragment result;
			// Index 0 is the 'all' tab when that tab is shown, and otherwise the first role.
			if (0 == index)
				result = showAllUsers ? createUsersListFragment(
						USER_ROLE_ALL, allowMultipleSelections)
						: createUsersListFragment(roles.get(0),
								allowMultipleSelections);
			else if (getCount() - 1 == index) {
				// Groups tab
				result = showGroups ? new GroupsListFragment()
						: createUsersListFragment(
								roles.get(showAllUsers ? (index - 1) : index),
								allowMultipleSelections);
			} else
				result = createUsersListFragment(
						roles.get(showAllUsers ? (index - 1) : index),
						allowMultipleSelections);
			return result;
		}

		@Override
		public int getCount() {
			// For example, the tournament mode of a non-staff user gives roles [staff]. With no
			// 'all' tab and groups forced off, that is 1 tab.
			return roles.size() + (showAllUsers ? 1 : 0)
					+ (showGroups ? 1 : 0);
		}

		public CharSequence getPageTitle(int index) {
			String role;
			if (0 == index) {
				if (showAllUsers)
					return allUsersTabTitle;
				role = roles.get(0);
			} else if (getCount() - 1 == index) {
				// Groups tab
				if (showGroups)
					return groupsTabTitle;
				role = roles.get(showAllUsers ? (index - 1) : index);
			} else
				role = roles.get(showAllUsers ? (index - 1) : index);
			// Fall back to the role itself when there is no label
			String label = getLocalizedRoleLabel(role);
			if (StringUtils.isBlank(label))
				label = role;
			return label;
		}
	}

	@Override
	public void onGroupSelected(GroupsListFragment fragment, Group group) {
		// The group's ID is passed as an extra, and the result comes back through onActivityResult
		// with REQ_CODE_GROUP_INFO.
		Intent intent = new Intent(GpsContactListActivity.this,
				GroupInfoActivity.class).putExtra(
				"FragArgKeys.GroupId", group.getId());
		startActivityForResult(intent, REQ_CODE_GROUP_INFO);
	}

}
