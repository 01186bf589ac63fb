/*
 * Drives the loading of one native ad across prioritized networks, wrapping a per-network
 * CustomEventBanner built by the nested factory. loadAd installs a bridge listener and starts
 * requestForAd, which checks the network's impression cap and passes the placement id and ad type
 * to the adapter. A load stores the view and notifies the caller's AdListener. A failure goes
 * through retry, which asks the manager for the next network and reposts the request on a
 * main-thread handler. Impressions are counted on both cap limiters, and destroy cancels queued
 * retries and releases the current adapter.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.TAG_MONETIZATION;

public class NativeNFALoader implements NativeAdLoader {

    private final NativeAdsManager adsManager;
    private CustomEventBanner adsAdapter;
    private CustomEventBannerListener customListener;

    private Network network;
    private View adView;
    private AdListener adListener;
    private int adType;
    private Context mContext;
    /**
     * Failures on the current network since the last switch; reset to zero whenever retry moves to
     * another network.
     */
    private int networkRetryCount;
    /**
     * Failures over the loader's lifetime, never reset; shown by toString.
     */
    private int totalRetryCount;
    /**
     * Priority ceiling from the manager: a retry that lands on a network at or above it ends the
     * chain of attempts.
     */
    private int maxNetworkPriority;
    /**
     * Bound to the main looper, so retries run on the UI thread and destroy can cancel all of them
     * with one call.
     */
    private Handler handler;

    protected CapLimiter mAdUnitCapLimiter; // ad unit cap limiter
    protected CapLimiter mNetworkCapLimiter; // network cap limiter

    /**
     *
     * @param ctx Context
     */
    public NativeNFALoader(Context ctx, NativeAdsManager adsManager) {
        // Starts with the manager's first network.
        this(ctx, adsManager, adsManager.getNetworksAt(0));
    }

    /**
     *
     * @param ctx Context
     * @param network Network
     */
    public NativeNFALoader(Context ctx, NativeAdsManager adsManager, Network network) {
        this.adsManager = adsManager;
        mContext = ctx;
        this.network = network;
        // Built once from the network given here; it is not replaced when retries switch networks.
        mAdUnitCapLimiter =
                new CapLimiter(network.getAdUnit(), network.getCapLimit());
        mNetworkCapLimiter = new CapLimiter(network);
        handler = new Handler(Looper.getMainLooper());

        maxNetworkPriority = adsManager.getMaxNetworkPriority();
    }

    /**
     *
     * @param adType int
     */
    @Override
    public void setAdType(int adType) {
        this.adType = adType;
    }

    @Override
    public void loadAd(AdListener listener) {
        adListener = listener;
        customListener = new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                LOGI(TAG_MONETIZATION, String.format("Loaded ad: %s %s)",
                        ConfigFetcher.adTypeToString(adType),
                        network.getNetworkName()));

                adView = view;
                adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A false result means no retry was scheduled, so the failure goes to the caller;
                // otherwise the caller hears nothing until a later attempt loads or gives up.
                if (!retry()) {
                    LOGI(TAG_MONETIZATION, String.format("Failed to load ad: %s %s)",
                            ConfigFetcher.adTypeToString(adType),
                            network.getNetworkName()));
                    adListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdLeftApplication() {

            }
        };

        requestForAd();
    }

    private void requestForAd() {
        // A new adapter and network cap limiter are built on each attempt, because a retry may
        // have switched the network.
        adsAdapter = NativeAdAdapterFactory.getNativeAdapter(network, adsManager);
        mNetworkCapLimiter = new CapLimiter(network);

        if (!mNetworkCapLimiter.hasReachedCap()) {
            LOGI(TAG_MONETIZATION, String.format("Loading ad: %s %s)",
                    ConfigFetcher.adTypeToString(adType),
                    network.getNetworkName()));

            Bundle bundle = new Bundle();
            bundle.putInt(Constants.BUNDLE_AD_TYPE, adType);

            // The network's placement id is the server parameter, size and mediation request are
            // null, and the bundle carries only the ad type.
            adsAdapter.requestBannerAd(mContext, customListener, network.getCustomFields().getPlacementID(), null, null, bundle);
        } else {
            // A capped network is reported as a failure with code 0 at once, without any retry.
            adListener.onAdFailedToLoad(0);
        }
    }

    /**
     * Retry ads according to priority
     */
    private boolean retry() {
        totalRetryCount++;
        networkRetryCount++;
        long retryDelay = 2 * 1000L; // retry in 2 seconds
        final Network lastNetwork = network;
        // Example: with networkRetryCount 1 and the manager returning the same network, the retry
        // waits 2000 ms; if it returns another network of priority 2 under a ceiling of 3, the
        // counter resets to 0 and the retry is posted with no delay; at priority 3 the previous
        // network is restored and false is returned.
        network = adsManager.getNetworkByRetryCount(networkRetryCount, network);
        if (lastNetwork != network) {
            LOGI(TAG_MONETIZATION, "Changed network to  " + network.getNetworkName());
            retryDelay = 0;
            networkRetryCount = 0;
        }
        // On reaching the priority ceiling the previous network is restored and false is
        // returned, so the caller reports the failure.
        if (network.getPriority() >= maxNetworkPriority) {
            network = lastNetwork;
            return false;
        }

        LOGI(TAG_MONETIZATION, "Retrying ad request in " + retryDelay + " ms");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The failed adapter is destroyed only when the retry runs, just before
                // requestForAd replaces it.
                adsAdapter.onDestroy();
                requestForAd(); //retry again
            }
        }, retryDelay);
        return true;
    }

    @Override
    public void recordManualImpression() {
        // Both limiters record each impression; the network limiter is the one built on the latest
        // attempt.
        mNetworkCapLimiter.recordImpression();
        mAdUnitCapLimiter.recordImpression();
    }

    /**
     *
     * @return boolean
     */
    @Override
    public boolean hasReachedNetworkCapLimit() {
        return mNetworkCapLimiter.hasReachedCap();
    }

    @Override
    public void destroy() {
        if (adsAdapter != null) {
            adsAdapter.onDestroy();
        }
        // Drops any retry still queued so no new request starts after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public String toString() {
        // Network name and total retries, for example [MoPub,2].
        return String.format("[%s,%d]", network.getNetworkName(), totalRetryCount);
    }

    public Network getNetwork() {
        return network;
    }

    public int getMaxNetworkPriority() {
        return maxNetworkPriority;
    }

    public void setMaxNetworkPriority(int maxNetworkPriority) {
        this.maxNetworkPriority = maxNetworkPriority;
    }

    public static class NativeAdAdapterFactory {

        /**
         * Create an AdAdapter of the provided type
         *
         * @param network Network
         * @return AdAdapter
         */
        public static CustomEventBanner getNativeAdapter(Network network, NativeAdsManager adsManager) {
            // Names match without regard to case; the Sharethrough, InnerActive and Facebook
            // adapters receive helpers held by the manager.
            if (network.getNetworkName().equalsIgnoreCase("Facebook")) {
                return new NativeFBAudienceAdsAdapter(adsManager.getFacebookAdFactory());
            } else if (network.getNetworkName().equalsIgnoreCase("Flurry")) {
                return new NativeFlurryAdsAdapter();
            } else if (network.getNetworkName().equalsIgnoreCase("Sharethrough")) {
                return new NativeSharethroughAdsAdapter(network, adsManager.getSharethroughHelper());
            } else if (network.getNetworkName().equalsIgnoreCase("Sharethrough_DS")) {
                return new NativeSharethroughDSAdsAdapter(network, adsManager.getSharethroughDSHelper());
            } else if (network.getNetworkName().equalsIgnoreCase("Admob")) {
                return new NativeAdmobAdsAdapter();
            } else if (network.getNetworkName().equalsIgnoreCase("InnerActive")) {
                return new NativeInnerActiveAdapter(adsManager.getInneractiveHelper());
            } else if (network.getNetworkName().equalsIgnoreCase("MoPub")) {
                return new NativeMoPubAdapter();
            } else if (network.getNetworkName().equalsIgnoreCase("DFP_DS")) {
                return new NativeDFPAdapter(network);
            }

            // Any unmatched network name falls back to the Facebook adapter.
            return new NativeFBAudienceAdsAdapter(adsManager.getFacebookAdFactory());
        }

    }
}
