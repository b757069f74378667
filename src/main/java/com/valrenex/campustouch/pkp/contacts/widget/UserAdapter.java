/*
 * Supplies the rows of a contacts list. Each row shows a user's name, a description, an optional
 * initiation year, a newcomer marker, a selection indicator and an avatar. Users for one role come
 * from the data source at construction. Arrays indexed by position cache the formatted text and
 * newcomer state the first time a position is drawn, and a non-null names[position] marks that
 * position as filled. Descriptions depend on the organization category in the current session, and
 * the not-logged-in text is appended on a new line for unregistered users.
 */
package com.valrenex.campustouch.pkp.contacts.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.gps.contacts.BaseUsersListFragment;
import com.valrenex.gps.users.GpsUserFormatter;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.apache.commons.lang3.StringUtils;

public class UserAdapter extends BaseAdapter {
    private BaseUsersListFragment.DataSource dataSource;
    private UsersList users;
    private String notLoggedInString;
    private String defaultFlightTeamStaffDesc;
    private String defaultFlightTeamPlayerDesc;
    private boolean allowMultipleSelections;
    private boolean showInitiation;
    /**
     * Sized to the user count at construction and indexed by list position.
     */
    private String names[];
    private String descriptions[];
    /**
     * Allocated only when showInitiation is true, and getView reads it only under the same flag.
     */
    private String initiations[];
    private boolean newcomerStatusState[];
    /**
     * Read once from the session; the value 1 selects the title-or-role-label description scheme
     * in getView.
     */
    private int orgCategory;

    public UserAdapter(BaseUsersListFragment.DataSource dataSource, String role, String notLoggedInString, boolean allowMultipleSelections, boolean showInitiation) {
        this.dataSource = dataSource;
        // Every cache array below is sized from this list, so one position indexes both the list
        // and the caches.
        this.users = dataSource.getContacts(role);
        this.notLoggedInString = notLoggedInString;
        this.defaultFlightTeamStaffDesc = dataSource.getLocalizedRoleLabel("staff");
        this.defaultFlightTeamPlayerDesc = dataSource.getLocalizedRoleLabel("player");
        this.allowMultipleSelections = allowMultipleSelections;
        this.showInitiation = showInitiation;
        this.names = new String[this.users.size()];
        this.descriptions = new String[this.users.size()];
        if (showInitiation) {
            this.initiations = new String[this.users.size()];
        }
        this.newcomerStatusState = new boolean[this.users.size()];
        Session session = Session.getCurrent();
        orgCategory = session.getOrganizationCategory();
    }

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
        ViewHolder holder;

