package com.valrenex.gps.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * This fragment displays GroupsList
 * 
 * Use the empty constructor {@link #GroupsListFragment()} to create an instance of this fragment.
 * 
 * This fragment MUST be hosted in an activity implementing {@link GroupsListFragment.OnGroupSelectedListener} to receive callbacks when user
 * selects one of the groups.
 *
 */
public class GroupsListFragment extends ListFragment {
	
	/**
	 * Implemented by the hosting activity; onAttach casts the activity to this type, so a host
	 * without it fails with ClassCastException at attach time.
	 */
	public interface OnGroupSelectedListener {
		
		/**
		 * Callback triggered when user has selected a group
		 * @param selectedGroup The group to select
		 */
		public void onGroupSelected(GroupsListFragment sender, Group selectedGroup);

	}// end interface OnGroupSelectedListener
	
	private static final String TAG = "GroupsListFrag";
	
	private static final int REQ_CODE_ADD_GROUP = 500;
	
	private PauseOnScrollListener pauseOnScrollListener;

	private OnGroupSelectedListener onGroupSelectedListener;
	private UsersSource usersSource;
	private UsersSource.UsersSourceListener usersSourceListener;
	
	private ViewSwitcher viewSwitcher;
	private GroupsList groups;
	private boolean cacheLoaded;
	private GroupsAdapter adapter;
	
	/**
	 * Required empty constructor for fragments
	 */
	public GroupsListFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored without a null check; onListItemClick calls it unconditionally, so the cast here
		// is the only guarantee it exists.
		onGroupSelectedListener = (OnGroupSelectedListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		usersSource = new SpiceUsersSource(getActivity());
		
		usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
			
			@Override
			public void onGroupsLoaded(UsersSource source, GroupsList groups) {
				GroupsListFragment.this.groups = groups;
				// Case-insensitive sort in place; groups with blank names go after all named ones,
				// e.g. "beta", "Alpha", "" sorts to "Alpha", "beta", "".
				Collections.sort(groups, new Comparator<Group>() {
					@SuppressLint("DefaultLocale")
					@Override
					public int compare(Group lhs, Group rhs) {
						// Lowercased before the blank test, so a null display name throws here
						// rather than counting as blank.
						String name1 = lhs.getDisplayName().toLowerCase();
						String name2 = rhs.getDisplayName().toLowerCase();
						return (StringUtils.isNotBlank(name1) && StringUtils.isNotBlank(name2)) 
							? name1.compareTo(name2) 
							: (StringUtils.isNotBlank(name1))
								? -1
								: (StringUtils.isNotBlank(name2))
									? 1
									: 0;
					}
				});
				onDataArrived();
				// If this is cached result, load from server as well
				if (!cacheLoaded) {
					cacheLoaded = true;
					GroupsListFragment.this.usersSource.loadGroups(false);
				}
			}
			
			@Override
			public void onGroupsNotFoundInCache(UsersSource source) {
				TokKnoxLog.i(TAG, "Groups not found in cache. Let's load from network.");
				// Set before the network load so the network result is not treated as a cache hit
				// and does not start a second load.
				cacheLoaded = true;
				GroupsListFragment.this.usersSource.loadGroups(false);
			}
			
		};// end usersSourceListener
		
		// Image loading continues during slow scroll and pauses only during fling.
		pauseOnScrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), false, true);

	}// end of onCreate()
	
	@Override
	public void onStart() {
		super.onStart();
		// Listener is added before start and loadGroups so no callback from this load is missed;
		// onStop removes it after stop, mirroring this order.
		usersSource.addListener(usersSourceListener);
		((SpiceUsersSource)usersSource).start();
		// If never loaded so far -> fetch from cache first if possible if cache not loaded
		usersSource.loadGroups(!cacheLoaded);
	}

	@Override
	public void onStop() {
		((SpiceUsersSource)usersSource).stop();
		usersSource.removeListener(usersSourceListener);
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View layout = inflater.inflate(R.layout.fragment_groups_list, container, false);
		viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
		return layout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On view recreation the adapter survives in the field, so it is reattached to the new
		// ListView.
		if (adapter != null) {
			setListAdapter(adapter);
		}
	
		ListView listView = getListView();
		// Guards keep repeated onViewCreated calls from stacking padding rows; both are
		// non-selectable so clicks on them never reach onListItemClick.
		if (listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, listView, false), null, false);
		}
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, listView, false), null, false);
		}
		listView.setOnScrollListener(pauseOnScrollListener);

		// Add OnClickListener to floating action button
		final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity class comes from a string resource so hosts can swap it; a bad name
				// only logs and the button does nothing.
				String clazzName = getString(R.string.appconfig_contacts_new_group_activity_class);
				Class<?> clazz;
				try {
					clazz = Class.forName(clazzName);
					Intent intent = new Intent(getActivity(), clazz);
					startActivityForResult(intent, REQ_CODE_ADD_GROUP);
				} catch (ClassNotFoundException e) {
					TokKnoxLog.e(TAG, "Class %s specified in config \"appconfig_contacts_new_group_activity_class\" not found!", clazzName);
				}
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_CODE_ADD_GROUP:
				if (Activity.RESULT_OK == resultCode) {
					ProgressUtils.showResult(getActivity(), R.string.info_msg_add_group);
					// A new group was created, so drop data and the cache flag; invalidateDataSet
					// reloads from cache then network.
					invalidateDataSet();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// ListView positions include header rows, while the adapter is indexed from zero over
		// groups only.
		int realPos = position - l.getHeaderViewsCount();
		onGroupSelectedListener.onGroupSelected(this, (Group)adapter.getItem(realPos));
	}
	
	@Override
	public void setListShown(boolean shown) {
		if (viewSwitcher != null) {
			int pos = viewSwitcher.getDisplayedChild();
			if (shown && pos == 0) {
				viewSwitcher.showNext();
			} else if (!shown && 1 == pos) {
				viewSwitcher.showPrevious();
			}
		}
	}
	
	/**
	 * Creates the adapter lazily on first data and after invalidateDataSet, because getCount reads
	 * groups and must not run while groups is null.
	 */
	private void onDataArrived() {
		// Setup adapter if not yet done so
		if (getListAdapter() == null) {
			adapter = new GroupsAdapter();
			setListAdapter(adapter);
		}
		// And notify adapter of data change (or initial data arrival)
		adapter.notifyDataSetChanged();
		setListShown(true);
	}
	
	/**
	 * Clearing the adapter also detaches it from the list so nothing reads the now null groups.
	 * The groups are then loaded again, as onStart does: the results that invalidate them arrive
	 * after onStart.
	 */
	public void invalidateDataSet() {
		this.groups = null;
		this.cacheLoaded = false;
		this.adapter = null;
		setListAdapter(null);
		usersSource.loadGroups(true);
	}
	
	/**
	 * Custom adapter for rendering grouplist data
	 */
	private class GroupsAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (null == itemView) {
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.groups_list_item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) itemView.findViewById(R.id.avatar);
				viewHolder.name = (TextView) itemView.findViewById(R.id.name);
				viewHolder.description = (TextView) itemView.findViewById(R.id.description);
				itemView.setTag(viewHolder);
			}
			ViewHolder viewHolder = (ViewHolder) itemView.getTag();
			final Group g = groups.get(position);
			
			viewHolder.name.setText(g.getDisplayName());
			String desc = g.getDescription();
			// An empty JSON object "{}" is treated the same as a blank description and hides the
			// line.
			if (StringUtils.equals("{}", desc) || StringUtils.isBlank(desc)) {
				viewHolder.description.setVisibility(View.GONE);
			} else {
				viewHolder.description.setVisibility(View.VISIBLE);
				viewHolder.description.setText(desc);
			}
			
			// The avatar tag holds the group id last loaded into this recycled view; the load is
			// skipped when the row still shows the same group.
			String prevGroupId = (String) viewHolder.avatar.getTag();
			String groupId = g.getId();
			if (prevGroupId == null || !StringUtils.equals(groupId, prevGroupId)) {
				viewHolder.avatar.setTag(groupId);
				ThumbnailUtils.loadGroupAvatar(getActivity(), groupId, viewHolder.avatar);
			}
			return itemView;
		}

		/**
		 * Content of a grouplist item view
		 */
		private class ViewHolder {
			public ImageView avatar;
			public TextView name;
			public TextView description;
		}// end ViewHolder

	}// end GroupsAdapter

}// end GroupsListFragment
