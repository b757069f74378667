/*
 * Hosts the privacy fragment through its layout and acts as the fragment's update listener. When
 * the fragment reports a successful save, the activity returns RESULT_OK to its caller and closes.
 */
package com.valrenex.campustouch.pkp.settings.privacy;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.tokknox.TokKnoxActivity;

public class ManageProfilePrivacyActivity extends TokKnoxActivity
    implements ManageProfilePrivacyFragment.OnPrivacyUpdatedListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_manage_profile_privacy);
    setUpAppBar(R.id.appBar);
  }

  @Override
  public void onPrivacyUpdated(@NonNull ManageProfilePrivacyFragment fragment) {
    // The result is set before finish so the caller receives RESULT_OK.
    setResult(RESULT_OK);
    finish();
  }
}
