/*
 * Tells the server, in the background, that the article whose URI is passed as the first execute
 * parameter was shared. The URL comes from the current locale's content host. The outcome is only
 * logged, and doInBackground returns null whether the post succeeds, fails or gets an error
 * status.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Reports a shared article (its URI, the first parameter) to the server:
 * POST {content}api3/report_item_shared.json with {"uri"}.
 */
public class ReportItemSharedTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = ReportItemSharedTask.class.getSimpleName();

    private final Context mContext;

    public ReportItemSharedTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... params) {
        String url = LocaleManager.getInstance().getCurrentLocale().getContentHost() + "api3/report_item_shared.json";
        JsonObject body = new JsonObject();
        // At least one parameter must be passed to execute, because only params[0] is read.
        body.addProperty("uri", params[0]);
        try {
            Response response = new HTTPSConnection(mContext).post(url, body.toString());
            LogUtils.LOGI(TAG, "Reported share of " + params[0] + ", code " + response.code());
            response.body().close();
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "Could not report the share of " + params[0]);
        }
        return null;
    }
}
