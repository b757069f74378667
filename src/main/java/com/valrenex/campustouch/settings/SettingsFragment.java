/*
 * Adjusts the base settings screen by organization category. Category 1 loses its calendar color
 * and wallpaper preferences, while other categories get a wallpaper preference that opens the
 * wallpaper chooser.
 */
package com.valrenex.campustouch.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.wallpaper.ChooseWallpapersActivity;

public class SettingsFragment extends com.valrenex.tokknox.settings.SettingsFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (1 == Session.getCurrent().getOrganizationCategory()) {
            // Removal goes through the parent category that holds the preferences. The base
            // onCreate must have loaded these keys, or the lookups return nothing to cast or
            // remove.
            PreferenceCategory appCat = (PreferenceCategory) findPreference("pref_key_app_category");
            // remove calendar color setting
            appCat.removePreference(findPreference("pref_key_calendar_color"));
            // remove wallpaper settings
            appCat.removePreference(findPreference("pref_key_wallpaper"));
        } else {
            // Let the user choose a custom wallpaper
            findPreference("pref_key_wallpaper").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), ChooseWallpapersActivity.class));
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }
}
