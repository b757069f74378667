/*
 * Converts between protocol strings and membership types, and supplies localized labels for
 * display. Only UNDERGRADUATES and ALUMNI have protocol strings. OTHERS comes out of from only
 * when it is passed as the default, and its toString is empty.
 */
package com.valrenex.campustouch.pkp.users.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.campustouch.pkp.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Type of membership.
 */
public enum MembershipType {
    UNDERGRADUATES, ALUMNI, OTHERS;

    private static final String PROTOCOL_UNDERGRADUATES = "Undergraduate";
    private static final String PROTOCOL_ALUMNI = "Alumni";

    /**
     * Matching ignores case, so "alumni" gives ALUMNI. The protocol string is singular,
     * "Undergraduate", while the constant is plural. Unmatched input returns defaultValue.
     */
    public static MembershipType from(@NonNull String protocolValue, MembershipType defaultValue) {
        MembershipType result = defaultValue;
        if (StringUtils.equalsIgnoreCase(PROTOCOL_UNDERGRADUATES, protocolValue)) {
            result = UNDERGRADUATES;
        } else if (StringUtils.equalsIgnoreCase(PROTOCOL_ALUMNI, protocolValue)) {
            result = ALUMNI;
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
            case UNDERGRADUATES:
                result = context.getString(R.string.membership_type_undergraduates);
                break;
            case ALUMNI:
                result = context.getString(R.string.membership_type_alumni);
                break;
            case OTHERS:
                result = context.getString(R.string.membership_type_other);
                break;
            default:
                // Thrown only for a constant added without its own case.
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
        switch (this) {
            case UNDERGRADUATES:
                result = PROTOCOL_UNDERGRADUATES;
                break;
            case ALUMNI:
                result = PROTOCOL_ALUMNI;
                break;
            case OTHERS:
                // OTHERS has no protocol string, so from(OTHERS.toString(), d) returns d rather
                // than OTHERS, unless d is OTHERS.
                result = "";
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized value " + name());
        }
        return result;
    }
}
