package com.valrenex.gps.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;

import java.util.Observable;
import java.util.Observer;

/**
 * Lists the users of one role. The hosting activity MUST implement {@link DataSource}, which
 * holds the users and the selection, and {@link OnUserSelectedListener}, which receives the taps.
 */
public abstract class BaseUsersListFragment extends ListFragment implements Observer {

	public interface DataSource {
		UsersList getContacts(String role);

		String getLocalizedRoleLabel(String role);

		boolean isUserSelected(User user);

		/**
		 * Notifies its observers whenever the selection changes.
		 */
		Observable getObservable();
	}

	public interface OnUserSelectedListener {
		void onUserSelected(BaseUsersListFragment fragment, User user);
	}

	private DataSource dataSource;
	private OnUserSelectedListener onUserSelectedListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dataSource = (DataSource) activity;
		onUserSelectedListener = (OnUserSelectedListener) activity;
	}

	@Override
	public void onDetach() {
		dataSource = null;
		onUserSelectedListener = null;
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host builds its pages only after the users have loaded, so the data exists here.
		if (null == getListAdapter())
			setListAdapter(createAdapter());
	}

	@Override
	public void onStart() {
		super.onStart();
		dataSource.getObservable().addObserver(this);
	}

	@Override
	public void onStop() {
		dataSource.getObservable().deleteObserver(this);
		super.onStop();
	}

	@Override
	public void update(Observable observable, Object data) {
		onDataSourceUpdated();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		notifyUserSelected((User) getListAdapter().getItem(position - l.getHeaderViewsCount()));
	}

	protected DataSource getDataSource() {
		return dataSource;
	}

	protected void notifyUserSelected(User user) {
		onUserSelectedListener.onUserSelected(this, user);
	}

	protected abstract ListAdapter createAdapter();

	/**
	 * Called when the users or their selection have changed.
	 */
	protected abstract void onDataSourceUpdated();
}
