package com.valrenex.tokknox.privacy;

import android.util.Pair;

import java.util.List;

/**
 * Decides which fields of a subject may be shown to others.
 */
public interface PrivacyPolicy<T> {

    /**
     * The fields the policy governs, each as a pair of field key and localized label.
     */
    List<Pair<String, String>> getFields();

    boolean isVisible(T subject, String field);

    void setVisible(T subject, String field, boolean value);
}
