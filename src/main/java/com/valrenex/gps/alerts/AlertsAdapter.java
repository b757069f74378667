/*
 * Supplies rows for an alert list: setAlerts hands in the alerts and a set of selected ids, and
 * getView recycles or inflates a row and fills in subject, message or event title, relative
 * creation time, audio marker, selection state and read styling. Relative times are cached per
 * position, and the cache is discarded on each setAlerts and each time broadcast so rows redraw
 * with current text. The broadcast receiver only runs between start and stop. Selection is kept as
 * alert ids and changed by toggleSelection, selectAllAlerts and clearSelectedAlertIds.
 */
package com.valrenex.gps.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.alerts.model.AlertListItem;
import com.valrenex.tokknox.alerts.model.AlertsList;
import com.valrenex.tokknox.users.model.Session;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AlertsAdapter extends BaseAdapter {
    /**
     * -1 means not yet resolved; both colors are read from resources on the first getView and
     * reused for every later row.
     */
    private int accentColor = -1;
    private int secondaryTextColor = -1;

    private AlertsList alerts;

    /**
     * Read once when the adapter is built, so sender ids are compared against the user who was
     * signed in at that moment.
     */
    private String currentUserId = Session.getCurrent().getUserId();

    /**
     * Holds the caller's set from setAlerts by reference, so toggling and clearing here change
     * that same set, and getSelectedAlertIds returns it.
     */
    private Set<String> selectedAlertIds;

    /**
     * Per-position cache of relative time text; a null slot means the text is computed on the next
     * bind.
     */
    private CharSequence[] creationTimes;

    private BroadcastReceiver timeChangedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( null != alerts ) {
                // Fresh null slots drop every cached time, and notifyDataSetChanged makes visible
                // rows recompute against the current clock.
                creationTimes = new CharSequence[alerts.size()];
                notifyDataSetChanged();
            }
        }
    };

    private IntentFilter timeChangedFilter = new IntentFilter();

    public AlertsAdapter() {
        // TIME_TICK arrives each minute so relative times advance; the other two actions cover
        // clock and time zone changes.
        timeChangedFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    /**
     * Must be paired with stop on the same Context; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    public void start(Context context) {
        context.registerReceiver(timeChangedListener, timeChangedFilter);
    }

    public void stop(Context context) {
        context.unregisterReceiver(timeChangedListener);
    }

    public void setAlerts(AlertsList newAlerts, Set<String> newSelectedAlertMessageIds) {
        alerts = newAlerts;
        selectedAlertIds = newSelectedAlertMessageIds;

        // Alerts sent by the current user are marked as read.
        if ( null != alerts && alerts.size() > 0 ) {
            for ( AlertListItem alert : alerts ) {
                if ( StringUtils.equals(currentUserId, alert.getSenderId()) ) {
                    alert.setRead(true);
                }
            }
        }

        // Sized to the new list so every position starts uncached; null when there is no list,
        // which getCount reports as zero rows.
        creationTimes = (newAlerts != null ? new CharSequence[alerts.size()] : null);

        notifyDataSetChanged();
    }

    /**
     * A null selection set is created here holding only the tapped alert; otherwise the alert's id
     * is added if absent and removed if present.
     */
    public void toggleSelection(int position) {
        if ( null == selectedAlertIds ) {
            selectedAlertIds = new HashSet<>();
            selectedAlertIds.add(alerts.get(position).getId());
        } else {
            String alertId = alerts.get(position).getId();
            if ( selectedAlertIds.contains(alertId) ) {
                selectedAlertIds.remove(alertId);
            } else {
                selectedAlertIds.add(alertId);
            }
        }
        notifyDataSetChanged();
    }

    public Set<String> getSelectedAlertIds() {
        return selectedAlertIds;
    }

    /**
     * Throws when there is nothing to select; ids already selected stay, and all current ids are
     * added, duplicates being absorbed by the set.
     */
    public void selectAllAlerts() {
        if ( null == alerts || alerts.size() == 0 ) {
            throw new UnsupportedOperationException("No alert present");
        }
        if ( null == selectedAlertIds ) {
            selectedAlertIds = new HashSet<>();
        }
        for ( AlertListItem alert : alerts ) {
            selectedAlertIds.add(alert.getId());
        }
        notifyDataSetChanged();
    }

    public void clearSelectedAlertIds() {
        if ( null != selectedAlertIds && selectedAlertIds.size() > 0 ) {
            selectedAlertIds.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return null != alerts ? alerts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return alerts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and its child views looked up into a ViewHolder kept as the
        // row's tag; recycled rows reuse that holder.
        if ( null == convertView ) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment_alert_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.unreadIndicator = convertView.findViewById(R.id.unreadIndicator);
            holder.subject = (TextView) convertView.findViewById(R.id.subject);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.audioIndicator = (ImageView) convertView.findViewById(R.id.audioIndicator);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        AlertListItem alert = alerts.get(position);
        holder.subject.setText(alert.getSubject());
        if ( StringUtils.isNotBlank(alert.getEventTitle()) ) {
            holder.message.setText(alert.getEventTitle());
        } else {
            holder.message.setText(alert.getMessage());
        }
        // Computed lazily with minute resolution, e.g. a creation time 180000 ms before now gives
        // a three-minute relative string, then reused until the cache is reset.
        if ( null == creationTimes[position] ) {
            creationTimes[position] = DateUtils.getRelativeTimeSpanString(
                    alert.getCreationTime().getMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        }
        holder.time.setText(creationTimes[position]);
        holder.audioIndicator.setVisibility(alert.hasAttachmentOfType("audio") ? View.VISIBLE : View.INVISIBLE);

        // Set on every bind because a recycled row still carries the previous alert's activated
        // state.
        convertView.setActivated(null != selectedAlertIds && selectedAlertIds.contains(alert.getId()));

        if ( -1 == accentColor ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                accentColor = parent.getResources().getColor(R.color.color_accent,
                        parent.getContext().getTheme());
                secondaryTextColor = parent.getResources().getColor(R.color.material_secondary_text_light_theme,
                        parent.getContext().getTheme());
            } else {
                accentColor = parent.getResources().getColor(R.color.color_accent);
                secondaryTextColor = parent.getResources().getColor(R.color.material_secondary_text_light_theme);
            }
        }

        // Both branches set every styled attribute because a recycled row may arrive styled for
        // the other read state; the read branch builds a normal typeface to undo an earlier bold.
        if ( alert.isRead() ) {
            holder.unreadIndicator.setVisibility(View.INVISIBLE);

            holder.subject.setTextColor(secondaryTextColor);
            holder.subject.setTypeface(Typeface.create(holder.subject.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

            holder.message.setTextColor(secondaryTextColor);

            holder.time.setTextColor(secondaryTextColor);
        } else {
            holder.unreadIndicator.setVisibility(View.VISIBLE);

            holder.subject.setTextColor(accentColor);
            holder.subject.setTypeface(holder.subject.getTypeface(), Typeface.BOLD);

            holder.message.setTextColor(secondaryTextColor);

            holder.time.setTextColor(accentColor);
        }

        return convertView;
    }

    private class ViewHolder {
        public View unreadIndicator;
        public ImageView audioIndicator;
        public TextView subject;
        public TextView message;
        public TextView time;
    }
}
