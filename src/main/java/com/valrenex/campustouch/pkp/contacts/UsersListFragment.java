/*
 * Extends the GPS users list fragment to carry a show-initiation flag and hand it to a
 * UserAdapter. newInstance writes the role, the multi-selection setting and the flag into the
 * arguments bundle. onCreate reads the flag back, and createAdapter passes it, along with the role
 * and selection mode, to the adapter.
 */
package com.valrenex.campustouch.pkp.contacts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.contacts.widget.UserAdapter;
import com.valrenex.tokknox.users.model.User;

public class UsersListFragment extends com.valrenex.gps.contacts.UsersListFragment {

    private static final String ARGS_KEY_SHOW_INITIATION = "ArgsKey.showInitiation";

    private boolean showInitiation;

    public static UsersListFragment newInstance(@NonNull String role, boolean allowMultipleSelections, boolean showInitiation) {
        Bundle args = new Bundle();
        args.putString("ArgsKey.role", role);
        args.putBoolean("ArgsKey.allowMultiSel", allowMultipleSelections);
        args.putBoolean(ARGS_KEY_SHOW_INITIATION, showInitiation);
        UsersListFragment frag = new UsersListFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, showInitiation keeps its default of false.
            showInitiation = args.getBoolean(ARGS_KEY_SHOW_INITIATION);
        }
    }

    @Override
    protected ListAdapter createAdapter() {
        return new UserAdapter(getDataSource(), getRole(), getString(R.string.activity_contact_list_user_not_registered), isAllowMultipleSelections(), showInitiation);
    }

    @Override
    protected void onDataSourceUpdated() {
        ((UserAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        UserAdapter adp = (UserAdapter) getListAdapter();
        // ListView positions include header views, so the header count is subtracted to index the
        // adapter; with one header, position 3 maps to item 2.
        int adjustedPosition = position - l.getHeaderViewsCount();
        notifyUserSelected((User) adp.getItem(adjustedPosition));
        // Update our item's UI
        if (isAllowMultipleSelections()) {
            // This is only needed in multi-selection mode, where getView sets each row's selection
            // indicator from the data source.
            adp.notifyDataSetChanged();
        }
    }
}
