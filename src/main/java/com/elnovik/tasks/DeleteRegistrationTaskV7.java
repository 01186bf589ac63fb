/*
 * Runs off the main thread as an AsyncTask that takes the content host and the subsystem, in that
 * order, as execute parameters. It reads the stored registration id, sends it with the device's
 * Android id in one synchronous POST and only logs the outcome, so callers are not told of success
 * or failure.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Removes the stored push registration id from a previous feed locale, given as its content host
 * and subsystem: POST {content}api3/{subsystem}/delete_registration.json with
 * {"registrationId", "deviceId"}. Nothing is sent while no registration id is stored.
 */
public class DeleteRegistrationTaskV7 extends AsyncTask<String, Void, Void> {

    private static final String TAG = DeleteRegistrationTaskV7.class.getSimpleName();

    private final Context mContext;

    public DeleteRegistrationTaskV7(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... params) {
        String registrationId = CommonUtilities.getRegistrationId(mContext);
        // An empty stored id means there is nothing to remove, so no request is made.
        if (registrationId.isEmpty()) {
            return null;
        }
        String contentHost = params[0];
        String subsystem = params[1];
        // The host is joined without a separator, so it must end with a slash.
        String url = contentHost + "api3/" + subsystem + "/delete_registration.json";
        JsonObject body = new JsonObject();
        body.addProperty("registrationId", registrationId);
        body.addProperty("deviceId", CommonUtilities.getAndroidUniqueID(mContext));
        try {
            Response response = new HTTPSConnection(mContext).post(url, body.toString());
            LogUtils.LOGI(TAG, "Unregistered from " + subsystem + ", code " + response.code());
            // The answer is not read, so its body is closed to release the connection.
            response.body().close();
        } catch (IOException e) {
            // A failed request is only logged.
            LogUtils.LOGW(TAG, "Could not unregister from " + subsystem);
        }
        return null;
    }
}
