package com.valrenex.gps.contacts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valrenex.gps.library.R;
import com.valrenex.gps.users.GpsUserFormatter;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the users of the role given in the arguments, with selection marks when multiple
 * selections are allowed.
 */
public class UsersListFragment extends BaseUsersListFragment {

	public static UsersListFragment newInstance(@NonNull String role, boolean allowMultipleSelections) {
		Bundle args = new Bundle();
		args.putString("ArgsKey.role", role);
		args.putBoolean("ArgsKey.allowMultiSel", allowMultipleSelections);
		UsersListFragment frag = new UsersListFragment();
		frag.setArguments(args);
		return frag;
	}

	public UsersListFragment() {
	}

	protected String getRole() {
		return getArguments().getString("ArgsKey.role");
	}

	protected boolean isAllowMultipleSelections() {
		return getArguments().getBoolean("ArgsKey.allowMultiSel");
	}

	@Override
	protected ListAdapter createAdapter() {
		final UsersList users = getDataSource().getContacts(getRole());
		final String notLoggedInString = getString(R.string.activity_contact_list_user_not_registered);
		return new BaseAdapter() {
			@Override
			public int getCount() {
				return users.size();
			}

			@Override
			public Object getItem(int position) {
				return users.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (null == convertView) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_list_item, parent, false);
					convertView.findViewById(R.id.newcomerStatus).setVisibility(View.GONE);
				}
				User user = users.get(position);
				((TextView) convertView.findViewById(R.id.name)).setText(UserFormatter.formatName(user));
				// Players get their player description and the others their title; unregistered
				// users get the not-registered text on its own or on a second line.
				String desc = StringUtils.equalsIgnoreCase("player", user.getRole())
						? GpsUserFormatter.formatPlayerDescription(user) : user.getStringExtras("title");
				if (!user.isRegistered())
					desc = StringUtils.isBlank(desc) ? notLoggedInString : String.format("%s\n%s", desc, notLoggedInString);
				TextView description = (TextView) convertView.findViewById(R.id.description);
				description.setText(desc);
				description.setVisibility(StringUtils.isBlank(desc) ? View.GONE : View.VISIBLE);
				convertView.findViewById(R.id.selectionIndicator).setVisibility(
						getDataSource().isUserSelected(user) ? View.VISIBLE : View.GONE);
				ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
				// The tag holds the user whose avatar is shown, so a reused row reloads only for
				// another user.
				if (!StringUtils.equals((String) avatar.getTag(), user.getUserId())) {
					avatar.setTag(user.getUserId());
					ThumbnailUtils.loadUserAvatar(parent.getContext(), user.getUserId(), avatar);
				}
				return convertView;
			}
		};
	}

	@Override
	protected void onDataSourceUpdated() {
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}
}
