/*
 * Shows the session's alert list and lets the user open alerts, select several, and mark them read
 * or delete them. An alerts source fills `alerts` through its listener, and onAlertsLoaded then
 * builds or refreshes the adapter. A priority broadcast receiver reloads the list when a new alert
 * arrives for the session's alert group. Mark-read and delete run as SpiceManager requests under a
 * fixed cache key. That key and the op code are saved in instance state, so onStart can reattach a
 * MyRequestListener to a pending request or read its cached result. The source and SpiceManager
 * run from onStart to onStop, and the receiver from onResume to onPause.
 */
package com.valrenex.gps.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.alerts.model.AlertListItem;
import com.valrenex.tokknox.alerts.model.AlertsList;
import com.valrenex.tokknox.alerts.model.AlertsSource;
import com.valrenex.tokknox.alerts.robospice.AlertsApiService;
import com.valrenex.tokknox.alerts.robospice.model.SpiceAlertsSource;
import com.valrenex.tokknox.messaging.robospice.request.DeleteMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.UpdateReadStatusRequest;
import com.valrenex.tokknox.notification.NewMessageBroadcast;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.widget.LoadMoreButton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Recent alerts ListFragment.
 */
public class AlertListFragment extends ListFragment {

    /**
     * Request code used for every ViewAlertActivity launch; onActivityResult handles only results
     * that carry it.
     */
    private static final int REQ_CODE_VIEW_ALERT = 2;
    private static final String TAG = "AlertListFragment";

    /**
     * Instance-state keys; the alert list and the selected IDs are stored as Gson JSON strings.
     */
    private static final String STATE_KEY_REQUEST_CACHE_KEY = "StateKey.RequestCacheKey";
    private static final String STATE_KEY_REQUEST_OP_CODE = "StateKey.reqOpCode";
    private static final String STATE_KEY_SELECTED_ALERT_IDS = "StateKey.SelectedAlertIds";
    private static final String STATE_KEY_ALERTS = "StateKey.alerts";

    /**
     * Created with the fragment, so it exists before onStart starts it and onStop asks it to stop.
     */
    private SpiceManager spiceMgr = new SpiceManager(AlertsApiService.class);
    /**
     * Created lazily, the first time onCreate or onSaveInstanceState needs to convert JSON.
     */
    private Gson gson;
    private AlertsSource alertsSource;
    private AlertsSource.AlertsSourceListener alertsSourceListener;
    private BroadcastReceiver newAlertBroadcastReceiver;
    private IntentFilter newAlertBroadcastIntentFilter;

    private AlertsAdapter adapter;
    private LoadMoreButton footerView;
    /**
     * Cache key of the in-flight mark-read or delete request; it is null when none is pending and
     * is cleared by MyRequestListener on success or failure.
     */
    private String reqCacheKey;
    /**
     * -1 when no request is pending; otherwise one of the MyRequestListener op codes.
     */
    private int reqOpCode = -1;
    /**
     * Null means the list must be loaded; refresh and onActivityResult set it to null to force a
     * reload.
     */
    private AlertsList alerts;

    /**
     * Non-null while the contextual action bar is shown; while it is shown, item taps toggle
     * selection instead of opening the alert.
     */
    private ActionMode actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            reqCacheKey = savedInstanceState.getString(STATE_KEY_REQUEST_CACHE_KEY);
            // Defaults to -1 when no pending request was saved.
            reqOpCode = savedInstanceState.getInt(STATE_KEY_REQUEST_OP_CODE, -1);

            String json = savedInstanceState.getString(STATE_KEY_ALERTS);
            if (json != null) {
                if (gson == null) {
                    gson = new Gson();
                }
                alerts = gson.fromJson(json, AlertsList.class);
            }

            Set<String> selectedAlertIds = null;
            json = savedInstanceState.getString(STATE_KEY_SELECTED_ALERT_IDS);
            if (json != null) {
                if (gson == null) {
                    gson = new Gson();
                }
                Type type = new TypeToken<Set<String>>() {}.getType();
                selectedAlertIds = gson.fromJson(json, type);
            }

