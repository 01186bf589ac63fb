package com.elnovik.utilities.customtabs;

import android.support.customtabs.CustomTabsClient;

/**
 * This is an internal callback, used to notify the UI that the custom tabs service is connected.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when the service is connected.
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onServiceDisconnected();
}
