package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Reports an opened article (its URI, the first parameter) to the server:
 * POST {content}api3/report_item_opened.json with {"uri"}.
 */
public class ReportItemOpenedTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = ReportItemOpenedTask.class.getSimpleName();

    /**
     * Articles reported since the app started.
     */
    private static final Set<Long> reportedItems = new HashSet<>();

    private final Context mContext;

    public ReportItemOpenedTask(Context context) {
        // Keeps the application context, so the running task holds on to no activity.
        mContext = context.getApplicationContext();
    }

    /**
     * True the first time it is asked for an article, false after: an article is reported once
     * per run of the app.
     */
    public static synchronized boolean canReportItem(long itemId) {
        // Set.add returns false for an id already in the set, so only the first call per id gives
        // true. Synchronized because HashSet is not thread-safe.
        return reportedItems.add(itemId);
    }

    @Override
    protected Void doInBackground(String... params) {
        // This task does not consult canReportItem; callers check it before executing.
        String url = LocaleManager.getInstance().getCurrentLocale().getContentHost() + "api3/report_item_opened.json";
        JsonObject body = new JsonObject();
        // The task must be executed with at least one parameter, the article URI.
        body.addProperty("uri", params[0]);
        try {
            Response response = new HTTPSConnection(mContext).post(url, body.toString());
            LogUtils.LOGI(TAG, "Reported " + params[0] + ", code " + response.code());
            // Only the status code is used; closing the body releases the connection.
            response.body().close();
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "Could not report " + params[0]);
        }
        return null;
    }
}
