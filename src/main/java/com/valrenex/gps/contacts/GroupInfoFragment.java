/*
 * Shows one group's avatar, name, description and member list. A floating button opens a chat with
 * the group, and menu actions edit, delete or leave it. The group id and a flag that hides
 * messaging come from the fragment arguments. The group and the full user list are loaded through
 * a SpiceUsersSource started in onStart; each callback stores its result and calls onDataArrived,
 * which waits until both are present, filters the users down to the group's members, fills the
 * views and flips the view switcher. Both objects are kept as Gson JSON in saved state, so a
 * recreated fragment can skip reloading them. A successful edit is reported to the host through
 * OnGroupUpdatedListener.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.valrenex.gps.library.R;
import com.valrenex.gps.users.GpsUserFormatter;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.utils.UsersComparator;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GroupInfoFragment extends Fragment {

    private static final String TAG = "GroupInfoFrag";

    private static final String ARGS_KEY_HIDE_MESSAGE_OPTION = "ArgsKey.hideMsgOption";

    /**
     * Matched in onActivityResult to recognise the return from UpdateGroupActivity.
     */
    private static final int REQ_CODE_UPDATE_GROUP = 100;
    private static final String STATE_KEY_GROUP = "StateKey.group";
    private static final String STATE_KEY_MEMBERS = "StateKey.members";

    private String groupId;
    private boolean hideMessageOption;
    private Group group;
    /**
     * Holds the full user list from the source until onDataArrived trims it in place to the
     * group's members; that trimmed list is what gets saved and shown.
     */
    private UsersList members;
    /**
     * Created lazily through getGson and reused for saving and restoring state.
     */
    private Gson gson;

    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    private OnGroupUpdatedListener onGroupUpdatedListener;

    private ViewSwitcher viewSwitcher;
    private ListView membersList;
    private UserAdapter adapter;
    private FloatingActionButton messageButton;

    /**
     * The id is stored under the same key that GroupInfoActivity reads from its intent.
     */
    public static GroupInfoFragment newInstance(@NonNull String groupId, boolean hideMessageOption) {
        Bundle args = new Bundle();
        args.putString("FragArgKeys.GroupId", groupId);
        args.putBoolean(ARGS_KEY_HIDE_MESSAGE_OPTION, hideMessageOption);

        GroupInfoFragment frag = new GroupInfoFragment();
        frag.setArguments(args);

        return frag;
    }

    public GroupInfoFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnGroupUpdatedListener, or this cast throws
        // ClassCastException on attach.
        onGroupUpdatedListener = (OnGroupUpdatedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("FragArgKeys.GroupId");
            hideMessageOption = args.getBoolean(ARGS_KEY_HIDE_MESSAGE_OPTION);
        }
        // The id is read only from the arguments; without it nothing can be loaded, so creation
        // fails at once.
        if (groupId == null) {
            throw new IllegalArgumentException("Missing ID of the group in fragment " +
                    "arguments or saved instance state");
        }
        // Each restored object is optional. A missing key leaves that field null, and onStart then
        // reloads only that part.
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString(STATE_KEY_GROUP);
            if (json != null) {
                group = getGson().fromJson(json, Group.class);
            }

            json = savedInstanceState.getString(STATE_KEY_MEMBERS);
            if (json != null) {
                members = getGson().fromJson(json, UsersList.class);
            }
        }

        // The source is created here, but the listener is added and the source started only in
        // onStart, and both are undone in onStop.
        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUsersLoaded(UsersSource usersSource, UsersList users) {
                members = users;
                onDataArrived();
            }

            @Override
            public void onGroupLoaded(UsersSource usersSource, Group group) {
                // The qualified name assigns the fragment field, not the callback parameter that
                // shadows it.
                GroupInfoFragment.this.group = group;
                updateMessageButton();
                onDataArrived();
            }

            @Override
            public void onGroupNotFound(UsersSource usersSource, String groupId) {
                // Clearing the group hides the message button. onDataArrived is not called, so the
                // switcher stays on its first child.
                group = null;
                updateMessageButton();
                TokKnoxLog.e(TAG, "Group with ID %s is not found on server", groupId);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);

        membersList = (ListView) view.findViewById(R.id.memberList);
        membersList.setDivider(null);
        membersList.setDividerHeight(0);
        // The clicked position indexes straight into the adapter's member list.
        membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                startUserInfoActivity(((User) adapter.getItem(position)).getUserId());
            }
        });

        messageButton = (FloatingActionButton) view.findViewById(R.id.fab);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chat screen's class name comes from a string resource and is resolved by
                // reflection; if the class is missing, the error is logged and the click does
                // nothing.
                String clazzName = getString(R.string.appconfig_messaging_chat_activity_class);
                Intent intent;
                try {
                    intent = new Intent(getActivity(), Class.forName(clazzName));
                }
                catch (ClassNotFoundException e) {
                    TokKnoxLog.e(TAG,
                            "Class %s specified in config \"appconfig_messaging_chat_activity_class\" " +
                                    "not found!", clazzName);
                    return;
                }
                // updateMessageButton shows this button only while group is non-null, which is why
                // group is read here without a check.
                intent.putExtra("FragArgKeys.Chat.OtherPartyId", groupId)
                        .putExtra("FragArgKeys.Chat.IsGroup", true)
                        .putExtra("FragArgKeys.Chat.Name", group.getDisplayName());
                startActivity(intent);
            }
        });
        // Applies the current visibility now that the button exists; loader callbacks that ran
        // before the view was created found it null.
        updateMessageButton();

        // The adapter outlives the view, so a recreated view reattaches the existing adapter and
        // its cached row texts.
        if (adapter != null) {
            membersList.setAdapter(adapter);
        }

        ThumbnailUtils.loadGroupAvatar(getActivity(), groupId,
                (ImageView) view.findViewById(R.id.avatar));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each object is saved only once it has loaded, matching the null checks in onCreate.
        if (group != null) {
            outState.putString(STATE_KEY_GROUP, getGson().toJson(group));
        }
        if (members != null) {
            outState.putString(STATE_KEY_MEMBERS, getGson().toJson(members));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        usersSource.addListener(usersSourceListener);
        ((SpiceUsersSource) usersSource).start();
        // Child 1 is the content that onDataArrived switches to. If it is already showing, nothing
        // is reloaded. Otherwise only the missing parts are requested, or the view is filled at
        // once when both were restored.
        if (1 != viewSwitcher.getDisplayedChild()) {
            if (group == null || members == null) {
                if (group == null) {
                    usersSource.loadGroup(groupId);
                }
                if (members == null) {
                    usersSource.load();
                }
            }
            else {
                onDataArrived();
            }
        }
    }

    @Override
    public void onStop() {
        ((SpiceUsersSource) usersSource).stop();
        usersSource.removeListener(usersSourceListener);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_group_info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // All three actions stay hidden until the group has loaded; onDataArrived invalidates the
        // menu so this runs again.
        if (group == null) {
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_leave).setVisible(false);
        }
        else {
            // The user can edit if they created the group (ids compared ignoring case), or if
            // their role is "staff" and their id is in the group's admin ids. For example, a staff
            // user listed as an admin sees Edit and Delete but not Leave.
            boolean editable = false;
            String myUserId = Session.getCurrent().getUserId();
            if (StringUtils.equalsIgnoreCase(myUserId, group.getCreatorId())) {
                editable = true;
            }
            else if (StringUtils.equals("staff",
                    Session.getCurrent().getRole())) {
                List<String> adminIds = group.getAdminIds();
                if (adminIds != null) {
                    editable = adminIds.contains(myUserId);
                }
            }
            menu.findItem(R.id.action_edit).setVisible(editable);
            menu.findItem(R.id.action_delete).setVisible(editable);
            // Leave is offered only to users who cannot edit and who appear in a non-empty member
            // id list.
            if (editable) {
                menu.findItem(R.id.action_leave).setVisible(false);
            }
            else {
                List<String> memberIds = group.getMemberIds();
                if (memberIds != null && memberIds.size() > 0) {
                    menu.findItem(R.id.action_leave).setVisible(memberIds.contains(myUserId));
                }
                else {
                    menu.findItem(R.id.action_leave).setVisible(false);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        if (R.id.action_edit == itemId) {
            startActivityForResult(
                    new Intent(getActivity(), UpdateGroupActivity.class)
                            .putExtra("FragArgKeys.GroupId", groupId),
                    REQ_CODE_UPDATE_GROUP);
        }
        else if (R.id.action_delete == itemId) {
            // The title resource is the key GroupInfoActivity.onClick uses to run the delete
            // request when the positive button is pressed.
            AlertDialogFragment delGrpDlg = AlertDialogFragment.newInstance(
                    R.string.dialog_delete_group_title, R.string.dialog_delete_group_message,
                    R.string.button_delete, -1,
                    android.R.string.cancel);
            delGrpDlg.show(getChildFragmentManager(), "DeleteGroupDialog");
        }
        else if (R.id.action_leave == itemId) {
            // As with delete, GroupInfoActivity.onClick recognises this dialog by its leave title
            // and sends the leave request.
            AlertDialogFragment leaveGrpDlg = AlertDialogFragment.newInstance(
                    R.string.dialog_leave_group_title, R.string.dialog_leave_group_message,
                    R.string.button_leave, -1,
                    android.R.string.cancel);
            leaveGrpDlg.show(getChildFragmentManager(), "LeaveGroupDialog");
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_UPDATE_GROUP == requestCode) {
            // Only a successful update is reported; the host then finishes with result 5.
            if (Activity.RESULT_OK == resultCode) {
                onGroupUpdatedListener.onGroupUpdated(this);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called from both loader callbacks and from onStart, and does nothing until both the group
     * and the user list are present.
     */
    private void onDataArrived() {
        if (group == null || members == null) {
            return;
        }

        List<String> memberIds = group.getMemberIds();
        // Users whose id is not in the member list are collected and then removed in one call, so
        // the loop never removes while indexing. For example, users [a, b, c] with member ids [a,
        // c] become [a, c] and are then sorted. A null or empty id list keeps every user,
        // unsorted.
        if (memberIds != null && memberIds.size() > 0) {
            UsersList nonMembers = null;
            for (int i = 0; i < members.size(); ++i) {
                User u = members.get(i);
                if (!memberIds.contains(u.getUserId())) {
                    if (nonMembers == null) {
                        nonMembers = new UsersList();
                    }
                    nonMembers.add(u);
                }
            }
            if (nonMembers != null) {
                members.removeAll(nonMembers);
            }
            if (members.size() > 1) {
                Collections.sort(members, UsersComparator.get(getActivity()));
            }
        }

        // The view can be gone if data arrives after it was destroyed. The fields are still set,
        // and the next onStart fills the new view.
        View layout = getView();
        if (layout == null) {
            return;
        }

        ((TextView) layout.findViewById(R.id.name))
                .setText(group.getDisplayName());
        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setTitle(group.getDisplayName());

        String description = group.getDescription();
        // A blank description or the literal "{}" hides the description field instead of showing
        // it.
        if (StringUtils.isNotBlank(description) && !"{}".equals(description)) {
            ((TextView) layout.findViewById(R.id.description)).setText(description);
        }
        else {
            layout.findViewById(R.id.description).setVisibility(View.GONE);
        }

        // The adapter is built only once and sizes its per-row caches from the list as it is now.
        if (adapter == null) {
            adapter = new UserAdapter(members,
                    getString(R.string.activity_contact_list_user_not_registered));
            membersList.setAdapter(adapter);
        }

        // Flips to the content child; onStart checks for it so it does not load again.
        viewSwitcher.showNext();
        // Rebuilds the menu so onPrepareOptionsMenu sees the loaded group and can show the right
        // actions.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void updateMessageButton() {
        // The button is null when a loader callback arrives before onViewCreated.
        if (messageButton != null) {
            messageButton.setVisibility(
                    group != null && !hideMessageOption ?
                    View.VISIBLE : View.INVISIBLE);
        }
    }

    private Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }

        return gson;
    }

    /**
     * The user info screen's class comes from a string resource; if it cannot be found,
     * UserInfoActivity is used instead. The hide-message flag is passed on to that screen.
     */
    protected void startUserInfoActivity(@NonNull String userId) {
        String className = getString(R.string.appconfig_contacts_user_info_activity_class);
        Intent intent;
        try {
            intent = new Intent(getActivity(), Class.forName(className));
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            intent = new Intent(getActivity(), UserInfoActivity.class);
        }

        intent.putExtra("FragArgKeys.UserId", userId)
                .putExtra("FragArgKeys.hideMsgOption", hideMessageOption);
        startActivity(intent);
    }

    /**
     * Implemented by the host activity and called after UpdateGroupActivity returns RESULT_OK.
     */
    public interface OnGroupUpdatedListener {
        void onGroupUpdated(GroupInfoFragment frag);
    }

    /**
     * Lists the members, building each row's name and description text on first display and
     * caching it by position.
     */
    private static class UserAdapter extends BaseAdapter {

        private UsersList users;
        private String notLoggedInString;
        private String[] names;
        private String[] descriptions;
        private int[] newcomerStatusState;

        public UserAdapter(UsersList users, String notLoggedInString) {
            this.users = users;
            this.notLoggedInString = notLoggedInString;
            names = new String[users.size()];
            descriptions = new String[users.size()];
            newcomerStatusState = new int[users.size()];
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int i) {
            return users.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // A row is inflated only when there is no recycled view to reuse; its selection
            // indicator is hidden, and its child views are kept in a ViewHolder stored as the
            // row's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.users_list_item, viewGroup, false);
                convertView.findViewById(R.id.selectionIndicator).setVisibility(View.GONE);
                ViewHolder holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.newComerStatus = (TextView) convertView.findViewById(R.id.newcomerStatus);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            User user = users.get(position);

            // Cache texts generated for each user.
            if (names[position] == null) {
                names[position] = UserFormatter.formatName(user);

                // Players get the formatted player description and everyone else gets the "title"
                // extra. For unregistered users, notLoggedInString is added on a new line, or used
                // alone when the text is empty. For example, an unregistered non-player titled
                // "Coach" gets "Coach" followed by a newline and notLoggedInString.
                String role = user.getRole();
                String title = user.getStringExtras("title");
                if (StringUtils.equalsIgnoreCase(role, "player")) {
                    String desc = GpsUserFormatter.formatPlayerDescription(user);
                    if (StringUtils.isEmpty(desc)) {
                        if (user.isRegistered()) {
                            descriptions[position] = "";
                        }
                        else {
                            descriptions[position] = notLoggedInString;
                        }
                    }
                    else {
                        if (user.isRegistered()) {
                            descriptions[position] = desc;
                        }
                        else {
                            descriptions[position] = String.format("%s\n%s",
                                    desc, notLoggedInString);
                        }
                    }
                }
                else {
                    if (user.isRegistered()) {
                        if (StringUtils.isNotBlank(title)) {
                            descriptions[position] = title;
                        }
                        else {
                            descriptions[position] = "";
                        }
                    }
                    else {
                        if (StringUtils.isNotBlank(title)) {
                            descriptions[position] = String.format("%s\n%s",
                                    title, notLoggedInString);
                        }
                        else {
                            descriptions[position] = notLoggedInString;
                        }
                    }
                }
            }

            holder.name.setText(names[position]);
            // A row with a blank description hides that field instead of showing an empty line.
            if (StringUtils.isNotBlank(descriptions[position])) {
                holder.description.setText(descriptions[position]);
                holder.description.setVisibility(View.VISIBLE);
            }
            else {
                holder.description.setVisibility(View.GONE);
            }
            holder.newComerStatus.setVisibility(newcomerStatusState[position] == 0 ? View.GONE : View.VISIBLE);

            // The avatar's tag holds the id whose picture it is showing, so a recycled row reloads
            // the thumbnail only when it is bound to a different user.
            String oldUserId = (String) holder.avatar.getTag();
            String thisUserId = user.getUserId();
            if (!StringUtils.equals(oldUserId, thisUserId)) {
                holder.avatar.setTag(thisUserId);
                ThumbnailUtils.loadUserAvatar(viewGroup.getContext(),
                        thisUserId, holder.avatar);
            }

            return convertView;
        }

        private static class ViewHolder {
            public ImageView avatar;
            public TextView name;
            public TextView description;
            public TextView newComerStatus;
        }
    }
}
