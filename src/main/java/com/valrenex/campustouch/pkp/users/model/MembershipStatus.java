/*
 * Maps membership status values between their protocol strings and three enum constants. The from
 * method parses a string case-insensitively, toString gives the protocol string back, and
 * toResourceString gives localized display text, so from(x.toString(), d) returns x for every
 * constant.
 */
package com.valrenex.campustouch.pkp.users.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.campustouch.pkp.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Model defines the MVC model for various types of membership status, such as active, lost, etc.
 */
public enum MembershipStatus {
    ACTIVE, LOST, DECEASED;

    private static final String PROTOCOL_ACTIVE = "Active";
    private static final String PROTOCOL_LOST = "Lost";
    private static final String PROTOCOL_DECEASED = "Deceased";

    /**
     * Compares against each protocol string ignoring case, so "LOST" and "lost" both give LOST.
     * Any other text returns defaultValue unchanged, and that value may be null.
     */
    public static MembershipStatus from(@NonNull String protocolValue, MembershipStatus defaultValue) {
        MembershipStatus result = defaultValue;
        if (StringUtils.equalsIgnoreCase(PROTOCOL_ACTIVE, protocolValue)) {
            result = ACTIVE;
        } else if (StringUtils.equalsIgnoreCase(PROTOCOL_LOST, protocolValue)) {
            result = LOST;
        } else if (StringUtils.equalsIgnoreCase(PROTOCOL_DECEASED, protocolValue)) {
            result = DECEASED;
        }
        return result;
    }

    /**
     * Gets a localized string describing this enum value.
     *
     * @param context for retrieving the resource string.
     */
    public String toResourceString(@NonNull Context context) {
        String result;
        switch (this) {
            case ACTIVE:
                result = context.getString(R.string.membership_status_active);
                break;
            case LOST:
                result = context.getString(R.string.membership_status_lost);
                break;
            case DECEASED:
                result = context.getString(R.string.membership_status_deceased);
                break;
            default:
                // A constant added without a case here makes this throw at run time instead of
                // returning a label.
                throw new UnsupportedOperationException("Resource string is undefined for value " + name());
        }
        return result;
    }

    /**
     * @return the string representation of this enum value.
     */
    @Override
    public String toString() {
        String result;
        // Returns the same strings that from accepts, so a written value can be parsed back. A new
        // constant needs a case here and in from.
        switch (this) {
            case ACTIVE:
                result = PROTOCOL_ACTIVE;
                break;
            case LOST:
                result = PROTOCOL_LOST;
                break;
            case DECEASED:
                result = PROTOCOL_DECEASED;
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized value " + name());
        }
        return result;
    }
}
