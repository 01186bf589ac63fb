/*
 * Builds per-item URIs under a base URI that includes the application name, and reports item views
 * to the App Indexing API. indexStart and indexEnd share the same guard, URI construction and
 * schema.org view action, differing only in whether they call start or end. Each blocks until the
 * API returns a status and then logs the outcome.
 */
package com.elnovik.utilities;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.RelatedItems;

/**
 * This class creates a set of utility functuons for
 * starting and ending search index on the Google App Index API
 */

public class AppIndexUtils {

    // <base>/<appName>/item/<itemId>
    private static Uri BASE_URL = Uri.parse(String.format("http://go.example/%1$s/item", ElnoVikApplication.getAppName()));

    public AppIndexUtils() {

    }

    /**
     * When the App starts indexing the item data
     * @param client - GoogleApiClient
     * @param item - RelatedItems
     */
    public static void indexStart(GoogleApiClient client, RelatedItems item) {

        // Returns after only a warning when the item or client is null or the client is not
        // connected, so no API call is made.
        if(item == null || client == null || !client.isConnected()) {
            LogUtils.LOGW("AppIndex", "Can not call indexStart");
            return;
        }

        String TITLE = item.getTitle();
        // Appends the item ID as one path segment; for example, ID 42 gives the base URI followed
        // by "/42", the same URI getUri(42) returns.
        Uri APP_URI = BASE_URL.buildUpon().appendPath(String.valueOf(item.getItemID())).build();


        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                TITLE,
                APP_URI
        );
        PendingResult<Status> result = AppIndex.AppIndexApi.start(client, viewAction);

        // await() blocks the calling thread until the API returns a status.
        boolean isGood = result.await().isSuccess();


        if (isGood) {
            Log.d("AppIndex", "App Indexing API: Indexed recipe " + item.getTitle() + " view successfully.");
        } else {
            Log.e("AppIndex", "App Indexing API: There was an error indexing the recipe view.");
        }

    }



    public static void indexEnd(GoogleApiClient client, RelatedItems item) {

        if(item == null || client == null || !client.isConnected()) {
            LogUtils.LOGW("AppIndex", "Can not call indexEnd");
            return;
        }
        String TITLE = item.getTitle();
        // Built exactly as in indexStart, so the end action carries the same title and URI as the
        // started one.
        Uri URL = BASE_URL.buildUpon().appendPath(String.valueOf(item.getItemID())).build();


        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction", // action
                TITLE,                          // name
                URL);                  // url

        PendingResult<Status> result = AppIndex.AppIndexApi.end(client, viewAction);

        boolean isGood = result.await().isSuccess();


        if (isGood) {
            Log.d("AppIndex", "App Indexing API: Indexed recipe " + item.getTitle() + " view end successfully.");
        } else {
            Log.e("AppIndex", "App Indexing API: There was an error indexing the recipe view.");
        }

    }

    /**
     * Builds the same per-item URI as the indexing methods without contacting the API.
     */
    public static Uri getUri(long itemId) {

        return AppIndexUtils.BASE_URL.buildUpon().appendPath(String.valueOf(itemId)).build();

    }
}
