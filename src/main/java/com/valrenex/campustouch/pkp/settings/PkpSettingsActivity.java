/*
 * Settings screen that opens the privacy manager for a result when its preference is clicked. When
 * that screen comes back with RESULT_OK, it shows a confirmation message; all other clicks and
 * results go to the superclass.
 */
package com.valrenex.campustouch.pkp.settings;

import android.content.Intent;
import android.preference.Preference;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.settings.privacy.ManageProfilePrivacyActivity;
import com.valrenex.tokknox.settings.SettingsFragmentActivity;
import com.valrenex.tokknox.utils.ProgressUtils;

import org.apache.commons.lang3.StringUtils;

public class PkpSettingsActivity extends SettingsFragmentActivity {
  /**
   * Ties the started privacy screen to its result in onActivityResult.
   */
  private static final int REQ_CODE_MANAGE_PROFILE_PRIVACY = 201;

  @Override
  public boolean onPreferenceClick(Preference preference) {
    boolean result;

    // StringUtils.equals returns false for a null key instead of throwing, so preferences without
    // a key fall through to the superclass.
    if (StringUtils.equals(preference.getKey(), "pref_key_manage_profile_privacy")) {
      Intent intent = new Intent(this, ManageProfilePrivacyActivity.class);
      startActivityForResult(intent, REQ_CODE_MANAGE_PROFILE_PRIVACY);

      result = true;
    } else {
      result = super.onPreferenceClick(preference);
    }

    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (REQ_CODE_MANAGE_PROFILE_PRIVACY == requestCode) {
      // A cancelled or other result for this request code shows nothing and is not passed on to
      // the superclass.
      if (RESULT_OK == resultCode) {
        ProgressUtils.showResult(this, R.string.info_msg_update_privacy);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
