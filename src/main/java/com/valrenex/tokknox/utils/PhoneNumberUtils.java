package com.valrenex.tokknox.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Formats phone numbers for display.
 */
public class PhoneNumberUtils {

    private PhoneNumberUtils() {}

    /**
     * Formats the number by the rules of the given country (ISO 3166 code), or of the device's
     * country when null. A number that cannot be formatted is returned as it is.
     */
    public static String format(String number, String countryIso) {
        String iso = countryIso != null ? countryIso : Locale.getDefault().getCountry();
        String formatted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            formatted = android.telephony.PhoneNumberUtils.formatNumber(number, iso);
        } else {
            formatted = android.telephony.PhoneNumberUtils.formatNumber(number);
        }
        return formatted != null ? formatted : number;
    }
}
