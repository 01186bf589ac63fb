/*
 * Answers whether an active network is connected, whether it is Wi-Fi, and whether the internet is
 * actually reachable. The reachability check first requires a connected network. It then reuses a
 * static cached result for 10 seconds after the last probe, and otherwise makes a blocking HTTP
 * request that must return status 204.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnovik.connection.HTTPSConnection;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;

public class NetworkUtil {

    private static long lastInternetCheckMills;
    /**
     * Starts true and changes only when a probe receives a response.
     */
    private static boolean hasInternet = true;

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which yields false.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isUsingWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // Only a connected network can report Wi-Fi; any other case returns false.
        if (isConnected){
        	return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        
        return false;
	}

	public static boolean hasInternet(Context context) {
        if (!isNetworkAvailable(context)){
            LogUtils.LOGD("NetworkUtil","Not internet connection -> no internet");
            return false;
        }

        // 10 * 1000 is the 10-second reuse window in milliseconds.
        if (DateTimeUtil.millisSince(lastInternetCheckMills) < 10 * 1000){
            LogUtils.LOGD("NetworkUtil",String.format("Skipping internet check, current status is = %b",hasInternet));
            return hasInternet;
        }

		// Only status 204 counts as reachable; any other status, such as 200 from a page that
		// intercepts the request, yields false.
		final Request request = new Request.Builder().url("http://clients3.google.com/generate_204").build();
		OkHttpClient client = HTTPSConnection.getClient(context);

		int response;
		try {
            // Set before the request, so even a failed probe starts a new 10-second window.
            lastInternetCheckMills = System.currentTimeMillis();
            // execute() blocks, and Android forbids network calls on the main thread, so callers
            // must run this in the background.
            response = client.newCall(request).execute().code();
            hasInternet = (response == 204);
            LogUtils.LOGD("NetworkUtil",String.format("Updated hasInternet status, current status is = %b",hasInternet));
            return hasInternet;
        } catch (IOException e) {
			e.printStackTrace();
		}

		// After an IOException the method returns false but leaves hasInternet unchanged, so calls
		// within the next 10 seconds return the previous status.
		return false;
	}

}
