package com.valrenex.tokknox.robospice.model;

/**
 * The status part of every API reply: result is "OK" on success, otherwise errorCode and
 * errorMessage say what went wrong.
 */
public class ApiResponse {
    public int errorCode;
    public String errorMessage;
    public String result;

    public boolean isSucceeded() {
        return "OK".equals(result);
    }
}