        // The holder is inflated and bound only for a fresh row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_list_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = convertView.findViewById(R.id.avatar);
            holder.selectionIndicator = convertView.findViewById(R.id.selectionIndicator);
            holder.name = convertView.findViewById(R.id.name);
            holder.description = convertView.findViewById(R.id.description);
            holder.initiation = convertView.findViewById(R.id.initiation);
            holder.newcomerStatus = convertView.findViewById(R.id.newcomerStatus);
            // The indicator is hidden at inflation when multi-selection is off; each bind below
            // still sets it from the data source.
            if (!allowMultipleSelections) {
                holder.selectionIndicator.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        }
        holder = (ViewHolder) convertView.getTag();
        User user = users.get(position);
        // Each position's text is computed once; later binds of that position reuse the cached
        // values until a new adapter is created.
        if (names[position] == null) {
            names[position] = UserFormatter.formatName(user);
            // In category 1, staff (case-insensitive) get their title or the staff label, and any
            // other role gets its title or the player label. For example, an unregistered staff
            // member with a blank title shows "<staff label>\n<not-logged-in text>".
            if (1 == orgCategory) {
                String role = user.getRole();
                String title = user.getStringExtras("title");
                if (StringUtils.equalsIgnoreCase("staff", role)) {
                    if (StringUtils.isBlank(title)) {
                        if (user.isRegistered()) {
                            descriptions[position] = defaultFlightTeamStaffDesc;
                        } else {
                            descriptions[position] = String.format("%s\n%s", defaultFlightTeamStaffDesc, notLoggedInString);
                        }
                    } else {
                        if (user.isRegistered()) {
                            descriptions[position] = title;
                        } else {
                            descriptions[position] = String.format("%s\n%s", title, notLoggedInString);
                        }
                    }
                } else {
                    if (StringUtils.isBlank(title)) {
                        if (user.isRegistered()) {
                            descriptions[position] = defaultFlightTeamPlayerDesc;
                        } else {
                            descriptions[position] = String.format("%s\n%s", defaultFlightTeamPlayerDesc, notLoggedInString);
                        }
                    } else {
                        if (user.isRegistered()) {
                            descriptions[position] = title;
                        } else {
                            descriptions[position] = String.format("%s\n%s", title, notLoggedInString);
                        }
                    }
                }
            } else {
                String role = user.getRole();
                String title = user.getStringExtras("title");
                // In other categories, players show the GPS-formatted description and every other
                // role shows its title. An empty result for a registered user becomes "", which
                // hides the description view.
                if (StringUtils.equalsIgnoreCase(role, "player")) {
                    String desc = GpsUserFormatter.formatPlayerDescription(user);
                    if (StringUtils.isEmpty(desc)) {
                        if (user.isRegistered()) {
                            descriptions[position] = "";
                        } else {
                            descriptions[position] = notLoggedInString;
                        }
                    } else {
                        if (user.isRegistered()) {
                            descriptions[position] = desc;
                        } else {
                            descriptions[position] = String.format("%s\n%s", desc, notLoggedInString);
                        }
                    }
                } else {
                    if (user.isRegistered()) {
                        if (StringUtils.isNotBlank(title)) {
                            descriptions[position] = title;
                        } else {
                            descriptions[position] = "";
                        }
                    } else {
                        if (StringUtils.isNotBlank(title)) {
                            descriptions[position] = String.format("%s\n%s", title, notLoggedInString);
                        } else {
                            descriptions[position] = notLoggedInString;
                        }
                    }
                }
            }
            if (showInitiation) {
                initiations[position] = user.getStringExtras("initiationYear");
            }
            // The signed-in user is never marked as a newcomer in their own list.
            newcomerStatusState[position] = user.isNewcomer() && !StringUtils.equals(Session.getCurrent().getUserId(), user.getUserId());
        }

        holder.name.setText(names[position]);

        // A blank description hides the view instead of leaving an empty line.
        if (StringUtils.isNotBlank(descriptions[position])) {
            holder.description.setText(descriptions[position]);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        if (showInitiation) {
            if (StringUtils.isNotBlank(initiations[position])) {
                holder.initiation.setText(initiations[position]);
                holder.initiation.setVisibility(View.VISIBLE);
            } else {
                holder.initiation.setVisibility(View.GONE);
            }
        } else {
            holder.initiation.setVisibility(View.GONE);
        }

        holder.newcomerStatus.setVisibility(newcomerStatusState[position] ? View.VISIBLE : View.GONE);

        // Selection is checked on every bind, not cached, because it changes as the user clicks.
        holder.selectionIndicator.setVisibility(dataSource.isUserSelected(user) ? View.VISIBLE : View.GONE);

        // The avatar's tag records which user it was loaded for, so a recycled row that still
        // shows the same user skips reloading the thumbnail.
        String oldUserId = (String) holder.avatar.getTag();
        String thisUserId = user.getUserId();
        if (!StringUtils.equals(oldUserId, thisUserId)) {
            holder.avatar.setTag(thisUserId);
            ThumbnailUtils.loadUserAvatar(parent.getContext(), thisUserId, holder.avatar);
        }
        return convertView;
    }

    /**
     * Keeps a row's child views so that getView avoids repeated findViewById lookups on recycled
     * rows.
     */
    private static class ViewHolder {
        public ImageView avatar;
        public ImageView selectionIndicator;
        public TextView name;
        public TextView description;
        public TextView initiation;
        public TextView newcomerStatus;
    }
}
