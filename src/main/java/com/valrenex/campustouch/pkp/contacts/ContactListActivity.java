/*
 * Adds a sort order that the user can choose to the GPS contact list. The choice is read from the
 * default shared preferences under pref_key_contact_name_sorting. When the stored value equals the
 * initiation setting, users are sorted by initiation year and the list fragment is asked to show
 * that year; otherwise the comparator from UsersComparator.get is used. The settings menu item
 * opens UsersSortingActivity for a result, and an OK result finishes this activity.
 */
package com.valrenex.campustouch.pkp.contacts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.contacts.settings.UsersSortingActivity;
import com.valrenex.campustouch.pkp.profiles.UserProfileActivity;
import com.valrenex.gps.contacts.GpsContactListActivity;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.utils.UsersComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactListActivity extends GpsContactListActivity {

    /**
     * Request code that matches the sorting screen's result in onActivityResult.
     */
    private static final int REQ_CODE_SETTINGS = 11;

    /**
     * Puts users whose initiationYear extra is non-blank before users without one, and orders them
     * newest year first. Ties, and pairs where neither side has a year, fall back to the last word
     * of the display name. Years are compared as strings, so "2019" sorts before "2015" because
     * rhs.compareTo(lhs) reverses the natural order.
     */
    private static final Comparator<User> INITIATION_COMPARATOR = new Comparator<User>() {
        @Override
        public int compare(User lhs, User rhs) {
            int compareResult;

            String initLhs = lhs.getStringExtras("initiationYear");
            String initRhs = rhs.getStringExtras("initiationYear");
            if (StringUtils.isNotBlank(initLhs) && StringUtils.isNotBlank(initRhs)) {
                compareResult = initRhs.compareTo(initLhs);
                if (compareResult == 0) {
                    compareResult = UsersComparator.LAST_WORD_IN_DISPLAY_NAME.compare(lhs, rhs);
                }
            } else {
                // Only one side has a year, and that side goes first: lhs "2018" against a blank
                // rhs gives -1.
                if (StringUtils.isNotBlank(initLhs)) {
                    compareResult = -1;
                } else if (StringUtils.isNotBlank(initRhs)) {
                    compareResult = 1;
                } else {
                    compareResult = UsersComparator.LAST_WORD_IN_DISPLAY_NAME.compare(lhs, rhs);
                }
            }
            return compareResult;
        }
    };

    @Override
    protected Intent createUserInfoActivityIntent(@NonNull String userId) {
        return new Intent(this, UserProfileActivity.class).putExtra("FragArgKeys.UserId", userId);
    }

    private boolean isSortByInitiation() {
        // The preference is read on every call, so both the sort and the fragment's initiation
        // flag follow the latest stored value.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ContactListActivity.this);
        // An absent preference counts as the configured default value, which is not the initiation
        // value unless the resources make it so.
        String sortPref = sharedPrefs.getString("pref_key_contact_name_sorting", getString(R.string.appconfig_pref_contact_name_sorting_value_default));
        return StringUtils.equals(sortPref, getString(R.string.appconfig_pref_contact_name_sorting_value_initiation));
    }

    @Override
    protected Fragment createUsersListFragment(@NonNull String role, boolean allowMultipleSelections) {
        return UsersListFragment.newInstance(role, allowMultipleSelections, isSortByInitiation());
    }

    @Override
    protected void sortUsers(List<User> users) {
        // Sorts the caller's list in place.
        Collections.sort(users, isSortByInitiation() ? INITIATION_COMPARATOR : UsersComparator.get(ContactListActivity.this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_activity_contact_list, menu);
        // Returning true keeps the menu shown, with this activity's items added after the
        // superclass's items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (R.id.action_settings == item.getItemId()) {
            startActivityForResult(new Intent(this, UsersSortingActivity.class), REQ_CODE_SETTINGS);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_SETTINGS == requestCode) {
            if (RESULT_OK == resultCode) {
                // Sorting preference changed
                finish();
            }
        } else {
            // Any other request code is passed to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
