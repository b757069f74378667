/*
 * Shows a single password-change screen under an app bar and returns RESULT_OK to its caller once
 * the hosted fragment reports the password was changed.
 */
package com.valrenex.tokknox.settings;

import android.app.Activity;
import android.os.Bundle;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;

public class ChangePasswordActivity extends TokKnoxActivity implements ChangePasswordFragment.OnPasswordChangedListener {
    public static final String EXTRA_SHOW_MESSAGE = "Extras.showMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it would discard that instance and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer,
                            ChangePasswordFragment.newInstance(getIntent().getBooleanExtra(EXTRA_SHOW_MESSAGE, false)),
                            "ContentFragment")
                    .commit();
        }
    }

    @Override
    public void onPasswordChanged(ChangePasswordFragment fragment) {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
