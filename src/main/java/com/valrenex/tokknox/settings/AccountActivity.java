package com.valrenex.tokknox.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Hosts the account editor of the signed-in user, and finishes with RESULT_OK once the account is
 * saved. The editor is the fragment class named by a config string resource; an empty value means
 * the base {@link AccountFragment}.
 */
public class AccountActivity extends TokKnoxActivity implements AccountFragment.OnAccountUpdatedListener {
    private static final String TAG = "AccountActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);
        // On a recreated activity the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, createFragment(), "ContentFragment")
                    .commit();
        }
    }

    private Fragment createFragment() {
        String clazz = getString(R.string.appconfig_account_fragment_class);
        if (!TextUtils.isEmpty(clazz)) {
            try {
                return (Fragment) Class.forName(clazz).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException ex) {
                ex.printStackTrace();
                TokKnoxLog.e(TAG, "Class %s specified in config \"appconfig_account_fragment_class\" not usable. Default is used.", clazz);
            }
        }
        return new AccountFragment();
    }

    @Override
    public void onAccountUpdated(AccountFragment fragment) {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
