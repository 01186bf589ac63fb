/*
 * Sends named events with optional name/value parameters to every registered analytics network:
 * Flurry always, and Amplitude when it was enabled at init time. init fills the network list and
 * must run first, or log and logOutOfSession return without sending. Each network turns
 * EventParameters into its own parameter type through generateParams, a string map for Flurry and
 * a JSON object for Amplitude. User properties, user IDs and revenue go to Amplitude alone and
 * check isAmplitudeEnabled on every call. A static handler times the 30-second session event, and
 * onAppGoingToBackground cancels it.
 */
package com.elnovik.grow;

import android.os.Handler;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.flurry.android.FlurryAgent;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class AnalyticsManager {

    private static String TAG = AnalyticsManager.class.getCanonicalName();
    private static Handler handler = new Handler();
    private static List<AnalyticNetwork> networks;
    private static boolean isInitialized;
    private static boolean reportedScrollThisSession;

    public interface AnalyticNetwork<T> {
        void log(String event);

        void log(String event, EventParameter... parameters);

        void logOutOfSession(String event);

        void logOutOfSession(String event, EventParameter... parameters);

        T generateParams(EventParameter... parameters);
    }

    private AnalyticsManager() {
        //Utility class
    }

    public static void init() {
        // The list is fixed at this point, so later changes to the Amplitude setting do not add or
        // remove the Amplitude network, though they still gate the direct Amplitude calls below.
        networks = new ArrayList<>(2);
        networks.add(new FlurryNetwork());
        if (isAmplitudeEnabled()) {
            networks.add(new AmplitudeNetwork());
        }
        isInitialized = true;
    }

    public static void log(String name, boolean value) {
        log(name, EventParameter.from("value", value));
    }

    public static void log(String name, EventParameter... parameters) {
        if (!isInitialized) {
            LogUtils.LOGW(TAG, "Skipping log must call checkAdRemovalStatus() before usage!");
            return;
        }
        LogUtils.LOGI(TAG, "Logging " + name);
        if (parameters != null) {
            LogUtils.LOGV(TAG, "Logging params = " + Arrays.toString(parameters));
        }
        for (AnalyticNetwork network : networks) {
            // Both null and an empty varargs array pick the single-argument form of each network.
            if (parameters == null || parameters.length == 0) {
                network.log(name);
            } else {
                network.log(name, parameters);
            }
        }
    }

    /**
     * Needs the "disable_amplitude" preference unset or false and a non-empty key in the
     * application.
     */
    public static boolean isAmplitudeEnabled() {
        return !SharedPreference.readBoolean("disable_amplitude", false) &&
                !TextUtils.isEmpty(ElnoVikApplication.amplitudeKey);
    }

    public static void logRevenue(String productId, String price) {
        try {
            // A price that does not parse throws NumberFormatException, a RuntimeException, so the
            // catch swallows it and no revenue is sent.
            double priceValue = Double.valueOf(price);
            if (isAmplitudeEnabled()) {
                Amplitude.getInstance().logRevenue(productId, 1, priceValue);
            }
        } catch (RuntimeException e) {
        }
    }

    public static void reportUserScrolledIfNeeded() {
        if (reportedScrollThisSession) {
            return;
        }
        String lastSessionId = SharedPreference.readString("last_session_id", "");
        String sessionId = FlurryAgent.getSessionId();
        // The event is sent when either ID is empty or the two differ; only then is the flag set,
        // so when they match the check runs again on every call.
        if (TextUtils.isEmpty(lastSessionId) || TextUtils.isEmpty(sessionId) || !lastSessionId.equals(sessionId)) {
            reportedScrollThisSession = true;
            AnalyticsManager.log("User scrolled a bit in this session");
        }
    }

    public static void setUserProperty(String property, boolean value) {
        if (isAmplitudeEnabled()) {
            Identify identify = new Identify().set(property, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(String property, String value) {
        if (isAmplitudeEnabled()) {
            Identify identify = new Identify().set(property, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(String property, String[] values) {
        if (isAmplitudeEnabled()) {
            Identify identify = new Identify().set(property, values);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(Identify identify) {
        if (isAmplitudeEnabled()) {
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserId(String userId) {
        if (isAmplitudeEnabled()) {
            Amplitude.getInstance().setUserId(userId);
        }
    }

    /**
     * Resets the ad counters and the scroll flag, then schedules a 30-second event with the counts
     * collected since. The event reads the counters when it runs, not when it was scheduled.
     */
    public static void onNewSession() {
        //reset ad stats
        NativeAd.totalAdImpressions = NativeAd.totalAdRequests = NativeAd.totalAsFilled = 0;
        //force user to scroll in this session
        reportedScrollThisSession = false;
        //log after 30 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnalyticsManager.log("30 Seconds session",
                        EventParameter.from("Total ad requests", NativeAd.totalAdRequests),
                        EventParameter.from("Total ad impressions", NativeAd.totalAdImpressions),
                        EventParameter.from("Total ad filled", NativeAd.totalAsFilled));
            }
        }, 30 * 1000);
    }

    public static void onAppGoingToBackground() {
        // Removes every pending runnable on the shared handler, so going to the background within
        // 30 seconds of a new session cancels that session's event.
        handler.removeCallbacksAndMessages(null);
    }

    public static void logOutOfSession(String name, EventParameter... parameters) {
        if (!isInitialized) {
            LogUtils.LOGW(TAG, "Skipping log must call checkAdRemovalStatus() before usage!");
            return;
        }

        if (parameters == null) {
            // The event name is written to the log only when parameters is null; otherwise only
            // the parameters are.
            LogUtils.LOGI(TAG, "Logging out of session" + name);
        } else {
            LogUtils.LOGV(TAG, "Logging out of session params = " + Arrays.toString(parameters));
        }

        for (AnalyticNetwork network : networks) {
            if (parameters == null || parameters.length == 0) {
                network.logOutOfSession(name);
            } else {
                network.logOutOfSession(name, parameters);
            }
        }
    }

    public static void sendAdImpressionOpportunityEvent(NativeAdItem adItem, String type) {
        NativeAd ad = null;
        if (adItem != null) {
            ad = adItem.getAssignedAd();
        }
        String filledBy;
        if (ad == null) {
            filledBy = "NONE";
        } else {
            filledBy = ad.getNetworkName();
        }
        // With no ad item the position is -1, and with no assigned ad the event reports "NONE" as
        // the filler.
        log("Ad Impression Opportunity", EventParameter.from("Type", type), EventParameter.from("Position",
                adItem == null ? -1 : adItem.getPosition()), EventParameter.from("Filled By", filledBy));
    }

    private static class FlurryNetwork implements AnalyticNetwork<HashMap<String, String>> {
        @Override
        public void log(String name) {
            FlurryAgent.logEvent(name);
        }

        @Override
        public void log(String name, EventParameter... parameters) {
            FlurryAgent.logEvent(name, generateParams(parameters));
        }

        @Override
        public void logOutOfSession(String name) {
            // Flurry has no out-of-session mode here, so these events are sent as ordinary ones.
            log(name);
        }

        @Override
        public void logOutOfSession(String name, EventParameter... parameters) {
            log(name, parameters);
        }

        @Override
        public HashMap<String, String> generateParams(EventParameter... parameters) {
            HashMap<String, String> params = new HashMap<>();
            for (EventParameter parameter : parameters) {
                // A repeated name keeps the last value.
                params.put(parameter.name, parameter.value);
            }
            return params;
        }
    }

    private static class AmplitudeNetwork implements AnalyticNetwork<JSONObject> {
        @Override
        public void log(String name, EventParameter... parameters) {
            Amplitude.getInstance().logEvent(name, generateParams(parameters));
        }

        @Override
        public void log(String name) {
            Amplitude.getInstance().logEvent(name);
        }

        @Override
        public JSONObject generateParams(EventParameter... parameters) {
            JSONObject jsonObject = new JSONObject();
            for (EventParameter parameter : parameters) {
                try {
                    // Later duplicates overwrite earlier ones; org.json removes the key when the
                    // value is null.
                    jsonObject.put(parameter.name, parameter.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        public void logOutOfSession(String name) {
            boolean outOfSession = true;
            // The third argument marks the event as outside the current Amplitude session.
            Amplitude.getInstance().logEvent(name, null, outOfSession);
        }

        @Override
        public void logOutOfSession(String name, EventParameter... parameters) {
            boolean outOfSession = true;
            Amplitude.getInstance().logEvent(name, generateParams(parameters), outOfSession);
        }
    }
}
