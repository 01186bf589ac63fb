package com.elnovik.connection;

import android.content.Context;

import com.elnovik.utilities.LogUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The app's HTTP client (one shared OkHttp client): asynchronous GET, POST of JSON and PUT, and a
 * synchronous POST. Callbacks run on OkHttp's threads.
 */
public class HTTPSConnection {

    private static final String TAG = HTTPSConnection.class.getSimpleName();

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient mClient;

    private final OkHttpClient client;

    public HTTPSConnection(Context context) {
        client = getClient(context);
    }

    public static synchronized OkHttpClient getClient(Context context) {
        if (mClient == null) {
            mClient = new OkHttpClient();
            mClient.setConnectTimeout(15, TimeUnit.SECONDS);
            mClient.setReadTimeout(30, TimeUnit.SECONDS);
        }
        return mClient;
    }

    public void getDataAsync(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }

    public void postDataAsync(String url, String json, Callback callback) {
        client.newCall(postRequest(url, json)).enqueue(callback);
    }

    public Response post(String url, String json) throws IOException {
        return client.newCall(postRequest(url, json)).execute();
    }

    /**
     * PUT without a body; the answer is only logged.
     */
    public void putAsync(final String url) {
        Request request = new Request.Builder().url(url).put(RequestBody.create(null, new byte[0])).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.LOGW(TAG, "PUT failed " + url);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                LogUtils.LOGI(TAG, "PUT " + url + " answered " + response.code());
                response.body().close();
            }
        });
    }

    private static Request postRequest(String url, String json) {
        return new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
    }
}
