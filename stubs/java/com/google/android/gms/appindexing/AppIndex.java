// Stand-in for Google App Indexing (Play Services): AppIndex, the app-indexing API entry point.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * App-indexing entry point. There is no index service behind the stand-in, so recording the start
 * and end of an action always succeeds.
 */
public class AppIndex {
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static class AppIndexApi {

        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            // Always succeeds here without reaching an index service, unlike the SDK.
            return new PendingResult<>(new Status(0));
        }

        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            return new PendingResult<>(new Status(0));
        }
    }
}
