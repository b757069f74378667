package com.octo.android.robospice.request.okhttp;

import com.octo.android.robospice.request.SpiceRequest;
import com.squareup.okhttp.OkHttpClient;

/**
 * Stand-in for robospice-okhttp's OkHttpSpiceRequest (that module is not served): a SpiceRequest
 * that runs with the OkHttpClient its OkHttpSpiceService hands it.
 */
public abstract class OkHttpSpiceRequest<RESULT> extends SpiceRequest<RESULT> {
    private OkHttpClient okHttpClient;

    public OkHttpSpiceRequest(Class<RESULT> clazz) {
        super(clazz);
    }

    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
