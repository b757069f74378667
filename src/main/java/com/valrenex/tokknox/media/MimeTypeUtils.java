/*
 * Splits a MIME type at its first slash into main type and subtype; input without a slash is
 * returned unchanged by both methods.
 */
package com.valrenex.tokknox.media;

public class MimeTypeUtils {

    public static String getMainType(String mimeType) {
        int delimiterIdx = mimeType.indexOf('/');
        if (delimiterIdx < 0 || delimiterIdx > mimeType.length() - 1) {
            return mimeType;
        } else {
            return mimeType.substring(0, delimiterIdx);
        }
    }

    public static String getSubType(String mimeType) {
        String subType = mimeType;
        int delimiterIdx = mimeType.indexOf('/');

        // A trailing slash gives an empty subtype: "image/" yields "", while "image/png" yields
        // "png".
        if (delimiterIdx >= 0) {
            if (delimiterIdx < mimeType.length() - 1) {
                subType = mimeType.substring(delimiterIdx + 1);
            } else {
                subType = "";
            }
        }

        return subType;
    }
}
