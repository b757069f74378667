package com.valrenex.tokknox.users.model;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The organization's label for a role, in one or more locales.
 */
public class RoleLabel {
    private String role;
    private List<LocalizedText> labels;

    public RoleLabel(String role, List<LocalizedText> labels) {
        this.role = role;
        this.labels = labels;
    }

    public String getRole() {
        return role;
    }

    /**
     * Returns the label for the device locale, else one in the same language, else null.
     */
    public String getText() {
        if (labels == null) {
            return null;
        }
        Locale cur = Locale.getDefault();
        String sameLanguage = null;
        for (LocalizedText lt : labels) {
            if (lt == null || lt.locale == null) {
                continue;
            }
            if (lt.locale.equals(cur.toString())) {
                return lt.text;
            }
            if (sameLanguage == null && StringUtils.equalsIgnoreCase(lt.locale.split("[_-]")[0], cur.getLanguage())) {
                sameLanguage = lt.text;
            }
        }
        return sameLanguage;
    }
}
