/*
 * Runs the app's home screen: on a fresh start it checks Google Play services and the current
 * Session, sending users without an organization to sign-in and otherwise placing a dashboard
 * fragment under a fixed tag. Back presses, bookmark picks and settings results are later routed
 * to that tagged fragment. Navigation, sign-out, update-dialog and notice callbacks all land here
 * through listener interfaces. Sign-out runs as a RoboSpice request whose cache key is kept in a
 * field and in saved state, so onStart can reattach the listener after the activity is recreated.
 * The spice manager and notice source run only between onStart and onStop, and update checks on
 * resume are throttled through timestamps in private preferences.
 */
package com.valrenex.campustouch.pkp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.campustouch.navigation.GreekLifeHomeFragment;
import com.valrenex.campustouch.pkp.alerts.AlertsListActivity;
import com.valrenex.campustouch.pkp.navigation.Dashboard;
import com.valrenex.campustouch.pkp.profiles.ProfilesActivity;
import com.valrenex.campustouch.pkp.settings.PkpSettingsActivity;
import com.valrenex.gps.calendar.FlightCalendarActivity;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.calendar.CalendarModule;
import com.valrenex.tokknox.contacts.ContactsModule;
import com.valrenex.tokknox.dashboard.HomeFragment;
import com.valrenex.tokknox.dashboard.NavigationFragment;
import com.valrenex.tokknox.google.GooglePlayCheck;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.messaging.MessagingModule;
import com.valrenex.tokknox.notification.NewMessageHandlerService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.ui.BookmarksDialog;
import com.valrenex.tokknox.ui.ConfirmSignOutDialog;
import com.valrenex.tokknox.update.AppNoticeSource;
import com.valrenex.tokknox.update.AppUpdateDialogFragment;
import com.valrenex.tokknox.update.robospice.SpiceAppNoticeSource;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.LogOutRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.wallpaper.WallpaperFragment;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements six listener interfaces so that navigation, sign-out dialog, bookmark, wallpaper,
 * update-dialog and notice callbacks all end in this one activity.
 */
public class HomeActivity extends TokKnoxActivity implements NavigationFragment.NavigationListener, ConfirmSignOutDialog.DecisionListener, BookmarksDialog.OnBookmarkSelectedListener, WallpaperFragment.OnWallpaperLoadedListener, AppUpdateDialogFragment.OnConfirmationListener, AppNoticeSource.AppNoticeListener {

    private static final String TAG = "GpsHomeActivity";

    /**
     * Shared by the profiles and settings screens, so a RESULT_OK from either one makes
     * onActivityResult tell the home fragment that settings changed.
     */
    private static final int REQ_CODE_SETTINGS = 12346;

    /**
     * Used when adding the dashboard fragment and when looking it up again for back presses,
     * bookmarks, settings results and removal after sign-out.
     */
    private static final String FRAGMENT_TAG_HOME = "HomeFragment";
    private static final String FRAGMENT_TAG_SIGN_OUT = "SignOutDialog";
    /**
     * Bundle key under which a pending sign-out cache key survives recreation.
     */
    private static final String STATE_KEY_SIGN_OUT_REQ_CACHE_KEY = "GpsHomeAct.signOutReqCacheKey";

    /**
     * Bound to UserApiService; requests can only be executed or reattached between start in
     * onStart and shouldStop in onStop.
     */
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    /**
     * Non-null only while a sign-out request is outstanding: it is set in onSignOut, cleared on
     * success or failure, restored from saved state, and read in onStart to reattach.
     */
    private String signOutReqCacheKey;
    /**
     * Created once per activity instance and used both to execute and to reattach, so a result
     * reaches the current instance even after recreation.
     */
    private PendingRequestListener<ApiResponse> signOutReqListener;

    private AppNoticeSource appNoticeSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Set default values for settings
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // onStart and onStop cast this to SpiceAppNoticeSource, so assigning another
        // AppNoticeSource implementation would make those casts fail.
        appNoticeSource = new SpiceAppNoticeSource();

