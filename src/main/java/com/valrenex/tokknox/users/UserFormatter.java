package com.valrenex.tokknox.users;

import com.valrenex.tokknox.users.model.User;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the name shown for a user.
 */
public class UserFormatter {

    private UserFormatter() {
    }

    /**
     * The display name when set, else "first last", else the email, else the user ID.
     */
    public static String formatName(User user) {
        String fallback = StringUtils.isNotBlank(user.getEmail()) ? user.getEmail() : user.getUserId();
        return formatName(user.getDisplayName(), user.getFirstName(), user.getLastName(), fallback);
    }

    /**
     * The display name when not blank, else the first and last names joined by a space, else the
     * fallback.
     */
    public static String formatName(String displayName, String firstName, String lastName, String fallback) {
        if (StringUtils.isNotBlank(displayName)) {
            return displayName.trim();
        }
        String fullName = StringUtils.join(new String[] {StringUtils.trimToNull(firstName), StringUtils.trimToNull(lastName)}, ' ');
        fullName = StringUtils.trimToEmpty(fullName);
        return fullName.isEmpty() ? fallback : fullName;
    }
}
