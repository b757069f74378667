package com.valrenex.tokknox.robospice;

import java.util.Locale;

/**
 * An API call that the server answered with an error, or with a reply that cannot be used.
 * RoboSpice hands it to listeners as the cause of the SpiceException.
 */
public class TokKnoxApiException extends Exception {
    private final String errorMessage;

    /**
     * @param apiName      Name of the API that failed
     * @param errorCode    The server's error code, or an HTTP status
     * @param errorMessage The server's error text; may be null
     */
    public TokKnoxApiException(String apiName, int errorCode, String errorMessage) {
        super(String.format(Locale.US, "API %s failed with error code %d: %s", apiName, errorCode, errorMessage));
        this.errorMessage = errorMessage;
    }

    /**
     * The server's error text, compared by callers with known texts such as "Not Logged In".
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
