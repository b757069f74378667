package com.valrenex.tokknox.users.model;

/**
 * A text in one locale, tagged as Locale.toString() gives it, e.g. "en_US".
 */
public class LocalizedText {
    String locale;
    String text;

    public LocalizedText(String locale, String text) {
        this.locale = locale;
        this.text = text;
    }

    public String getLocale() {
        return locale;
    }

    public String getText() {
        return text;
    }
}
