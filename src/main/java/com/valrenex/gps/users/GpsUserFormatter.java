package com.valrenex.gps.users;

import com.valrenex.tokknox.users.model.User;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats user information shown in the user lists.
 */
public class GpsUserFormatter {

    private GpsUserFormatter() {}

    /**
     * Returns the short description of a player: the player's "title" extra, or an empty string
     * when there is none.
     */
    public static String formatPlayerDescription(User user) {
        return StringUtils.trimToEmpty(user.getStringExtras("title"));
    }
}
