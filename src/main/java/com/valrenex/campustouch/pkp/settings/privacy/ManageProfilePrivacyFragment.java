/*
 * Shows the current user's profile fields as a checkbox list, where a tick means the field is
 * visible, and sends the edited policy when Done is picked. onStart loads the user, and
 * onUserLoaded builds the policy and adapter. Row taps toggle visibility on that policy, and
 * update() runs an UpdateProfilePrivacyRequest under a fixed cache key. On success the listener
 * drops the cached user and tells the host activity. Across recreation, the ticked fields and any
 * pending request key go into the bundle, so a new instance can rejoin the request or reapply the
 * ticks.
 */
package com.valrenex.campustouch.pkp.settings.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.profiles.UserProfilePrivacyPolicy;
import com.valrenex.campustouch.pkp.profiles.robospice.request.UpdateProfilePrivacyRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ManageProfilePrivacyFragment extends ListFragment {
  private static final String STATE_KEY_VISIBLE_FIELDS = "StateKey.visibleFields";
  private static final String STATE_KEY_ALL_FIELDS = "StateKey.allFields";
  private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

  /**
   * Holds the host activity, set in onAttach and cleared in onDetach.
   */
  private OnPrivacyUpdatedListener onPrivacyUpdatedListener;

  private SpiceManager spiceMgr;

  private UsersSource usersSource;
  private UsersSource.UsersSourceListener usersSourceListener;

  private PendingRequestListener<ApiResponse> spiceReqListener;

  private User currentUser;
  /**
   * Passed as the second argument to usersSource.load.
   */
  private boolean fromSavedInstanceState;

  /**
   * Field keys restored from saved state, kept only until onUserLoaded applies them to a fresh
   * policy and then nulls them.
   */
  private ArrayList<String> visibleFields;
  private ArrayList<String> allFields;

  /**
   * Non-null while an update request is in flight: update() sets it, and both success and failure
   * clear it. It is saved so a recreated fragment can reattach to the request.
   */
  private String spiceReqCacheKey;

  /**
   * One SpiceManager per instance, started in onStart and stopped in onStop.
   */
  public ManageProfilePrivacyFragment() {
    spiceMgr = new SpiceManager(UserApiService.class);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The host must implement OnPrivacyUpdatedListener; otherwise this cast throws
    // ClassCastException.
    onPrivacyUpdatedListener = (OnPrivacyUpdatedListener) activity;
  }

  @Override
  public void onDetach() {
    onPrivacyUpdatedListener = null;

    super.onDetach();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    fromSavedInstanceState = (savedInstanceState != null);
    if (savedInstanceState != null) {
      visibleFields = savedInstanceState.getStringArrayList(STATE_KEY_VISIBLE_FIELDS);
      allFields = savedInstanceState.getStringArrayList(STATE_KEY_ALL_FIELDS);

      spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
    }

    usersSource = new SpiceUsersSource(getActivity());
    usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
      @Override
      public void onUserLoaded(UsersSource source, User user) {
        currentUser = user;

        ManageProfilePrivacyFragment.this.onUserLoaded();
      }

      @Override
      public void onUserNotFound(UsersSource source, String id) {
        currentUser = null;

        ManageProfilePrivacyFragment.this.onUserNotFound();
      }

      @Override
      public void onUserNotFoundInCache(UsersSource source, String id) {
        // A cache miss triggers a second load of the same id, with false as the flag.
        source.load(id, false);
      }
    };

    spiceReqListener = new PendingRequestListener<ApiResponse>() {

      @Override
      public void onRequestSuccess(ApiResponse result) {
        // A null result and an unsuccessful one both go to onRequestFailure(null), so every
        // non-success case dismisses the progress dialog and shows the error.
        if (result != null) {
          if (result.isSucceeded()) {
            // Cleared first so a later onStart does not try to rejoin a finished request.
            spiceReqCacheKey = null;

            ProgressUtils.dismissProgressDialog(ManageProfilePrivacyFragment.this);

            // Drops the cached copy of the current user so later loads don't return the profile as
            // it was before the update.
            ManageProfilePrivacyFragment.this.usersSource.removeUserCache(Session.getCurrent().getUserId());

            onPrivacyUpdatedListener.onPrivacyUpdated(ManageProfilePrivacyFragment.this);
          } else {
            onRequestFailure(null);
          }
        } else {
          onRequestFailure(null);
        }
      }

      @Override
      public void onRequestFailure(SpiceException spiceException) {
        spiceReqCacheKey = null;

        ProgressUtils.dismissProgressDialog(ManageProfilePrivacyFragment.this);
        if (spiceException != null) spiceException.printStackTrace();
        ProgressUtils.showError(getActivity(), R.string.error_msg_update_failure);

        // A recreated fragment skipped the user load while the request was pending, so it loads
        // the user now to let the user retry.
        if (currentUser == null) usersSource.load(Session.getCurrent().getUserId(), fromSavedInstanceState);
      }

      @Override
      public void onRequestNotFound() {
        // Reached when addListenerIfPending finds no running request, for example because it
        // finished while the fragment was stopped. Reading the stored result with ALWAYS_RETURNED
        // still delivers it to this listener.
        spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
      }
    };
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The adapter is null until the user has loaded, and then no field lists are saved.
    PolicyAdapter adapter = (PolicyAdapter) getListAdapter();
    if (adapter != null) {
      ArrayList<String> visible = new ArrayList<>();
      ArrayList<String> all = new ArrayList<>();

      UserProfilePrivacyPolicy policy = adapter.getPolicy();
      // Every field key goes into all and ticked ones also into visible; with fields A, B, C and
      // only B visible, all is [A, B, C] and visible is [B].
      for (Pair<String, String> pair : policy.getFields()) {
        all.add(pair.first);

        if (policy.isVisible(currentUser, pair.first)) visible.add(pair.first);
      }

      outState.putStringArrayList(STATE_KEY_VISIBLE_FIELDS, visible);
      outState.putStringArrayList(STATE_KEY_ALL_FIELDS, all);
    }

    // Saved only while a request is pending.
    if (spiceReqCacheKey != null) outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);
  }

  @Override
  public void onStart() {
    super.onStart();

    usersSource.addListener(usersSourceListener);
    ((SpiceUsersSource) usersSource).start();
    spiceMgr.start(getActivity());

    // With a pending request, the fragment rejoins it and skips the user load. Otherwise it loads
    // the user only if this instance has none yet, so a plain stop and start keeps the current
    // list.
    if (spiceReqCacheKey != null) {
      spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
    } else if (currentUser == null) {
      usersSource.load(Session.getCurrent().getUserId(), fromSavedInstanceState);
    }
  }

  @Override
  public void onStop() {
    // Tears down in reverse order of onStart.
    spiceMgr.shouldStop();

    ((SpiceUsersSource) usersSource).stop();
    usersSource.removeListener(usersSourceListener);

    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ListView list = getListView();
    list.setDivider(null);
    list.setDividerHeight(0);

    // Add material list padding
    if (list.getHeaderViewsCount() == 0) {
      list.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, list, false), null, false);
    }
    if (list.getFooterViewsCount() == 0) {
      list.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, list, false), null, false);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.simple_done, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Done shows only once an adapter exists, that is after the user loaded. onUserLoaded and
    // onUserNotFound invalidate the menu so this runs again.
    menu.findItem(R.id.action_done).setVisible(getListAdapter() != null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    if (R.id.action_done == item.getItemId()) {
      update();

      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onListItemClick(ListView list, View view, int position, long id) {
    ((PolicyAdapter) getListAdapter()).toggleFieldVisibility(position - list.getHeaderViewsCount());
  }

  /**
   * Builds a fresh policy from the user, then reapplies saved ticks only to fields present in
   * allFields. Fields not in the saved list keep the policy's own state. Example: allFields [A,
   * B], visibleFields [B] and policy fields A, B, C give A hidden, B visible, C unchanged.
   */
  private void onUserLoaded() {
    UserProfilePrivacyPolicy policy = UserProfilePrivacyPolicy.forUser(getActivity(), currentUser);
    if (visibleFields != null && allFields != null) {
      for (Pair<String, String> pair : policy.getFields()) {
        if (allFields.contains(pair.first)) {
          policy.setVisible(currentUser, pair.first, visibleFields.contains(pair.first));
        }
      }

      // Cleared so a later reload does not reapply stale ticks.
      visibleFields = null;
      allFields = null;
    }

    setListAdapter(new PolicyAdapter(currentUser, policy));
    setListShown(true);

    getActivity().supportInvalidateOptionsMenu();
  }

  private void onUserNotFound() {
    // Without an adapter the list stays hidden and Done is hidden after the menu refresh.
    setListAdapter(null);

    setListShown(false);
    ProgressUtils.showError(getActivity(), R.string.error_msg_user_not_found);

    getActivity().supportInvalidateOptionsMenu();
  }

  private void update() {
    ProgressUtils.dismissCurrentSnackbar();
    ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_privacy);

    // A fixed key, so a recreated fragment can find the same request through the saved key.
    spiceReqCacheKey = "UpdatePrivacy";

    try {
      // Clears a previous run's stored result so onRequestNotFound cannot pick it up. The wait is
      // capped at one second and a failure is only logged.
      spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey).get(1, TimeUnit.SECONDS);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Needs a loaded user and adapter, which is why Done is hidden until then. ALWAYS_EXPIRED
    // makes the request go to the network rather than reuse stored data.
    spiceMgr.execute(
        new UpdateProfilePrivacyRequest(currentUser, ((PolicyAdapter) getListAdapter()).getPolicy()),
        spiceReqCacheKey,
        DurationInMillis.ALWAYS_EXPIRED,
        spiceReqListener);
  }

  /**
   * Adapter over policy.getFields(): each row's checkbox shows the pair's second value as its
   * label and is checked when the policy marks the pair's key visible. It holds the same policy
   * object that update() sends, so toggles here are what gets posted.
   */
  private static class PolicyAdapter extends BaseAdapter {
    private User user;
    private UserProfilePrivacyPolicy policy;
    private List<Pair<String, String>> fields;

    public PolicyAdapter(@NonNull User user, @NonNull UserProfilePrivacyPolicy policy) {
      super();

      this.user = user;
      this.policy = policy;
      this.fields = policy.getFields();
    }

    @NonNull
    public UserProfilePrivacyPolicy getPolicy() {
      return policy;
    }

    /**
     * Flips the field's visibility on the shared policy, redraws the rows and returns the new
     * state.
     */
    public boolean toggleFieldVisibility(int position) {
      String key = fields.get(position).first;
      if (policy.isVisible(user, key)) {
        policy.setVisible(user, key, false);
      } else {
        policy.setVisible(user, key, true);
      }

      notifyDataSetChanged();

      return policy.isVisible(user, key);
    }

    @Override
    public int getCount() {
      return fields.size();
    }

    @Override
    public Object getItem(int position) {
      return fields.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are inflated once. The checkbox is made non-focusable and non-clickable so taps reach
      // the list row, and onListItemClick does the toggle. Storing it as the tag avoids
      // findViewById on reuse.
      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_manage_profile_privacy_list_item, parent, false);

        CheckBox checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        checkBox.setClickable(false);

        convertView.setTag(checkBox);
      }

      CheckBox checkBox = (CheckBox) convertView.getTag();
      // Text and checked state are set on every bind, so recycled rows never show another field's
      // state.
      checkBox.setText(fields.get(position).second);
      checkBox.setChecked(policy.isVisible(user, fields.get(position).first));

      return convertView;
    }
  }

  /**
   * Implemented by the host activity and called when the server reports a successful update.
   */
  public interface OnPrivacyUpdatedListener {
    void onPrivacyUpdated(@NonNull ManageProfilePrivacyFragment fragment);
  }
}
