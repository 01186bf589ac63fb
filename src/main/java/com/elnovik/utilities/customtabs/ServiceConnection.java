/*
 * Forwards the two events of a Custom Tabs service binding to the ServiceConnectionCallback given
 * at construction. The component name of each event is dropped, and only the connected client is
 * passed on.
 */
package com.elnovik.utilities.customtabs;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

/**
 * Connection to the Custom Tabs service that passes connect and disconnect on to a
 * ServiceConnectionCallback.
 */
public class ServiceConnection extends CustomTabsServiceConnection {

    private ServiceConnectionCallback mConnectionCallback;

    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = connectionCallback;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // The callback must not be null, since both events call it unconditionally.
        mConnectionCallback.onServiceConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mConnectionCallback.onServiceDisconnected();
    }
}