        // Must exist before onStart, which may reattach it to a pending request restored from
        // saved state.
        signOutReqListener = new PendingRequestListener<ApiResponse>() {

            @Override
            public void onRequestFailure(SpiceException e) {
                // Clearing the key first keeps onStart from reattaching to a finished request and
                // keeps it out of saved state.
                signOutReqCacheKey = null;

                // Only a NoNetworkException picks the no-network toast; any other exception, or
                // the null passed in for an unsuccessful response, gives the generic sign-out
                // failure message.
                boolean isNoNetworkError = false;
                if (e != null) {
                    e.printStackTrace();
                    if (e instanceof NoNetworkException) {
                        isNoNetworkError = true;
                    }
                }

                ProgressUtils.dismissProgressDialog(HomeActivity.this);

                Toast.makeText(HomeActivity.this, isNoNetworkError ? R.string.error_msg_no_network : R.string.error_msg_sign_out_failure, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestSuccess(ApiResponse result) {
                signOutReqCacheKey = null;

                // A response that arrives but does not report success goes through the failure
                // path with a null exception.
                if (result != null && result.isSucceeded()) {
                    // The dashboard fragment is removed so that no home content remains in this
                    // activity once the session is gone.
                    Fragment frag = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_HOME);
                    if (frag != null) {
                        getSupportFragmentManager().beginTransaction().remove(frag).commit();
                    }

                    // Cancel notifications
                    NotificationManager notiMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    notiMgr.cancel(NewMessageHandlerService.NOTIFICATION_ID);

                    // Clearing the session makes the checks in onCreate, onResume, onNewIntent and
                    // onSignOutRequested treat the user as signed out from now on.
                    Session.setCurrent(HomeActivity.this, null);

                    ProgressUtils.dismissProgressDialog(HomeActivity.this);
                    startActivity(new Intent(HomeActivity.this, SignInActivity.class));

                } else {
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestNotFound() {
                // Called when addListenerIfPending finds no running request, for instance one that
                // finished while the activity was stopped; the result is then looked up in the
                // cache under the same key and delivered to this same listener.
                spiceMgr.getFromCache(ApiResponse.class, signOutReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }
        };

        // Only a fresh start runs the checks and adds the fragment; on recreation the fragment
        // manager restores the fragment itself and only the sign-out key needs restoring.
        if (savedInstanceState == null) {

            if (GooglePlayCheck.isGooglePlayServicesAvailable(this)) {

                Session current = Session.getCurrent();
                // A missing session or organization id sends the user to sign-in without finishing
                // this activity and without adding the home fragment.
                if (current == null || current.getOrgId() == null) {
                    TokKnoxLog.i(TAG, "Current user is null or has not signed in to an organization. Redirecting to sign in screen...");
                    startActivity(new Intent(this, SignInActivity.class));


                } else {
                    // The analytics service is looked up by name; if it is missing, the launch
                    // event is skipped.
                    AnalyticsService analyticsService = (AnalyticsService)((TokKnoxApplication)getApplication()).getService("Analytics");
                    if (analyticsService != null) {
                        analyticsService.recordEvent("app", "launch", null);
                    }

                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, GreekLifeHomeFragment.newInstance(Dashboard.getDefault(this)), FRAGMENT_TAG_HOME).commit();
                }

            } else {
                // Without Play services nothing is added, so the fragment container stays empty.
                TokKnoxLog.w(TAG, "Google Play services unavilable!");
            }

        } else {

            signOutReqCacheKey = savedInstanceState.getString(STATE_KEY_SIGN_OUT_REQ_CACHE_KEY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requires only a session, not an organization id, before checking for updates.
        if (GooglePlayCheck.isGooglePlayServicesAvailable(this)) {

            Session current = Session.getCurrent();
            if (current != null) {
                // Check for app update
                checkForAppUpdate();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is added before the source starts and removed only after it stops, so
        // notices arrive only while the activity is started.
        appNoticeSource.addListener(this);
        ((SpiceAppNoticeSource)appNoticeSource).start(this);

        spiceMgr.start(this);
        // Reattaches only if a sign-out was in flight when the activity stopped or was recreated.
        if (signOutReqCacheKey != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, signOutReqCacheKey, signOutReqListener);
        }
    }

    @Override
    protected void onStop() {

        // Stopping here matches start in onStart; the cache key stays set so the next onStart can
        // pick the request up again.
        spiceMgr.shouldStop();
        ((SpiceAppNoticeSource)appNoticeSource).stop();
        appNoticeSource.removeListener(this);

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For request code 1331 the result is only logged and the activity finishes whatever the
        // outcome.
        switch (requestCode) {

            case 1331:
                TokKnoxLog.i(TAG, "Google play resolution finished with result code %d. Quitting app.", resultCode);
                finish();
                break;

            case REQ_CODE_SETTINGS:
                // A cancelled settings or profiles screen leaves the home fragment untouched.
                if (RESULT_OK == resultCode) {

                    HomeFragment frag = (HomeFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_HOME);
                    if (frag != null) {
                        frag.onSettingsUpdated();
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a request is in flight; when the key is absent, getString in onCreate
        // returns null, which already means nothing is pending.
        if (signOutReqCacheKey != null) {
            outState.putString(STATE_KEY_SIGN_OUT_REQ_CACHE_KEY, signOutReqCacheKey);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Session current = Session.getCurrent();
        // A valid user gets a new dashboard fragment that replaces the current one, so the home
        // screen is rebuilt for every new intent.
        if (current == null || current.getOrgId() == null) {
            TokKnoxLog.i(TAG, "Current user is null or has not signed in to an organization. Redirecting to sign in screen...");
            startActivity(new Intent(this, SignInActivity.class));

        } else {
            TokKnoxLog.i(TAG, "New intent received, current user is %s.", current.getUsername());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, GreekLifeHomeFragment.newInstance(Dashboard.getDefault(this)), FRAGMENT_TAG_HOME).commit();
        }
    }

    @Override
    public void onBackPressed() {
        HomeFragment frag = (HomeFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_HOME);
        // The home fragment handles the press first; if it is absent or does not consume it, the
        // default behaviour runs.
        boolean consumed = frag != null ? frag.handleBackPressed() : false;

        if (!consumed) {
            super.onBackPressed();
        }
    }

    private void checkForAppUpdate() {

        // These two keys live in this activity's private preference file and are written by
        // onOptionalUpdateAvailable and onUpdateNotFound.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        long lastCheckTime = prefs.getLong("lastCheckTime", 0L);
        int lastCheckVersion = prefs.getInt("lastCheckVersion", 0);
        long currentTime = System.currentTimeMillis();
        // Stays 0 if the package lookup fails, and that 0 is then compared with the stored
        // version.
        int currentVersion = 0;

        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pkgInfo.versionCode;

        } catch (PackageManager.NameNotFoundException ignore) {
        }

        // Check at most once a day, or whenever the installed version changed
        if (currentTime - lastCheckTime > 24 * 60 * 60 * 1000L || lastCheckVersion != currentVersion) {

            // Runs when more than 86,400,000 ms have passed or the version changed. For example, a
            // last check at 1,000,000 and a current time of 87,500,000 give 86,500,000, so a check
            // runs. On the first run lastCheckTime is 0, so the whole current time counts as
            // elapsed.
            appNoticeSource.checkAppUpdate(this);
        }
    }

    @Override
    public void onConfirmation(AppUpdateDialogFragment fragment) {
        // The same handler serves both optional and mandatory dialogs and opens the parsed URI
        // with ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valrenex.campustouch.pkp"));
        startActivity(intent);
    }

    @Override
    public void onOptionalUpdateAvailable(AppNoticeSource source) {
        TokKnoxLog.i(TAG, "Optional app update available.");

        // An existing optional dialog is reused, while a mandatory one is dismissed and replaced;
        // the isAdded check keeps a reused dialog from being shown twice.
        AppUpdateDialogFragment appUpdateDlg = (AppUpdateDialogFragment)getSupportFragmentManager().findFragmentByTag("appUpdateDlg");
        if (appUpdateDlg != null) {

            if (appUpdateDlg.isMandatory()) {
                appUpdateDlg.dismiss();
                appUpdateDlg = AppUpdateDialogFragment.newInstance(false);
            }

        } else {
            appUpdateDlg = AppUpdateDialogFragment.newInstance(false);
        }

        if (!appUpdateDlg.isAdded()) {
            appUpdateDlg.show(getSupportFragmentManager(), "appUpdateDlg");
        }

        // Only this callback and onUpdateNotFound record the check, so after a mandatory notice,
        // which records nothing, the next resume checks again.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        try {
            edit.putInt("lastCheckVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        edit.putLong("lastCheckTime", System.currentTimeMillis());
        edit.apply();
    }

    @Override
    public void onMandatoryUpdateAvailable(AppNoticeSource source) {
        TokKnoxLog.i(TAG, "Mandatory app update available.");

        AppUpdateDialogFragment appUpdateDlg = (AppUpdateDialogFragment)getSupportFragmentManager().findFragmentByTag("appUpdateDlg");
        if (appUpdateDlg != null) {

            // An optional dialog is swapped for a mandatory one; only a dialog that is not yet
            // added is made non-cancelable here, so a reused mandatory dialog keeps its current
            // settings.
            if (!appUpdateDlg.isMandatory()) {
                appUpdateDlg.dismiss();
                appUpdateDlg = AppUpdateDialogFragment.newInstance(true);
            }

        } else {
            appUpdateDlg = AppUpdateDialogFragment.newInstance(true);
        }

        if (!appUpdateDlg.isAdded()) {
            appUpdateDlg.setCancelable(false);
            appUpdateDlg.show(getSupportFragmentManager(), "appUpdateDlg");
        }
    }

    @Override
    public void onUpdateNotFound(AppNoticeSource source) {
        // Recording the time and version here holds off another check until a day passes or the
        // installed version changes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        try {
            edit.putInt("lastCheckVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        edit.putLong("lastCheckTime", System.currentTimeMillis());
        edit.apply();
    }

    @Override
    public void onError(Exception ex) {
        // Errors are only printed and nothing is recorded, so the next qualifying resume checks
        // again.
        if (ex != null) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestinationRequested(NavigationFragment fragment, String moduleId) {

        // Ids are compared ignoring case, and a null id matches none of them. Profiles open under
        // REQ_CODE_SETTINGS so that a RESULT_OK refreshes the home fragment. Any unrecognised id
        // throws.
        if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.messages")) {
            startActivity(MessagingModule.createHomeActivityIntent(this));

        } else if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.contacts")) {
            startActivity(ContactsModule.createHomeActivityIntent(this));

        } else if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.alerts")) {
            startActivity(new Intent(this, AlertsListActivity.class));

        } else if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.calendar")) {
            startActivity(CalendarModule.createHomeActivityIntent(this));

        } else if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.pkp.profiles")) {
            startActivityForResult(new Intent(this, ProfilesActivity.class), REQ_CODE_SETTINGS);

        } else if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.tournament_calendar")) {
            startActivity(new Intent(this, FlightCalendarActivity.class));

        } else {
            throw new UnsupportedOperationException("Unrecognized module ID of " + moduleId);
        }
    }

    @Override
    public void onSignOutRequested(NavigationFragment fragment, String destDisplayName) {
        Session current = Session.getCurrent();
        if (current == null) {
            TokKnoxLog.w(TAG, "Current session is null. Ignored sign out request.");

        } else {
            // A null display name falls back to the app icon name string.
            ConfirmSignOutDialog dlg = ConfirmSignOutDialog.newInstance(destDisplayName == null ? getString(R.string.appconfig_app_icon_name) : destDisplayName, true);
            dlg.show(getSupportFragmentManager(), FRAGMENT_TAG_SIGN_OUT);
        }
    }

    @Override
    public void onSwitchOrganization(ConfirmSignOutDialog dialog) {
        // Not logging out. Simply switch organization.
        Intent i = new Intent(this, SignInOrgActivity.class);
        i.putExtra("IntentKey.backButtonMoveTaskToBackground", false);
        startActivity(i);
    }

    @Override
    public void onSignOut(ConfirmSignOutDialog dialog) {
        Session current = Session.getCurrent();
        if (current != null) {
            // The progress dialog is dismissed by the listener on both success and failure.
            ProgressUtils.showProgressDialog(this, R.string.activity_home_progress_dialog_message);

            // A fixed key means there is only ever one sign-out entry to cache, reattach or clear.
            signOutReqCacheKey = "LogOut";

            // Remove any cached result before executing the log out request.
            Future<?> future = spiceMgr.removeDataFromCache(ApiResponse.class, signOutReqCacheKey);
            try {
                // Blocks the calling thread for up to one second; a timeout or failure is only
                // printed, and the request is executed anyway.
                future.get(1L, TimeUnit.SECONDS);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Passes the same listener that onStart reattaches, so a rotation mid-request still
            // delivers the result.
            spiceMgr.execute(new LogOutRequest(((TokKnoxApplication)getApplication()).getDeviceTokenStore()), signOutReqCacheKey, DurationInMillis.ALWAYS_EXPIRED, signOutReqListener);

        } else {
            TokKnoxLog.w(TAG, "Ignored sign out confirmation due to absence of current user");
        }
    }

    @Override
    public void onSettings(ConfirmSignOutDialog dialog) {
        // Shares its request code with profiles, so a RESULT_OK from settings also refreshes the
        // home fragment.
        startActivityForResult(new Intent(this, PkpSettingsActivity.class), REQ_CODE_SETTINGS);
    }

    @Override
    public void onBookmarkSelected(BookmarksDialog dialog, int position) {
        HomeFragment frag = (HomeFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_HOME);
        // Assumes the home fragment is present, since the lookup result is used without a null
        // check.
        frag.goToBookmark(position);
    }

    /**
     * Wallpaper load callbacks are accepted but have no effect in this activity.
     */
    @Override
    public void onDefaultWallpaperLoaded(WallpaperFragment fragment) {
    }

    @Override
    public void onCustomWallpaperLoaded(WallpaperFragment fragment, String imageFilePath) {
    }
}
