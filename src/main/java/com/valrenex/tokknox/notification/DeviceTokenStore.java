package com.valrenex.tokknox.notification;

/**
 * Source of this device's push token and of the app identity sent along with it to the server.
 */
public interface DeviceTokenStore {

    /**
     * Returns the push token of this device, or null when push is not available.
     */
    String getToken() throws Exception;

    String getAppId();

    String getAppVersion();
}