            // The adapter is rebuilt only when a list was saved; if the saved selection is not
            // empty, updateContextualActionBar restarts the action mode. onViewCreated attaches
            // the adapter once the list view exists.
            if (alerts != null) {
                adapter = new AlertsAdapter();
                adapter.setAlerts(alerts, selectedAlertIds);
                updateContextualActionBar();
            }
        }

        alertsSource = new SpiceAlertsSource(getActivity());
        alertsSourceListener = new AlertsSource.SimpleAlertsSourceListener() {

            @Override
            public void onAlertsLoaded(AlertsSource source, AlertsList alerts) {
                // Set only when the fragment had no list before this delivery; a second load of
                // the first 10 items, with false as the third argument, then follows the display
                // of the first result.
                boolean furtherFetch = false;

                if (AlertListFragment.this.alerts == null) {
                    furtherFetch = true;
                }
                // Assigned before onAlertsLoaded runs, because that method reads the field.
                AlertListFragment.this.alerts = alerts;
                AlertListFragment.this.onAlertsLoaded();

                if (furtherFetch) {
                    source.load(0, 10, false);
                }
            }

            @Override
            public void onAlertsNotFoundInCache(AlertsSource source) {
                // Data not found in cache. Let's load it from network.
                TokKnoxLog.i(TAG, "Alerts list not found in cache. Let's load from network.");
                // Requests the first 10 when nothing is shown; otherwise the shown count plus 10,
                // so with 20 rows this calls load(0, 30, false).
                if (AlertListFragment.this.alerts == null) {
                    source.load(0, 10, false);
                } else {
                    source.load(0, AlertListFragment.this.getListAdapter().getCount() + 10, false);
                }
            }

            @Override
            public void onAlertsFailedToLoad(AlertsSource source, Exception ex) {
                // Clears the loading state set by a load-more tap, so the footer can be tapped again.
                footerView.setLoading(false);
                Toast.makeText(AlertListFragment.this.getActivity(), R.string.error_msg_load_alerts, Toast.LENGTH_LONG).show();
            }
        };
        ((SpiceAlertsSource)alertsSource).setAlertsGroupId(Session.getCurrent().getAlertGroupId());

        newAlertBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The recipient extra is compared with the session's alert group ID; broadcasts
                // for any other recipient are left for lower-priority receivers.
                String recipientId = intent.getStringExtra("Extras.recipientId");

                if (StringUtils.equals(recipientId, Session.getCurrent().getAlertGroupId())) {
                    if (AlertListFragment.this.alerts != null) {
                        // Reloads one more than the current size, so with 15 alerts it calls
                        // load(0, 16) to make room for the new one. abortBroadcast stops the
                        // ordered broadcast from reaching lower-priority receivers.
                        alertsSource.load(0, AlertListFragment.this.alerts.size() + 1);
                        abortBroadcast();

                        // Play notification sound.
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(AlertListFragment.this.getActivity(), notification);
                        if (r != null) {
                            r.play();
                        }

                    } else {
                        // The broadcast is consumed even before the list has loaded, but nothing
                        // is reloaded and no sound plays.
                        abortBroadcast();
                    }
                }
            }
        };
        newAlertBroadcastIntentFilter = new IntentFilter(NewMessageBroadcast.getIntentAction(getActivity()));
        // Priority 100 lets this receiver run ahead of lower-priority receivers of the ordered
        // broadcast, which is what gives abortBroadcast its effect.
        newAlertBroadcastIntentFilter.setPriority(100);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Load more button.
        ListView list = getListView();
        footerView = new LoadMoreButton(view.getContext());
        footerView.setText(getString(R.string.button_load_more_text));
        // Added as selectable so that taps on the footer reach onListItemClick, which treats them
        // as load-more requests.
        list.addFooterView(footerView, null, true);

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Following check is to filter out header and footer clicks.
                boolean ret = false;
                int numItems = getListAdapter().getCount();
                int numHeaders = ((ListView)parent).getHeaderViewsCount();
                // List positions run headers, then items, then the footer; with no headers and 5
                // items, positions 0 to 4 are alerts and position 5 is the footer.
                if (position < numHeaders || position >= numItems + numHeaders) {
                    // Do nothing if long click on header or footer.
                } else if (actionMode == null) {
                    // A long click starts selection only when no action mode is active; during the
                    // mode it returns false and plain taps toggle selection instead.
                    adapter.toggleSelection(position);
                    updateContextualActionBar();
                    ret = true;
                }
                return ret;
            }
        });

        // An adapter restored in onCreate can only be attached here, once the list view exists.
        if (getListAdapter() == null && adapter != null) {
            setListAdapter(adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The op code is saved only together with a pending key, since it means nothing without
        // one.
        if (reqCacheKey != null) {
            outState.putString(STATE_KEY_REQUEST_CACHE_KEY, reqCacheKey);
            outState.putInt(STATE_KEY_REQUEST_OP_CODE, reqOpCode);
        }

        // The selection is saved only while the action mode is active, because ending the mode
        // clears the selection anyway.
        if (actionMode != null) {
            if (gson == null) {
                gson = new Gson();
            }
            outState.putString(STATE_KEY_SELECTED_ALERT_IDS, gson.toJson(adapter.getSelectedAlertIds()));
        }

        if (alerts != null) {
            if (gson == null) {
                gson = new Gson();
            }
            outState.putString(STATE_KEY_ALERTS, gson.toJson(alerts));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered before the source starts, so no load result is missed.
        alertsSource.addListener(alertsSourceListener);
        ((SpiceAlertsSource)alertsSource).start();
        spiceMgr.start(getActivity());

        // Three paths: reattach to a pending request, load the first 10 alerts when none are held,
        // or re-render the list already held.
        if (reqCacheKey != null) {
            // If the request is no longer pending, the listener's onRequestNotFound falls back to
            // the cache lookup.
            spiceMgr.addListenerIfPending(StringSet.class, reqCacheKey, new MyRequestListener(reqOpCode));

        } else if (alerts == null) {
            alertsSource.load(0, 10, true);

        } else {
            onAlertsLoaded();
        }

        if (adapter != null) {
            adapter.start(getActivity());
        }
    }

    @Override
    public void onStop() {
        // Teardown runs in the reverse order of onStart.
        if (adapter != null) {
            adapter.stop(getActivity());
        }
        spiceMgr.shouldStop();
        ((SpiceAlertsSource)alertsSource).stop();
        alertsSource.removeListener(alertsSourceListener);

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is active only while the fragment is resumed and is unregistered in
        // onPause.
        getActivity().registerReceiver(newAlertBroadcastReceiver, newAlertBroadcastIntentFilter);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(newAlertBroadcastReceiver);

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_VIEW_ALERT == requestCode) {
            // Check if something changed in ViewAlertActivity and requires refresh now.
            if (ViewAlertActivity.RESULT_ALERT_READ_STATUS_UPDATED == resultCode) {
                alerts = null;
                setListShown(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Following check is to make sure not header or footer click.
        int numItems = getListAdapter().getCount();
        int numHeaders = l.getHeaderViewsCount();
        // Uses the same position arithmetic as the long-click listener to tell headers, items and
        // the footer apart.
        if (position < numHeaders) {
            // Ignore since this is header.
        } else if (position >= numItems + numHeaders) {
            // The footer is the load-more button. The loading flag blocks duplicate requests until
            // onAlertsLoaded or onAlertsFailedToLoad resets it.
            if (!footerView.isLoading()) {
                footerView.setLoading(true);
                // Reloads from the start with 10 more rows; with 10 shown this calls load(0, 20).
                alertsSource.load(0, getListAdapter().getCount() + 10);
            }
        } else {
            if (actionMode == null) {
                // A single-ID list; the automatic opening in onAlertsLoaded uses the same extra
                // with several IDs.
                ArrayList<String> alertMessageIds = new ArrayList<>(1);
                alertMessageIds.add(((AlertListItem)adapter.getItem(position)).getId());
                Intent intent = new Intent(getActivity(), ViewAlertActivity.class)
                    .putExtra(ViewAlertActivity.INTENT_KEY_ALERT_MESSAGE_IDS, alertMessageIds);
                startActivityForResult(intent, REQ_CODE_VIEW_ALERT);
            } else {
                adapter.toggleSelection(position);
                updateContextualActionBar();
            }
        }
    }

    /**
     * Hides the list until the next load completes, because only onAlertsLoaded calls
     * setListShown(true).
     */
    public void refresh() {
        alerts = null;
        setListShown(false);
    }

    /**
     * The first call creates, starts and attaches the adapter and may open unread alerts; later
     * calls swap in the new list and keep the current selection.
     */
    private void onAlertsLoaded() {
        if (adapter == null) {
            adapter = new AlertsAdapter();
            adapter.setAlerts(alerts, null);
            adapter.start(getActivity());
            setListAdapter(adapter);

            // Check for unread messages and open for view.
            int numAlerts = alerts.size();
            int i = 0;
            boolean stop = false;
            ArrayList<String> autoPlayIds = null;
            String myId = Session.getCurrent().getUserId();
            // Scans from the top and collects consecutive alerts that are unread and not sent by
            // this user, stopping at the first read or own alert. For [unread, unread, read,
            // unread] the first two IDs open in ViewAlertActivity.
            while (i < numAlerts && !stop) {
                AlertListItem alert = alerts.get(i);
                if (alert.isRead() || StringUtils.equals(alert.getSenderId(), myId)) {
                    stop = true;
                } else {
                    if (autoPlayIds == null) {
                        autoPlayIds = new ArrayList<>();
                    }
                    autoPlayIds.add(alert.getId());
                    i++;
                }
            }
            if (autoPlayIds != null) {
                Intent intent = new Intent(getActivity(), ViewAlertActivity.class)
                        .putExtra(ViewAlertActivity.INTENT_KEY_ALERT_MESSAGE_IDS, autoPlayIds)
                        .putExtra(ViewAlertActivity.INTENT_KEY_ACTIVITY_TITLE_RES_ID, R.string.fragment_view_alert_title_recent_alerts);
                startActivityForResult(intent, REQ_CODE_VIEW_ALERT);
            }
        } else {
            // The selection is carried over so that a reload during the action mode does not drop
            // the checked rows.
            Set<String> selectedIds = adapter.getSelectedAlertIds();
            adapter.setAlerts(alerts, selectedIds);
        }
        // Clears the loading state set by a load-more tap and shows the list that a refresh had
        // hidden.
        footerView.setLoading(false);
        setListShown(true);
    }

    /**
     * Shows or hides contextual action bar based on number of selected alerts.
     */
    private void updateContextualActionBar() {
        int selectedCount = 0;
        Set<String> selectedIds = adapter.getSelectedAlertIds();
        if (selectedIds != null) {
            selectedCount = selectedIds.size();
        }

        // The mode starts on the first selection and its title is reformatted on every change;
        // with 3 selected, the count format string receives 3.
        if (selectedCount > 0) {
            if (actionMode == null) {
                actionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(actionModeCallback);
            }
            actionMode.setTitle(String.format(getResources().getString(
                    R.string.contextual_action_bar_selected_count), selectedCount));
        } else {
            if (actionMode != null) {
                // Finishing triggers onDestroyActionMode, which clears the selection and nulls
                // actionMode.
                actionMode.finish();
            }
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needs no update.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the mode ends, whether from an action, the back key or an empty
            // selection, so no stale selection remains.
            adapter.clearSelectedAlertIds();
            actionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_fragment_alert_list_contextual, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = true;

            if (R.id.action_mark_as_read == item.getItemId()) {
                // The selected IDs are read before finish clears them in onDestroyActionMode.
                markAlertsRead(adapter.getSelectedAlertIds());
                actionMode.finish();

            } else if (R.id.action_delete == item.getItemId()) {
                deleteAlerts(adapter.getSelectedAlertIds());
                actionMode.finish();

            } else if (R.id.action_select_all == item.getItemId()) {
                // Select-all keeps the mode open and only updates the count in the title.
                adapter.selectAllAlerts();
                updateContextualActionBar();

            } else {
                ret = false;
            }

            return ret;
        }
    };

    /**
     * Alerts sent by this user are dropped locally through forget and list removal, with no server
     * call; the others go to a DeleteMessagesRequest. If {a, b, c} are selected and a is this
     * user's, a is removed at once and the request carries {b, c}.
     */
    private void deleteAlerts(Set<String> alertIds) {
        String myId = Session.getCurrent().getUserId();
        StringSet myAlertIds = null;
        // Counts down as selected IDs are found, so the loop ends at the last selected alert
        // instead of scanning the whole list.
        int numRemainingAlerts = alertIds.size();
        for (AlertListItem alert : alerts) {
            if (alertIds.contains(alert.getId())) {
                if (StringUtils.equals(myId, alert.getSenderId())) {
                    if (myAlertIds == null) {
                        myAlertIds = new StringSet();
                    }
                    myAlertIds.add(alert.getId());
                }
                numRemainingAlerts--;
            }
            if (numRemainingAlerts == 0) {
                break;
            }
        }

        StringSet remainingAlertIds = new StringSet(alertIds);
        if (myAlertIds != null) {
            remainingAlertIds.removeAll(myAlertIds);
            alertsSource.forget(myAlertIds);
            alerts.removeItemsWithIds(myAlertIds);
            // Refreshes the rows right away; the action-mode finish that follows clears the
            // selection.
            adapter.setAlerts(alerts, adapter.getSelectedAlertIds());
        }

        if (remainingAlertIds.size() > 0) {
            // The dialog is dismissed by MyRequestListener on success or failure.
            ProgressUtils.showProgressDialog(this, R.string.progress_msg_delete_alerts);

            reqCacheKey = "DeleteAlerts";
            // Clears any earlier result under the fixed key, so the cache lookup in
            // onRequestNotFound cannot return an old delete's result; it waits at most one second,
            // and a failure is only printed.
            Future<?> removeFromCachePromise = spiceMgr.removeDataFromCache(StringSet.class, reqCacheKey);
            try {
                removeFromCachePromise.get(1, TimeUnit.SECONDS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            reqOpCode = MyRequestListener.OP_CODE_DELETE_ALERTS;
            // ALWAYS_EXPIRED keeps any cached value from being treated as fresh, so the request
            // itself runs.
            spiceMgr.execute(new DeleteMessagesRequest(remainingAlertIds), reqCacheKey, DurationInMillis.ALWAYS_EXPIRED, new MyRequestListener(reqOpCode));
        } else {
            Toast.makeText(getActivity(), R.string.info_msg_delete_alerts, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skips alerts that are already read or were sent by this user and sends the rest; unlike
     * delete, nothing changes locally until the response arrives. If {a, b} are selected and a is
     * already read, only {b} is sent.
     */
    private void markAlertsRead(Set<String> alertIds) {
        String myId = Session.getCurrent().getUserId();
        LinkedList<String> myOrReadAlertIds = null;
        for (AlertListItem alert : alerts) {
            if (alertIds.contains(alert.getId())) {
                if (alert.isRead() || StringUtils.equals(myId, alert.getSenderId())) {
                    if (myOrReadAlertIds == null) {
                        myOrReadAlertIds = new LinkedList<>();
                    }
                    myOrReadAlertIds.add(alert.getId());
                }
            }
        }

        StringSet remainingAlertIds = new StringSet(alertIds);
        if (myOrReadAlertIds != null) {
            remainingAlertIds.removeAll(myOrReadAlertIds);
        }

        if (remainingAlertIds.size() > 0) {
            ProgressUtils.showProgressDialog(this, R.string.progress_msg_mark_alerts_read);

            reqCacheKey = "MarkAlertsRead";
            Future<?> removeFromCachePromise = spiceMgr.removeDataFromCache(StringSet.class, reqCacheKey);
            try {
                removeFromCachePromise.get(1, TimeUnit.SECONDS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            reqOpCode = MyRequestListener.OP_CODE_MARK_ALERTS_READ;
            spiceMgr.execute(new UpdateReadStatusRequest(remainingAlertIds, true), reqCacheKey, DurationInMillis.ALWAYS_EXPIRED,
                    new MyRequestListener(reqOpCode));
        } else {
            Toast.makeText(getActivity(), R.string.info_msg_mark_alerts_read, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The op code chooses which list update and which messages apply to a result.
     */
    private class MyRequestListener implements PendingRequestListener<StringSet> {

        public static final int OP_CODE_MARK_ALERTS_READ = 0;
        public static final int OP_CODE_DELETE_ALERTS = 1;
        private int opCode;

        public MyRequestListener(int opCode) {
            this.opCode = opCode;
        }

        @Override
        public void onRequestFailure(SpiceException ex) {
            // Clearing the key stops onStart from reattaching to a finished request.
            reqCacheKey = null;
            reqOpCode = -1;

            ProgressUtils.dismissProgressDialog(AlertListFragment.this);

            if (ex != null) {
                ex.printStackTrace();
            }

            ProgressUtils.showErrorToast(getActivity(), ex, (OP_CODE_MARK_ALERTS_READ == opCode) ?
                    R.string.error_msg_mark_alerts_read : R.string.error_msg_delete_alerts);
        }

        @Override
        public void onRequestSuccess(StringSet result) {
            // A null result is handed to onRequestFailure(null), so both paths clear state and
            // show the error toast.
            if (result != null) {
                reqCacheKey = null;
                reqOpCode = -1;

                ProgressUtils.dismissProgressDialog(AlertListFragment.this);

                // A non-empty result's IDs are applied to the list, while an empty set is reported
                // with the operation's error toast.
                if (result.size() > 0) {
                    // Following bool value is for performance improvement such that don't update adapter when not required.
                    boolean updated =
                            (OP_CODE_MARK_ALERTS_READ == opCode && alerts.updateReadStatusOfItems(result, true))
                            || (OP_CODE_DELETE_ALERTS == opCode && alerts.removeItemsWithIds(result));
                    // The adapter is reset only when the list really changed, and with a null
                    // selection.
                    if (updated) {
                        adapter.setAlerts(alerts, null);
                    }
                    Toast.makeText(getActivity(), (OP_CODE_MARK_ALERTS_READ == opCode) ?
                            R.string.info_msg_mark_alerts_read : R.string.info_msg_delete_alerts, Toast.LENGTH_SHORT).show();
                } else {
                    ProgressUtils.showErrorToast(getActivity(), (SpiceException) null, (OP_CODE_MARK_ALERTS_READ == opCode) ?
                            R.string.error_msg_mark_alerts_read : R.string.error_msg_delete_alerts);
                }

            } else {
                // Logged before onRequestFailure clears reqCacheKey, so the key still appears in
                // the message.
                TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", reqCacheKey);
                onRequestFailure(null);
            }
        }

        /**
         * Called when no request with reqCacheKey is pending, so the result may already be in the
         * cache. ALWAYS_RETURNED accepts a value of any age, and the lookup reports back through
         * this listener. The delete or mark-read result is then applied even if the request
         * finished while the fragment was stopped.
         */
        @Override
        public void onRequestNotFound() {
            // Called when no request with reqCacheKey is pending, so the result may already be in
            // the cache. ALWAYS_RETURNED asks for any age, and the lookup reports back through this
            // listener. The deleted or marked-read state is then applied even if the request
            // finished while the fragment was stopped.
            spiceMgr.getFromCache(StringSet.class, reqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
        }
    }
}
