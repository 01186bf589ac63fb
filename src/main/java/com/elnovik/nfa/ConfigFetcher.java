/*
 * Fetches an ad-network configuration for one ad type from a remote server and falls back to a
 * locally cached copy. fetchConfig resolves the ad unit for the type, builds a URL from it, the
 * SDK level and the device class, and requests it asynchronously. The JSON reply is parsed into an
 * NFAResponse whose networks are stamped with the ad unit and sorted. An empty reply, one with no
 * networks, or a failed request falls back to the cached response for that type, but malformed
 * JSON does not. Results reach the listener on the main thread through dispatchOnFetched, while
 * errors are logged to analytics and onError is called directly from the HTTP callback.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Object that fetches the Configuration of a given ads Type
 */
public class ConfigFetcher {

    /**
     * A valid reply is written to the cache at most once per this window, for each ad type.
     */
    private static final long CACHE_TIME = TimeUnit.HOURS.toMillis(24);
    public static final String TAG = ConfigFetcher.class.getCanonicalName();
    /**
     * Filled in order with the ad unit, the SDK level and the device class.
     */
    private static String URL_FMT = "https://ads.config-server.example/v1%1s/android/%2s/%3s";

    private HTTPSConnection client;
    /**
     * Read once from the constructor's context resources and used for the device segment of the
     * URL.
     */
    private boolean isTablet;
    private final Context context;

    /**
     * Ad type codes, each of which also selects the ad unit, the cache keys and the log label.
     */
    public static final int NATIVE = 0;
    public static final int INTERSTITIAL = 1;
    public static final int COMMENTS = 2;
    public static final int ITEM_VIEW = 3;

