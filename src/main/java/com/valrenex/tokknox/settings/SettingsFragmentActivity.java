/*
 * Hosts the settings screen. On first creation it places a fragment, chosen by a config string
 * resource, in the container, and it sets up the toolbar as the action bar with an up button.
 * Clicks on the account and change-password preferences launch sub-activities for a result.
 * onActivityResult maps those request codes back to a short snackbar confirmation. Only a
 * successful account update is also passed back to this activity's caller as RESULT_OK.
 */
package com.valrenex.tokknox.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.lang.reflect.InvocationTargetException;

public class SettingsFragmentActivity extends TokKnoxActivity implements Preference.OnPreferenceClickListener {

    private static final String TAG = "SettingsFragActivity";

    private static final String FRAGMENT_TAG = "SettingsFragment";

    /**
     * Request codes that link each launched sub-activity to its branch in onActivityResult; they
     * must stay distinct from any codes the superclass handles, since it receives every other
     * code.
     */
    private static final int REQ_CODE_UPDATE_ACCOUNT = 101;
    private static final int REQ_CODE_CHANGE_PASSWORD= 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_fragment);

        // On a recreated activity the fragment manager restores the existing fragment, so adding
        // it only on a fresh start avoids a second copy; the screen view is likewise recorded once
        // rather than on every rotation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, createFragmentByReflection(), FRAGMENT_TAG)
                    .commit();
            recordScreenView("Settings", "Settings");
        }

        Toolbar appBar = (Toolbar)findViewById(R.id.appBar);
        setSupportActionBar(appBar);
        // ViewCompat applies the elevation where the platform supports it.
        ViewCompat.setElevation(appBar, getResources().getDimension(R.dimen.material_app_bar_elevation));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_UPDATE_ACCOUNT: {
                if (RESULT_OK == resultCode) {
                    // Signals the caller that account data changed; the password branch shows its
                    // snackbar but leaves the result untouched.
                    setResult(RESULT_OK);
                    SnackbarManager.show(
                            Snackbar.with(this).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    .text(R.string.info_msg_update_account),
                            this);
                }
                break;
            }
            case REQ_CODE_CHANGE_PASSWORD: {
                if (RESULT_OK == resultCode) {
                    SnackbarManager.show(
                            Snackbar.with(this).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    .text(R.string.info_msg_update_password),
                            this);
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean result = true;
        String prefKey = preference.getKey();
        // Keys other than the two handled ones return false, leaving the click to default
        // preference handling.
        switch (prefKey) {
            case "pref_key_account": {
                startActivityForResult(new Intent(this, AccountActivity.class), REQ_CODE_UPDATE_ACCOUNT);
                break;
            }
            case "pref_key_change_password": {
                startActivityForResult(new Intent(this, ChangePasswordActivity.class), REQ_CODE_CHANGE_PASSWORD);
                break;
            }
            default: {
                result = false;
            }
        }
        return result;
    }

    private Fragment createFragmentByReflection() {
        Fragment fragment = null;
        // An empty config value selects the built-in SettingsFragment; otherwise the named class
        // is loaded and its public no-argument constructor is invoked. On any lookup or
        // construction failure the stack trace is printed and null is returned.
        String clazz = getString(R.string.appconfig_settings_fragment_class);
        if(TextUtils.isEmpty(clazz)) {
            TokKnoxLog.d(TAG, "Not specifying settings fragment class, default is used.");
            fragment = new SettingsFragment();
        } else {
            try {
                fragment = (Fragment) Class.forName(clazz).getConstructor(/*param types*/(Class[]) null)
                        .newInstance(/*param value*/(Object[]) null);
            } catch (ClassNotFoundException cnfEx) {
                cnfEx.printStackTrace();
                TokKnoxLog.e(TAG, "Class %s specified in config \"appconfig_settings_fragment_class\" not found!", clazz);
            } catch (InstantiationException| IllegalAccessException| IllegalArgumentException | InvocationTargetException | NoSuchMethodException ex) {
                ex.printStackTrace();
            }
        }
        return fragment;
    }
}
