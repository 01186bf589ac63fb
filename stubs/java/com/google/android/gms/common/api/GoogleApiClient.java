// Stand-in for Google Play Services (common API): GoogleApiClient, the Play Services connection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connection to Play Services. A client built with enableAutoManage is connected for its activity
 * until stopAutoManage; the stand-in connection never fails.
 */
public class GoogleApiClient {
    private boolean connected;

    private GoogleApiClient(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public void stopAutoManage(FragmentActivity activity) {
        connected = false;
    }

    public static class Builder {
        private boolean autoManaged;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, int clientId,
                                        OnConnectionFailedListener unresolvedConnectionFailedListener) {
            autoManaged = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            // Connected at once if auto-managed; the SDK connects later, when the activity starts.
            return new GoogleApiClient(autoManaged);
        }
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }
}