    /**
     * Config Types
     */
    @IntDef({NATIVE, INTERSTITIAL, COMMENTS, ITEM_VIEW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {
    }

    /**
     * Listener for Configs
     */
    public interface onConfigFetchedListener {
        void onFetched(NFAResponse nfaResponse);

        void onError();
    }

    /**
     * ConfigFetcher constructor
     */
    public ConfigFetcher(Context context) {
        client = new HTTPSConnection(context);
        // Resources are read from the passed context, but only the application context is kept.
        isTablet = context.getResources().getBoolean(R.bool.isTablet);
        this.context = context.getApplicationContext();
    }

    /**
     * Fetches a new configuration for a given type
     *
     * @param adType   type of config to fetch
     * @param listener listener to fire when loaded or connection fails
     */
    public void fetchConfig(final int adType, final onConfigFetchedListener listener) {
        // Types without an ad unit, including unknown codes, return without calling the listener
        // at all.
        final String adUnit = getAdUnit(adType);
        if (TextUtils.isEmpty(adUnit)) {
            LogUtils.LOGW(TAG, "Empty ad unit no skipping request");
            // we don't have an ad unit to fetch
            return;
        }

        final String osVersion = getSystemVersion();
        final String device = getDeviceType();
        final String url = String.format(URL_FMT, adUnit, osVersion,
                device);

        client.getDataAsync(url, new Callback() {

            // Builds an "NFA Error" analytics event with the exception's class and message, or
            // "Empty response" when there is no exception, plus the resolved host address,
            // connectivity and the current time.
            protected void reportError(Exception error, URL url) {
                List<EventParameter> params = new ArrayList<>();
                if (error != null) {
                    params.add(EventParameter.from("Cause", error.getClass()
                            .getCanonicalName()));
                    params.add(EventParameter.from("Message",
                            TextUtils.isEmpty(error.getMessage()) ? ""
                                    : error.getMessage()));

                } else {
                    params.add(EventParameter
                            .from("Cause", "Empty response"));
                }
                if (url != null) {
                    try {
                        // Resolves the host by DNS on the callback thread, and a lookup failure
                        // only drops the IP parameter.
                        params.add(EventParameter.from(
                                "IP",
                                InetAddress.getByName(url.getHost())
                                        .getHostAddress()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                params.add(EventParameter.from("Has internet",
                        NetworkUtil.hasInternet(context)));
                params.add(EventParameter.from("Time",
                        System.currentTimeMillis()));

                AnalyticsManager.log("NFA Error",
                        params.toArray(new EventParameter[params.size()]));
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure is hidden from the listener when a valid cached response
                // exists.
                final NFAResponse nfaResponse = getCachedResponse(adType);
                if (nfaResponse != null) {
                    dispatchOnFetched(listener, nfaResponse);
                } else {
                    reportError(e, request.url());
                    listener.onError();
                }
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                try {
                    Gson gson = new Gson();
                    // Reading the body consumes it, so the raw string is kept for the cache write
                    // below.
                    String jsonResponse = response.body().string();

                    // Each response is kept to this call, so fetches of other ad types on this
                    // fetcher cannot swap it; an empty body counts as invalid.
                    NFAResponse nfaResponse = null;
                    if (!TextUtils.isEmpty(jsonResponse)) {
                        nfaResponse = gson.fromJson(jsonResponse, NFAResponse.class);
                    }
                    // fromCache marks a reply that was null or had a null or empty network list,
                    // and such replies are never written to the cache.
                    final boolean fromCache = !isValidResponse(nfaResponse);
                    if (fromCache) {
                        nfaResponse = getCachedResponse(adType);
                        if (nfaResponse == null) {
                            reportError(null, response.request()
                                    .url());
                            listener.onError();
                            return;
                        }
                    }
                    final String tag = LogUtils.TAG_MONETIZATION;
                    LogUtils.LOGI(tag + " - " + adTypeToString(adType),
                            nfaResponse.toString());
                    LogUtils.LOGI(tag, " URL = " + response.request().urlString());
                    final List<Network> networksList = nfaResponse.getNetworks();
                    // Every network gets the ad unit used for the request, including networks
                    // recovered from cache.
                    for (final Network n : networksList) {
                        n.setAdUnit(adUnit);
                    }
                    // Sorts by Network's natural ordering, in place on the response's own list.
                    Collections.sort(nfaResponse.getNetworks());
                    // Only a valid raw JSON is cached, and only once the expiry has passed, so a
                    // fresher valid response within the window is not stored.
                    if (!fromCache && CacheUtil.isCacheExpired(getCacheExpirationKey(adType), CACHE_TIME)) {
                        LogUtils.LOGI(TAG,
                                String.format("Writing NFAResponse of %s to cache", adTypeToString(adType)));
                        SharedPreference.writeString(getCacheKey(adType), jsonResponse);
                        SharedPreference.writeLong(getCacheExpirationKey(adType), System.currentTimeMillis());
                    }
                    dispatchOnFetched(listener, nfaResponse);
                } catch (JsonSyntaxException e) {
                    reportError(e, response.request().url());
                    listener.onError();
                }
            }
        });
    }

    private void forceNetwork(final List<Network> networks,
                              final String forcedNetwork, final String placementId) {
    }

    /**
     * Dispatches nfa Response on main thread
     */
    public void dispatchOnFetched(final onConfigFetchedListener listener, final NFAResponse nfaResponse) {
        // A new main-looper Handler per call posts the callback, so onFetched runs on the main
        // thread after the current callback returns.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFetched(nfaResponse);
            }
        });
    }

    /**
     * Recover NfaResponse from cache if possible
     */
    @Nullable
    private NFAResponse getCachedResponse(final int adType) {
        LogUtils.LOGI(TAG,
                String.format("Recovering NFAResponse of %s", adTypeToString(adType)));
        // The empty default means a missing key yields null without parsing.
        final String cached = SharedPreference.readString(getCacheKey(adType), "");
        NFAResponse nfaResponse = null;
        if (!TextUtils.isEmpty(cached)) {
            try {
                // Example: a stored JSON whose networks array is empty parses fine but is
                // discarded by isValidResponse, so the caller treats the cache as missing.
                nfaResponse = new Gson().fromJson(cached, NFAResponse.class);
                LogUtils.LOGI(TAG,
                        String.format("Recovered - %s", nfaResponse.toString()));
                if (!isValidResponse(nfaResponse)) {
                    nfaResponse = null;
                }
            } catch (final JsonSyntaxException jsonSyntaxException) {
                // A corrupt cache entry is logged and treated as absent, and it stays stored.
                LogUtils.LOGI(TAG,
                        String.format("Could not recover - %s", adTypeToString(adType)));
            }
        }
        return nfaResponse;
    }

    /**
     * Checks is Nfa Response Object is not Empty
     */
    private boolean isValidResponse(final NFAResponse nfaResponse) {
        // A response counts as usable only when its network list exists and has at least one
        // entry.
        return nfaResponse != null && nfaResponse.getNetworks() != null
                && !nfaResponse.getNetworks().isEmpty();
    }

    /**
     * gets current Android version
     */
    private String getSystemVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * gets Device type, isTablet or phone
     */
    private String getDeviceType() {
        return isTablet ? "tablet" : "phone";
    }

    /**
     * gets an adUnit for a given Type
     */
    private String getAdUnit(final int adType) {
        String adUnit = "";
        if (adType == INTERSTITIAL) {
            // For interstitials, a non-empty stored preference overrides the application's default
            // interstitial unit.
            adUnit = SharedPreference.readString(
                    "IOS_CONFIG_NTERSTITIAL", "");

            if (TextUtils.isEmpty(adUnit)) {
                adUnit = ElnoVikApplication.getDFPInterstitialUnitID();
            }
        } else if (adType == NATIVE) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        } else if (adType == ITEM_VIEW) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        } else if (adType == COMMENTS) {
            adUnit = ElnoVikApplication.getDfpCommentsUnitID();
        }
        // Unknown types yield an empty string, which fetchConfig treats as nothing to fetch.
        return adUnit;
    }

    /**
     * Converts Ad Type to String representation
     */
    public static  String adTypeToString(@AdType int adType) {
        // Unknown codes map to an empty label, which also makes the cache keys "NFA_" and
        // "NFA__EXP".
        return adType == NATIVE ? "feed" : adType == COMMENTS ? "comments"
                : adType == INTERSTITIAL ? "interstitial" : adType == ITEM_VIEW ? "itemview" : "";
    }

    /**
     * Converts Ad Type to its ad unit
     */
    public static String adTypeToAdUnit(@AdType int adType) {
        // Unlike getAdUnit, ignores the interstitial preference override and falls back to the
        // native unit for unknown codes.
        return adType == NATIVE ? ElnoVikApplication.getDFPNativeUnitID()
                : adType == COMMENTS ? ElnoVikApplication
                .getDfpCommentsUnitID() :
                adType == INTERSTITIAL ? ElnoVikApplication
                        .getDFPInterstitialUnitID()
                        :
                        adType == ITEM_VIEW ? ElnoVikApplication.getDFPNativeUnitID()
                                : ElnoVikApplication.getDFPNativeUnitID();
    }

    /**
     * returns Config key
     */
    public String getCacheKey(final int adType) {
        // Preference key holding the raw JSON of the last cached reply for the type, e.g.
        // "NFA_comments" for COMMENTS.
        return "NFA_" + adTypeToString(adType);
    }

    /**
     * returns Config  expiration key
     */
    public String getCacheExpirationKey(final int adType) {
        // Preference key holding the time in milliseconds at which that type's cache was last
        // written.
        return "NFA_" + adTypeToString(adType) + "_EXP";
    }
}
