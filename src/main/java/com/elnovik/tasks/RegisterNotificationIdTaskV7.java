/*
 * Sends the device's stored push registration id and its Android unique id to the server of the
 * current feed locale, in the background. doInBackground ignores its parameters and builds the URL
 * from the locale's content host and subsystem. It posts the JSON body through HTTPSConnection and
 * only logs the outcome, returning null in every case, so callers get no result.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Registers the stored push registration id for the current feed locale:
 * POST {content}api3/{subsystem}/register_notification_id.json with {"registrationId", "deviceId"}.
 * Nothing is sent while no registration id is stored.
 */
public class RegisterNotificationIdTaskV7 extends AsyncTask<String, Void, Void> {

    private static final String TAG = RegisterNotificationIdTaskV7.class.getSimpleName();

    private final Context mContext;

    public RegisterNotificationIdTaskV7(Context context) {
        // The application context is kept so that the task holds no reference to an activity that
        // may be destroyed while the request runs.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... params) {
        String registrationId = CommonUtilities.getRegistrationId(mContext);
        // An empty id means there is nothing to register yet, so returning here sends no request.
        if (registrationId.isEmpty()) {
            return null;
        }
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String url = locale.getContentHost() + "api3/" + locale.getSubsystem() + "/register_notification_id.json";
        JsonObject body = new JsonObject();
        body.addProperty("registrationId", registrationId);
        body.addProperty("deviceId", CommonUtilities.getAndroidUniqueID(mContext));
        try {
            // Any HTTP status counts as sent: the code is only logged, and the body is closed to
            // release the connection.
            Response response = new HTTPSConnection(mContext).post(url, body.toString());
            LogUtils.LOGI(TAG, "Registered for " + locale.getSubsystem() + ", code " + response.code());
            response.body().close();
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "Could not register for " + locale.getSubsystem());
        }
        return null;
    }
}
