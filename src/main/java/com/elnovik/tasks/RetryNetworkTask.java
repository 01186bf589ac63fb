package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Base of the background tasks that read the server: a GET or a POST of JSON, run synchronously
 * from doInBackground, tried again after a connection failure, giving the body or null.
 */
public abstract class RetryNetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final String TAG = RetryNetworkTask.class.getSimpleName();
    /**
     * Attempts in all, counting the first: 3 means at most two repeats.
     */
    private static final int MAX_TRIES = 3;

    protected Context context;

    public RetryNetworkTask(Context context) {
        // Stored as given, not as the application context.
        this.context = context;
    }

    /**
     * GET of the URL: the body, or null when the server answers with an error or cannot be
     * reached.
     */
    public String execute(String url) {
        // This overload runs on the calling thread, unlike AsyncTask.execute(Params...). Call it
        // from doInBackground, never from the main thread.
        return fetch(new Request.Builder().url(url).build());
    }

    /**
     * POST of the JSON body to the URL, answered as execute(String).
     */
    public String execute(String url, JsonObject body) {
        return fetch(new Request.Builder().url(url).post(RequestBody.create(HTTPSConnection.JSON, body.toString())).build());
    }

    /**
     * Tries again only after a connection failure, and not once the task is cancelled.
     */
    private String fetch(Request request) {
        // Cancellation is checked before each try. A task cancelled after a failed try 1 makes no
        // try 2 and returns null.
        for (int i = 1; i <= MAX_TRIES && !isCancelled(); i++) {
            try {
                Response response = HTTPSConnection.getClient(context).newCall(request).execute();
                if (response.isSuccessful()) {
                    // Only 2xx codes count as success; string() reads the whole body and closes
                    // it.
                    return response.body().string();
                }
                LogUtils.LOGW(TAG, request.urlString() + " answered " + response.code());
                response.body().close();
                // An HTTP error reply is final. Only connection failures are tried again.
                return null;
            } catch (IOException e) {
                LogUtils.LOGW(TAG, "Try " + i + " of " + request.urlString() + " failed: " + e.getMessage());
            }
        }
        // Reached after all tries failed to connect, or after cancellation.
        return null;
    }
}
