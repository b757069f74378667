/*
 * Maps a role string and an organization category to an Android plural string resource. It can
 * return that resource formatted for a given count, or wrap its singular form in a one-entry
 * RoleLabel tagged with the default locale. Both methods match roles the same way, ignoring case.
 * Category 0 knows staff, player and family, and category 1 knows staff and player with tournament
 * resources. Any other role or category falls back to the unknown resource.
 */
package com.valrenex.gps.users.model;

import android.content.Context;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.users.model.LocalizedText;
import com.valrenex.tokknox.users.model.RoleLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class GpsUserRole {

    private GpsUserRole() {}

    public static final String STAFF = "staff";
    public static final String PLAYER = "player";
    public static final String FAMILY = "family";


    /**
     * A negative quantity throws before any lookup. The quantity picks the plural form, so 1 gives
     * the singular and 3 gives whatever plural the locale's rules choose.
     */
    public static String getDefaultLabel(Context ctx, String role, String orgType, int gpsOrgCategory, int quantity) {
        if (quantity < 0)
            throw new IllegalArgumentException("Quantity must be non-negative");

        // Unknown is the fallback for any unmatched case. For example, role "Family" with category
        // 1 stays unknown, because only category 0 has a family resource.
        int resId = R.plurals.role_label_unknown;
        if (0 == gpsOrgCategory) {
            if (StringUtils.equalsIgnoreCase(STAFF, role))
                resId = R.plurals.role_label_staff;
            else if (StringUtils.equalsIgnoreCase(PLAYER, role))
                resId = R.plurals.role_label_player;
            else if (StringUtils.equalsIgnoreCase(FAMILY, role))
                resId = R.plurals.role_label_family;
        }
        else if (1 == gpsOrgCategory) {
            if (StringUtils.equalsIgnoreCase(STAFF, role))
                resId = R.plurals.role_label_staff_tournament;
            else if (StringUtils.equalsIgnoreCase(PLAYER, role))
                resId = R.plurals.role_label_player_tournament;
        }
        return ctx.getResources().getQuantityString(resId, quantity);
    }

    /**
     * Unlike getDefaultLabel, this method rejects a null context with an explicit exception.
     */
    public static RoleLabel createDefaultRoleLabel(Context ctx, String role, String orgType, int gpsOrgCategory) {
        if (null == ctx)
            throw new IllegalArgumentException("Must supply the context instance");

        int resId = R.plurals.role_label_unknown;
        if (0 == gpsOrgCategory) {
            if (StringUtils.equalsIgnoreCase(STAFF, role))
                resId = R.plurals.role_label_staff;
            else if (StringUtils.equalsIgnoreCase(PLAYER, role))
                resId = R.plurals.role_label_player;
            else if (StringUtils.equalsIgnoreCase(FAMILY, role))
                resId = R.plurals.role_label_family;
        }
        else if (1 == gpsOrgCategory) {
            if (StringUtils.equalsIgnoreCase(STAFF, role))
                resId = R.plurals.role_label_staff_tournament;
            else if (StringUtils.equalsIgnoreCase(PLAYER, role))
                resId = R.plurals.role_label_player_tournament;
        }

        // Locale.toString gives a form such as "en_US", which becomes the language of the single
        // label.
        String language = Locale.getDefault().toString();
        LocalizedText lt = new LocalizedText(language,
                ctx.getResources().getQuantityString(resId, 1));
        List<LocalizedText> labels = new ArrayList<LocalizedText>(1);
        labels.add(lt);
        // The caller's role string is stored as passed, so its original case is kept even though
        // matching ignored case.
        return new RoleLabel(role, labels);
    }
}
