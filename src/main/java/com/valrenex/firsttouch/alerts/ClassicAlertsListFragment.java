/*
 * Loads the alerts of the session's alert group and shows them through an inner adapter backed by
 * the shared alerts field, while keeping a local SQLite feed cache in step. On start, cached rows
 * fill an empty list at once, the group is loaded to decide whether deleting is allowed, and up to
 * MAX_ALERTS alerts are requested from the server. The server's answer replaces the list and is
 * saved to the cache by a spice request. On the first server load per saved state, it may also
 * open the viewer. A confirmed delete removes the server-reported ids from the cache table and
 * from the list.
 */
package com.valrenex.firsttouch.alerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.firsttouch.alerts.database.FeedsSQLiteHelper;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsList;
import com.valrenex.firsttouch.alerts.robospice.request.SaveAlertsToCacheRequest;
import com.valrenex.tokknox.alerts.model.AlertsSource;
import com.valrenex.tokknox.alerts.robospice.AlertsApiService;
import com.valrenex.tokknox.alerts.robospice.model.SpiceAlertsSource;
import com.valrenex.tokknox.messaging.robospice.request.DeleteMessagesRequest;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The alerts of the organization's alert group, newest first: the local feed cache is shown at once
 * and replaced by the server's list, which is then saved to the feed cache. The leading run of
 * unread alerts from others is opened once for reading. Deleting is offered (long press) as the
 * subclass decides from the alert group.
 */
public abstract class ClassicAlertsListFragment extends ListFragment {
    private static final String TAG = "ClassicAlertsListFrag";

    /**
     * Caps both the server request (the first page, from offset 0) and the cache query, so neither
     * list holds more than 25 alerts.
     */
    private static final int MAX_ALERTS = 25;
    /**
     * Saved so that recreating the fragment does not open the recent-alerts viewer a second time.
     */
    private static final String STATE_KEY_RECENT_ALERTS_OPENED = "StateKey.recentAlertsOpened";

    private SpiceManager spiceMgr = new SpiceManager(AlertsApiService.class);
    private SpiceAlertsSource alertsSource;
    private AlertsSource.AlertsSourceListener alertsSourceListener;
    private SpiceUsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    /**
     * A single Gson with the Joda-Time converters, used both to convert the library's alert list
     * into this app's model and to read the cached JSON rows.
     */
    private Gson gson = Converters.registerAll(new GsonBuilder()).create();

    private AlertsList alerts;
    private AlertsAdapter adapter = new AlertsAdapter();
    /**
     * Starts from the subclass default and is replaced once the alert group loads; it is read
     * again on every long press.
     */
    private boolean deletePermitted;
    private boolean recentAlertsOpened;

    /**
     * Whether deleting is offered before the alert group is loaded.
     */
    protected abstract boolean getDefaultDeletePermission();

