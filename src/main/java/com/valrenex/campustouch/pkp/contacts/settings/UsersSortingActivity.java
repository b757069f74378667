/*
 * Lets the user pick, with radio buttons, how contacts are sorted (first name, last name or
 * initiation) and stores the choice in the default shared preferences. onCreate reads the stored
 * value into currentSorting and checks the matching button on first creation. The Done menu item
 * maps the checked button back to a preference value. The value is written only when it differs,
 * and then RESULT_OK is set before finishing, which ContactListActivity uses to close itself.
 */
package com.valrenex.campustouch.pkp.contacts.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.tokknox.TokKnoxActivity;

import org.apache.commons.lang3.StringUtils;

public class UsersSortingActivity extends TokKnoxActivity {

    /**
     * ContactListActivity reads the same key, so the two must stay in sync.
     */
    private static final String PREF_KEY_CONTACTS_NAME_SORTING = "pref_key_contact_name_sorting";

    /**
     * Holds the value stored when the screen opened; Done compares the new choice against it to
     * decide whether anything changed.
     */
    private String currentSorting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_users_sorting);

        setUpAppBar(R.id.appBar);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(UsersSortingActivity.this);
        currentSorting = sharedPrefs.getString(PREF_KEY_CONTACTS_NAME_SORTING, getString(R.string.appconfig_pref_contact_name_sorting_value_default));
        // On recreation the checked state comes from restored view state, so the preference is
        // applied to the buttons only on first creation.
        if (null == savedInstanceState) {
            if (StringUtils.equals(currentSorting, getString(R.string.appconfig_pref_contact_name_sorting_value_firstname))) {
                ((RadioButton) findViewById(R.id.sortByFirstName)).setChecked(true);
            } else if (StringUtils.equals(currentSorting, getString(R.string.appconfig_pref_contact_name_sorting_value_lastname))) {
                ((RadioButton) findViewById(R.id.sortByLastName)).setChecked(true);
            } else if (StringUtils.equals(currentSorting, getString(R.string.appconfig_pref_contact_name_sorting_value_initiation))) {
                ((RadioButton) findViewById(R.id.sortByInitiation)).setChecked(true);
            } else {
                // Default
                ((RadioButton) findViewById(R.id.sortByLastName)).setChecked(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simple_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (R.id.action_done == item.getItemId()) {
            RadioGroup choiceRadioGroup = (RadioGroup) findViewById(R.id.sortingChoices);
            int checkedButtonId = choiceRadioGroup.getCheckedRadioButtonId();

            // A value of -1 means no button is checked; Done then does nothing, but the item still
            // counts as handled.
            if (-1 != checkedButtonId) {
                String newSorting = null;

                if (R.id.sortByFirstName == checkedButtonId) {
                    newSorting = getString(R.string.appconfig_pref_contact_name_sorting_value_firstname);
                } else if (R.id.sortByLastName == checkedButtonId) {
                    newSorting = getString(R.string.appconfig_pref_contact_name_sorting_value_lastname);
                } else if (R.id.sortByInitiation == checkedButtonId) {
                    newSorting = getString(R.string.appconfig_pref_contact_name_sorting_value_initiation);
                }

                // An unchanged or unmapped choice finishes without setting a result, so the caller
                // receives RESULT_CANCELED and keeps its list.
                if (newSorting != null && !StringUtils.equals(currentSorting, newSorting)) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(UsersSortingActivity.this);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.putString(PREF_KEY_CONTACTS_NAME_SORTING, newSorting).apply();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    finish();
                }
            }
            handled = true;

        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
