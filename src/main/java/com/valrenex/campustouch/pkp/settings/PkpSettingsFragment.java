/*
 * Connects the privacy preference to the inherited click listener.
 */
package com.valrenex.campustouch.pkp.settings;

import android.os.Bundle;

import com.valrenex.campustouch.settings.SettingsFragment;

public class PkpSettingsFragment extends SettingsFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The key must exist in the preferences the superclass loaded; otherwise findPreference gives
    // null here.
    findPreference("pref_key_manage_profile_privacy").setOnPreferenceClickListener(prefClickListener);
  }
}
