package com.valrenex.tokknox.users.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.User;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * Orders users by name, as the contact name sorting preference asks.
 */
public class UsersComparator {
    private static final String PREF_KEY_CONTACTS_NAME_SORTING = "pref_key_contact_name_sorting";

    /**
     * By the last word of the shown name (usually the family name), then by the whole name,
     * ignoring case.
     */
    public static final Comparator<User> LAST_WORD_IN_DISPLAY_NAME = new Comparator<User>() {
        @Override
        public int compare(User lhs, User rhs) {
            String l = UserFormatter.formatName(lhs);
            String r = UserFormatter.formatName(rhs);
            int result = compareText(lastWord(l), lastWord(r));
            return (result != 0) ? result : compareText(l, r);
        }
    };

    /**
     * By first name, then last name, then the shown name, ignoring case.
     */
    private static final Comparator<User> FIRST_NAME = new Comparator<User>() {
        @Override
        public int compare(User lhs, User rhs) {
            int result = compareText(lhs.getFirstName(), rhs.getFirstName());
            if (result == 0) {
                result = compareText(lhs.getLastName(), rhs.getLastName());
            }
            return (result != 0) ? result : compareText(UserFormatter.formatName(lhs), UserFormatter.formatName(rhs));
        }
    };

    /**
     * By last name, then first name, then the shown name, ignoring case.
     */
    private static final Comparator<User> LAST_NAME = new Comparator<User>() {
        @Override
        public int compare(User lhs, User rhs) {
            int result = compareText(lhs.getLastName(), rhs.getLastName());
            if (result == 0) {
                result = compareText(lhs.getFirstName(), rhs.getFirstName());
            }
            return (result != 0) ? result : compareText(UserFormatter.formatName(lhs), UserFormatter.formatName(rhs));
        }
    };

    private UsersComparator() {
    }

    /**
     * The comparator for the stored sorting preference: last name when it says so, else first
     * name.
     */
    public static Comparator<User> get(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sorting = prefs.getString(PREF_KEY_CONTACTS_NAME_SORTING,
                context.getString(R.string.appconfig_pref_contact_name_sorting_value_default));
        if (StringUtils.equals(sorting, context.getString(R.string.appconfig_pref_contact_name_sorting_value_lastname))) {
            return LAST_NAME;
        }
        return FIRST_NAME;
    }

    private static String lastWord(String s) {
        String trimmed = StringUtils.trimToEmpty(s);
        int i = trimmed.lastIndexOf(' ');
        return (i >= 0) ? trimmed.substring(i + 1) : trimmed;
    }

    /**
     * Blank text sorts after any other.
     */
    private static int compareText(String l, String r) {
        boolean lBlank = StringUtils.isBlank(l);
        boolean rBlank = StringUtils.isBlank(r);
        if (lBlank || rBlank) {
            return (lBlank == rBlank) ? 0 : (lBlank ? 1 : -1);
        }
        return l.trim().compareToIgnoreCase(r.trim());
    }
}