    /**
     * Whether deleting is offered, once the organization's alert group is loaded.
     */
    protected abstract boolean determineDeletePermission(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deletePermitted = getDefaultDeletePermission();
        if (savedInstanceState != null) {
            recentAlertsOpened = savedInstanceState.getBoolean(STATE_KEY_RECENT_ALERTS_OPENED);
        }

        alertsSource = new SpiceAlertsSource(getActivity());
        // The source is bound to the alert group that the session holds when the fragment is
        // created.
        alertsSource.setAlertsGroupId(Session.getCurrent().getAlertGroupId());
        alertsSourceListener = new AlertsSource.SimpleAlertsSourceListener() {
            // Server results are converted and passed on with fromServer set to true, which
            // triggers the cache save and possibly the recent-alerts viewer.
            @Override
            public void onAlertsLoaded(AlertsSource source, com.valrenex.tokknox.alerts.model.AlertsList list) {
                // Both models read the same message JSON.
                ClassicAlertsListFragment.this.onAlertsLoaded(gson.fromJson(new Gson().toJson(list), AlertsList.class), true);
            }

            @Override
            public void onAlertsFailedToLoad(AlertsSource source, Exception ex) {
                // A failed load only shows a toast. The list keeps whatever it showed before, for
                // example the cached alerts.
                Toast.makeText(getActivity(), R.string.error_msg_load_alerts, Toast.LENGTH_LONG).show();
            }
        };

        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            // Only a loaded group changes deletePermitted. If the group is not found, the value
            // from getDefaultDeletePermission stays.
            @Override
            public void onGroupLoaded(UsersSource source, Group group) {
                // The organization's alert group is the only alert group this app knows of.
                deletePermitted = determineDeletePermission(group, Collections.singletonList(group));
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter reads the alerts field directly, so each notifyDataSetChanged redraws from
        // whatever list is current.
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Returning true consumes the long press. When deleting is not permitted, it
                // returns false and the press is left to the list's normal handling.
                if (deletePermitted) {
                    confirmDelete(alerts.get(position));
                }
                return deletePermitted;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_RECENT_ALERTS_OPENED, recentAlertsOpened);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spice manager runs the cache save and delete requests. It is started first here and
        // stopped last in onStop.
        spiceMgr.start(getActivity());
        alertsSource.addListener(alertsSourceListener);
        alertsSource.start();
        usersSource.addListener(usersSourceListener);
        usersSource.start();

        // The group result arrives later through usersSourceListener and only updates
        // deletePermitted.
        usersSource.loadGroup(Session.getCurrent().getAlertGroupId(), false);
        // The cache is read only while nothing is shown, as on the first start of this instance. A
        // later start keeps the last list until the server answers.
        if (alerts == null) {
            AlertsList cached = readFeeds();
            // An empty cache leaves alerts null, so the next onStart reads the cache again.
            if (!cached.isEmpty()) {
                onAlertsLoaded(cached, false);
            }
        }
        // The list is loaded again on every start, so changes made meanwhile (read, sent) show.
        alertsSource.load(0, MAX_ALERTS, false);
    }

    @Override
    public void onStop() {
        usersSource.stop();
        usersSource.removeListener(usersSourceListener);
        alertsSource.stop();
        alertsSource.removeListener(alertsSourceListener);
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The viewer gets a one-element list and title id 0. createIntent adds a title only for
        // ids above 0, so the viewer's default title is kept.
        startActivity(BaseViewAlertsActivity.createIntent(getActivity(), ViewAlertsActivity.class,
                Collections.singletonList(alerts.get(position)), 0));
    }

