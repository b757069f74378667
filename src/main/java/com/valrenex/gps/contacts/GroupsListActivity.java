/*
 * Shows the groups list screen. When GroupsListFragment reports a selection through
 * onGroupSelected, it returns the group's id and display name to the caller with RESULT_OK and
 * closes.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.users.model.Group;

public class GroupsListActivity extends TokKnoxActivity implements GroupsListFragment.OnGroupSelectedListener {

    /**
     * Keys of the result extras that the caller reads after a group is selected.
     */
    public static final String INTENT_KEY_SELECTED_GROUP_ID = "ExtrasKey.selectedGroupId";
    public static final String INTENT_KEY_SELECTED_GROUP_NAME= "ExtrasKey.selectedGroupName";

    public GroupsListActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_groups_list);
        setUpAppBar(R.id.appBar);

    }

    @Override
    public void onGroupSelected(GroupsListFragment groupsListFragment, Group group) {
        Intent data = new Intent()
                .putExtra(INTENT_KEY_SELECTED_GROUP_ID, group.getId())
                .putExtra(INTENT_KEY_SELECTED_GROUP_NAME, group.getDisplayName());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
