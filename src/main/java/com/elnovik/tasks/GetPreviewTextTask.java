/*
 * Downloads a single item by ID from the static content host and passes its trimmed preview text
 * to a listener, or calls onError when no text could be obtained.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.RelatedItems;

public class GetPreviewTextTask extends RetryNetworkTask<Long, Void, String> {

    private final GetPreviewTextTaskListener listener;

    public GetPreviewTextTask(GetPreviewTextTaskListener listener, Context context) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Long... params) {
        // params[0] is the item ID; with ID 42 the URL is the static content host followed by
        // api2/get_item/42.json.
        try {
            // Create the web service URL
            String apiUrl = String.format("%1$sapi2/get_item/%2$d.json",
                    LocaleManager.getInstance().getCurrentLocale().getStaticContentHost(), params[0]);
            String data = execute(apiUrl);
            if (!TextUtils.isEmpty(data)) {
                RelatedItems item = new Gson().fromJson(data, RelatedItems.class);
                return item.getPreviewText().trim();
            }
        } catch (Exception e) {
            // Any failure, including a missing preview text, falls through to return null and so
            // ends in onError; a preview that trims to an empty string still counts as success.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (listener != null) {
            if (s == null) {
                listener.onError();
            }
            else {
                listener.onSuccess(s);
            }
        }
    }

    public interface GetPreviewTextTaskListener {
        void onSuccess(String preview);

        void onError();
    }
}