    /**
     * Asks to delete the alert and deletes it on the server, from the list and from the feed
     * cache.
     */
    private void confirmDelete(final Alert alert) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_delete_alert_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(alert);
                    }
                })
                .show();
    }

    private void delete(Alert alert) {
        StringSet ids = new StringSet();
        ids.add(alert.getId());
        // The progress dialog stays up until one of the two callbacks below dismisses it.
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_delete_alerts);
        spiceMgr.execute(new DeleteMessagesRequest(ids), new RequestListener<StringSet>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                ProgressUtils.dismissProgressDialog(ClassicAlertsListFragment.this);
                ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_delete_alerts);
            }

            @Override
            public void onRequestSuccess(StringSet deleted) {
                ProgressUtils.dismissProgressDialog(ClassicAlertsListFragment.this);
                // A success that reports no deleted ids is treated as a failure. The cast makes
                // the null argument select the SpiceException overload of showErrorToast.
                if (deleted == null || deleted.isEmpty()) {
                    ProgressUtils.showErrorToast(getActivity(), (SpiceException) null, R.string.error_msg_delete_alerts);
                    return;
                }
                // Only the ids the server reports as deleted are removed, both from the Feeds
                // table and from the shown list.
                for (String id : deleted) {
                    FeedsSQLiteHelper.getInstance(getActivity()).getWritableDatabase()
                            .delete("Feeds", "MessageId = ?", new String[] {id});
                    // Walking backwards keeps the indices valid after remove(i), and it also
                    // removes duplicate entries. For example, with matches at 1 and 3, index 3 is
                    // removed first and index 1 still points at the right alert.
                    for (int i = alerts.size() - 1; i >= 0; i--) {
                        if (StringUtils.equals(id, alerts.get(i).getId())) {
                            alerts.remove(i);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), R.string.info_msg_delete_alerts, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onAlertsLoaded(AlertsList newAlerts, boolean fromServer) {
        // Replaces the shown list as a whole. Cached results stop here; only server results are
        // written to the cache and can open the viewer.
        alerts = newAlerts;
        adapter.notifyDataSetChanged();
        if (!fromServer) {
            return;
        }

        // The Integer result is logged as the number of new rows. The Feeds table ignores rows
        // whose MessageId it already holds.
        spiceMgr.execute(new SaveAlertsToCacheRequest(getActivity(), alerts), new RequestListener<Integer>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                TokKnoxLog.e(TAG, "Failed to save alerts to the feed cache, exception: %s", e);
            }

            @Override
            public void onRequestSuccess(Integer inserted) {
                TokKnoxLog.i(TAG, "%d new alerts saved to the feed cache.", inserted);
            }
        });

        // The flag is set before the scan, so a later server load in this instance, or after a
        // restore, never opens the viewer again, even when no alert qualified this time.
        if (!recentAlertsOpened) {
            recentAlertsOpened = true;
            // The leading run of unread alerts sent by others is opened for reading.
            String myId = Session.getCurrent().getUserId();
            int i = 0;
            // The scan stops at the first alert that is read or sent by the current user. For
            // example, with unread-from-other, unread-from-other, read, unread-from-other, i ends
            // at 2 and only the first two alerts are opened.
            while (i < alerts.size() && !alerts.get(i).isRead() && !StringUtils.equals(myId, alerts.get(i).getSenderId())) {
                i++;
            }
            if (i > 0) {
                // subList is a view of alerts, but createIntent turns it into JSON at once, so
                // later changes to alerts do not affect the intent.
                startActivity(BaseViewAlertsActivity.createIntent(getActivity(), ViewAlertsActivity.class,
                        alerts.subList(0, i), R.string.fragment_view_alert_title_recent_alerts));
            }
        }
    }

    /**
     * The alerts of the feed cache for the session's organization and alert group, newest first.
     */
    private AlertsList readFeeds() {
        AlertsList result = new AlertsList();
        Session session = Session.getCurrent();
        // rawQuery arguments are strings, so defaultString turns a null session id into a non-null
        // argument and the limit is passed as text. Newest rows come first, matching the server's
        // order.
        Cursor c = FeedsSQLiteHelper.getInstance(getActivity()).getReadableDatabase().rawQuery(
                "SELECT JsonMessage FROM Feeds WHERE OrgId = ? AND GroupId = ? ORDER BY CreatedTime DESC LIMIT ?",
                new String[] {StringUtils.defaultString(session.getOrgId()),
                        StringUtils.defaultString(session.getAlertGroupId()), String.valueOf(MAX_ALERTS)});
        // The cursor is closed in finally even if a row's JSON fails to parse.
        try {
            while (c.moveToNext()) {
                result.add(gson.fromJson(c.getString(0), Alert.class));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private class AlertsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Before any load, alerts is null and the list shows no rows.
            return alerts != null ? alerts.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return alerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change after reloads and deletes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set on each call; a stale value
            // would otherwise show.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_alert_list_item, parent, false);
            }
            Alert alert = alerts.get(position);
            ((TextView) convertView.findViewById(R.id.subject)).setText(StringUtils.isBlank(alert.getSubject()) ?
                    getString(R.string.fragment_alerts_list_empty_alert_subject) : alert.getSubject());
            ((TextView) convertView.findViewById(R.id.message)).setText(alert.getMessage());
            ((TextView) convertView.findViewById(R.id.time)).setText(DateUtils.getRelativeTimeSpanString(
                    alert.getCreationTime().getMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            // Uses the same rule as the recent-alerts scan: alerts sent by the current user never
            // show as unread.
            boolean unread = !alert.isRead() && !StringUtils.equals(Session.getCurrent().getUserId(), alert.getSenderId());
            convertView.findViewById(R.id.unreadIndicator).setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
            // The audio indicator appears when any part has type audio, compared ignoring case in
            // findAttachmentByType.
            convertView.findViewById(R.id.audioIndicator).setVisibility(
                    alert.findAttachmentByType("audio") != null ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
