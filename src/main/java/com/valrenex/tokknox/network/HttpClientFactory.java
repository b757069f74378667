package com.valrenex.tokknox.network;

import com.squareup.okhttp.OkHttpClient;

/**
 * The one HTTP client shared by the API services and the image downloader. Cookies are set on
 * each request by hand, so the client keeps none.
 */
public class HttpClientFactory {
    private static OkHttpClient client;

    private HttpClientFactory() {}

    public static synchronized OkHttpClient get() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
