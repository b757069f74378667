/*
 * Builds the settings screen from preference XML. Account and change-password taps go to the host
 * activity's click listener, and summaries or targets are filled in for the version, the contact
 * sorting, the wallpaper and two web pages. It also manages the color of the current user's own
 * calendar. onStart loads calendars through SpiceCalendarsSource to find the one whose owner is
 * the session user, and choosing a color sends an UpdateCalendarRequest through a RoboSpice
 * manager under a fixed cache key. The calendar id, both colors and the pending key are saved in
 * instance state, so after recreation onStart can rejoin the update, reload calendars, or just
 * enable the color preference.
 */
package com.valrenex.tokknox.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.calendar.CalendarColorPreference;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.CalendarsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.SpiceCalendarsSource;
import com.valrenex.tokknox.calendar.robospice.request.UpdateCalendarRequest;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * The shared-preference listener is registered only between onResume and onPause.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String PREF_KEY_CONTACTS_NAME_SORTING = "pref_key_contact_name_sorting";

    private static final String STATE_KEY_CALENDAR_ID = "StateKey.calendarId";
    private static final String STATE_KEY_CALENDAR_COLOR = "StateKey.calendarColor";
    private static final String STATE_KEY_CALENDAR_NEW_COLOR = "StateKey.calendarNewColor";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    /**
     * The host activity must implement OnPreferenceClickListener; onAttach casts to it, which
     * throws ClassCastException otherwise.
     */
    protected Preference.OnPreferenceClickListener prefClickListener;

    /**
     * Null until a calendar load finds one owned by the current user; while it is null, onStart
     * loads calendars again.
     */
    private String personalCalendarId;
    /**
     * Full-alpha ARGB color shown in the preference; it changes only when calendars load or an
     * update succeeds.
     */
    private int personalCalendarColor;
    /**
     * Color chosen by the user and awaiting the server; it is copied into personalCalendarColor
     * only when the update succeeds.
     */
    private int personalCalendarNewColor;

    private SpiceManager spiceMgr;
    /**
     * Non-null while a calendar update is outstanding or its result has not yet been read.
     */
    private String spiceReqCacheKey;
    private PendingRequestListener<ApiResponse> spiceReqListener;

    private CalendarsSource calSource;
    private CalendarsSource.CalendarsSourceListener calSourceListener;

    public SettingsFragment() {
        super();
        spiceMgr = new SpiceManager(CalendarApiService.class);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreate, so this listener is set before the preferences below are
        // wired to it.
        prefClickListener = (Preference.OnPreferenceClickListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        if (savedInstanceState != null) {
            personalCalendarId = savedInstanceState.getString(STATE_KEY_CALENDAR_ID);
            // getInt returns 0 for a missing key; the id and color are saved together, and only
            // when the id is non-null.
            personalCalendarColor = savedInstanceState.getInt(STATE_KEY_CALENDAR_COLOR);
            personalCalendarNewColor = savedInstanceState.getInt(STATE_KEY_CALENDAR_NEW_COLOR);
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }

        Session currSession = Session.getCurrent();
        Preference accountPref = findPreference("pref_key_account");
        // Only the account preference is null-checked; the others looked up below are used
        // directly, so the XML must define them.
        if (accountPref != null) {
            accountPref.setSummary(currSession.getUsername());
            accountPref.setOnPreferenceClickListener(prefClickListener);
        }

        Preference chgPwdPref = findPreference("pref_key_change_password");
        chgPwdPref.setOnPreferenceClickListener(prefClickListener);

        Preference clearCachePref = findPreference(
                "pref_key_clear_cache");
        clearCachePref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        clearCache();
                        return true;
                    }
                });

        try {
            // Reads this app's own package info; if that fails, the version summary keeps whatever
            // the XML gives it.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            Preference versionPref = findPreference("pref_key_version");
            versionPref.setSummary(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // DO NOTHING!!
        }

        Preference tosPref = findPreference("pref_key_terms_of_service");
        // Each legal link opens DisplayWebpageActivity, with the URL from a string resource as
        // data and the preference title as the page title; the preference launches this intent
        // when tapped.
        Intent tosIntent = new Intent(getActivity(), DisplayWebpageActivity.class);
        tosIntent.setData(Uri.parse(getString(R.string.appconfig_terms_of_service_url)));
        tosIntent.putExtra(DisplayWebpageActivity.EXTRA_TITLE, tosPref.getTitle());
        tosPref.setIntent(tosIntent);

        Preference ppPref = findPreference("pref_key_privacy_policy");
        Intent ppIntent = new Intent(getActivity(), DisplayWebpageActivity.class);
        ppIntent.setData(Uri.parse(getString(R.string.appconfig_privacy_policy_url)));
        ppIntent.putExtra(DisplayWebpageActivity.EXTRA_TITLE, ppPref.getTitle());
        ppPref.setIntent(ppIntent);

        CalendarColorPreference calColorPref =
                (CalendarColorPreference) findPreference("pref_key_calendar_color");
        if (calColorPref != null) {
            calColorPref.setOnColorSelectedListener(new CalendarColorPreference.OnColorSelectedListener() {
                @Override
                public void onColorSelected(CalendarColorPreference preference, int selectedColor) {
                    // The preference is disabled until the request resolves, and it keeps showing
                    // the old color until a success.
                    updateCalendarColorPreference(false);

                    personalCalendarNewColor = selectedColor;
                    Toast.makeText(getActivity(), R.string.progress_msg_update_calendar, Toast.LENGTH_SHORT).show();

                    Calendar.Info calInfo = new Calendar.Info();
                    // Keeps only the low 24 RGB bits and drops alpha, e.g. 0xff3366cc is sent as
                    // 0x3366cc; onCalendarsLoaded restores the alpha.
                    calInfo.color = selectedColor & 0xffffff;

                    spiceReqCacheKey = "UpdateCalendar";
                    // Any stale result under the fixed key is removed first, waiting at most one
                    // second, so the cache lookup returns only this update's response.
                    final Future<?> f = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
                    try {
                        f.get(1, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    UpdateCalendarRequest request = new UpdateCalendarRequest(personalCalendarId, calInfo);
                    spiceMgr.execute(request, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, spiceReqListener);
                }
            });
        }

        SharedPreferences savedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        updateContactSortPreferenceSummary(savedPrefs);

        calSource = new SpiceCalendarsSource();
        calSourceListener = new CalendarsSource.SimpleCalendarsSourceListener() {
            @Override
            public void onCalendarsLoaded(CalendarsSource source, CalendarsList calendars) {
                String currUserId = Session.getCurrent().getUserId();

                String userCalId = null;
                // The resource color is used when no owned calendar is found or the calendar has
                // no info.
                int userCalColor = getResources().getColor(R.color.calendar_user);
                for (Calendar cal : calendars) {
                    // Takes the first calendar whose owner id equals the session user id;
                    // StringUtils.equals also counts two nulls as equal.
                    if (StringUtils.equals(currUserId, cal.getOwnerId())) {
                        userCalId = cal.getId();
                        Calendar.Info calInfo = cal.getInfo();
                        if (calInfo != null) {
                            // Adds full alpha back to the stored RGB, e.g. 0x3366cc becomes
                            // 0xff3366cc.
                            userCalColor = 0xff000000 | calInfo.color;
                        }
                        break;
                    }
                }

                personalCalendarId = userCalId;
                personalCalendarColor = userCalColor;
                // The color preference is enabled only when an owned calendar was found.
                updateCalendarColorPreference(personalCalendarId != null);
            }
        };

        // Shared by execute, addListenerIfPending and getFromCache, so a live, rejoined or cached
        // result is handled the same way.
        spiceReqListener = new PendingRequestListener<ApiResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                spiceReqCacheKey = null;

                // Re-enables the preference with the unchanged old color.
                updateCalendarColorPreference(true);

                if (e != null)
                    e.printStackTrace();
                ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_update_failure);
            }

            @Override
            public void onRequestSuccess(ApiResponse result) {
                if (result != null) {
                    // The key is cleared for any non-null result, success or not.
                    spiceReqCacheKey = null;

                    if (result.isSucceeded()) {
                        personalCalendarColor = personalCalendarNewColor;
                        updateCalendarColorPreference(true);

                        SpiceCalendarsSource spiceCalSource = (SpiceCalendarsSource) calSource;
                        // Clears the cached calendar list, so a later load reflects the new color.
                        spiceCalSource.clearCalendarsCache();

                        Toast.makeText(getActivity(), R.string.info_msg_update_calendar, Toast.LENGTH_SHORT).show();
                    } else {
                        ProgressUtils.showErrorToast(getActivity(), result, R.string.error_msg_update_failure);
                    }
                } else {
                    TokKnoxLog.w("SettingsFragment", "Cache key %s found for api request but result not found. Treat as error.",
                            spiceReqCacheKey);
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestNotFound() {
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey,
                        DurationInMillis.ALWAYS_RETURNED,
                        this);
            }
        };
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The new color is saved even without an id, so an update rejoined after recreation can
        // still apply it.
        outState.putInt(STATE_KEY_CALENDAR_NEW_COLOR, personalCalendarNewColor);
        if (personalCalendarId != null) {
            outState.putString(STATE_KEY_CALENDAR_ID, personalCalendarId);
            outState.putInt(STATE_KEY_CALENDAR_COLOR, personalCalendarColor);
        }
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is added before the source starts and loads, so the load result reaches
        // onCalendarsLoaded.
        calSource.addListener(calSourceListener);
        SpiceCalendarsSource spiceCalSource = (SpiceCalendarsSource) calSource;
        spiceCalSource.start(getActivity());

        spiceMgr.start(getActivity());

        // There are three cases: a pending update keeps the preference disabled and rejoins it; an
        // unknown calendar id keeps it disabled and loads calendars; otherwise the restored color
        // is enabled at once.
        if (spiceReqCacheKey != null) {
            updateCalendarColorPreference(false);
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        } else if (personalCalendarId == null) {
            updateCalendarColorPreference(false);
            calSource.load();
        } else {
            updateCalendarColorPreference(true);
        }
    }

    @Override
    public void onStop() {
        // Stops the update manager, then the calendar source, and only then detaches the calendar
        // listener.
        spiceMgr.shouldStop();

        SpiceCalendarsSource spiceCalSource = (SpiceCalendarsSource) calSource;
        spiceCalSource.stop();
        calSource.removeListener(calSourceListener);

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the sort summary follows changes only
        // while the screen is resumed; onCreate sets its first value.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        String wallpaperUriString =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getResources().getString(R.string.saved_preference_wallpaper), null);
        Preference wallpaperPref =
                findPreference("pref_key_wallpaper");
        if (wallpaperPref != null) {
            // A saved wallpaper URI switches the title to the reset wording; if none is saved, the
            // plain wallpaper title is used.
            int wallpaperPrefSummaryResId = (wallpaperUriString != null) ? R.string.pref_title_reset_wallpaper : R.string.pref_title_wallpaper;
            wallpaperPref.setTitle(wallpaperPrefSummaryResId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the contact sort key is handled; other changes are ignored.
        if (PREF_KEY_CONTACTS_NAME_SORTING.equals(key)) {
            updateContactSortPreferenceSummary(prefs);
        }
    }

    private void updateContactSortPreferenceSummary(SharedPreferences sharedPrefs) {
        Preference sortPref =
                findPreference(PREF_KEY_CONTACTS_NAME_SORTING);

        if (sortPref instanceof ListPreference) {
            String sortPrefValue = sharedPrefs.getString(PREF_KEY_CONTACTS_NAME_SORTING, null);
            ListPreference lsortp = (ListPreference) sortPref;
            // A missing value, or one not among the list's values, falls back to index 0, so the
            // first entry is shown as the summary.
            int idx = (sortPrefValue != null) ? lsortp.findIndexOfValue(sortPrefValue) : -1;
            if (idx < 0) {
                idx = 0;
            }

            sortPref.setSummary(lsortp.getEntries()[idx]);
        }
    }

    private void updateCalendarColorPreference(boolean enabled) {
        CalendarColorPreference calPref =
                (CalendarColorPreference) findPreference("pref_key_calendar_color");
        if (calPref != null) {
            // The color always comes from personalCalendarColor, so callers update that field
            // before calling this.
            calPref.setCurrentColor(personalCalendarColor);
            calPref.setEnabled(enabled);
        }
    }

    private void clearCache() {
        final Activity activity = getActivity();
        // On failure, the error snackbar's retry action calls this method again.
        boolean success = CacheDirectoryUtils.clearCache(activity);

        if (success) {
            ProgressUtils.showResult(activity, R.string.info_msg_clear_cache);
        } else {
            ProgressUtils.showError(activity, R.string.error_msg_clear_cache, R.string.action_retry, new ActionClickListener() {
                @Override
                public void onActionClicked(Snackbar snackbar) {
                    clearCache();
                }
            });
        }
    }
}
