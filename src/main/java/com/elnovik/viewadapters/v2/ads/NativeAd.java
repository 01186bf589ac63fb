/*
 * Wraps one native ad slot around a NativeAdLoader: the DFP loader for the context-only
 * constructor, the NFA loader otherwise. loadAd starts a request only when none is in progress,
 * and the inner AdListener sets isLoaded or clears recyclable, then calls the registered
 * NativeAdListener on both success and failure. Once loaded, getProvider finds the NativeAdCarrier
 * inside the loader's view to reach the RealAdViewProvider that renders and names the ad. Static
 * counters tally requests, fills and impressions across all instances.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.ViewUtils;

public class NativeAd implements Comparable<NativeAd> {

    /**
     * Shared by every instance; this class only increments them.
     */
    public static int totalAdImpressions, totalAdRequests, totalAsFilled;

    protected boolean impressionRecorded;
    protected int priority;
    private NativeAdLoader nativeLoader;

    protected boolean isLoaded = false;
    /**
     * Cleared once the ad is shown, fails to load or is destroyed, marking it unfit for reuse.
     */
    protected boolean recyclable = true;
    protected boolean isLoading = false;

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    private int type;
    private NativeAdCarrier.RealAdViewProvider provider;

    public NativeAd(Context ctx) {
        nativeLoader = new NativeDFPLoader(ctx);
    }

    public NativeAd(Context ctx, NativeAdsManager adsManager) {
        nativeLoader = new NativeNFALoader(ctx, adsManager);
    }

    public NativeAd(Context ctx, NativeAdsManager adsManager, Network firstNetwork) {
        nativeLoader = new NativeNFALoader(ctx, adsManager, firstNetwork);
    }

    public void setAdType(int adType) {
        nativeLoader.setAdType(adType);
        type = adType;
    }

    public void loadAd() {
        if (!isLoading) {
            isLoading = true;
            nativeLoader.loadAd(adListener);
            totalAdRequests++;
        }
    }

    /**
     * Caps the networks the NFA loader may try at the given priority before loading; other loaders
     * ignore the value.
     */
    public void loadAd(int priority) {
        if (nativeLoader instanceof NativeNFALoader) {
            ((NativeNFALoader) nativeLoader).setMaxNetworkPriority(priority);
        }

        loadAd();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean recyclable() {
        return recyclable;
    }

    /**
     * Runs once per ad: marks it non-recyclable, tells the loader of a manual impression and, only
     * when a provider is known, logs an analytics event with network, placement and position plus
     * a fixed revenue value.
     */
    public void recordImpression(int position) {
        if (!impressionRecorded) {
            impressionRecorded = true;
            recyclable = false;

            nativeLoader.recordManualImpression();
            totalAdImpressions++;

            if (getProvider() != null) {
                AnalyticsManager.log("Ad impression", //$NON-NLS$
                        EventParameter.from("Ad network name", getProvider().getProviderName()),//$NON-NLS$
                        EventParameter.from("Type", "Native"),//$NON-NLS$
                        EventParameter.from("Placement", ConfigFetcher.adTypeToString(type)),//$NON-NLS$
                        EventParameter.from("Position", position)//$NON-NLS$
                );
                AnalyticsManager.logRevenue("Ad impression", "0.003");//$NON-NLS$
            }
        }
    }

    public Network getNetwork() {
        return (nativeLoader instanceof NativeNFALoader) ? ((NativeNFALoader) nativeLoader).getNetwork() : null;
    }

    public String getNetworkName() {
        return getNetwork() != null ? getNetwork().getNetworkName() : "Unknown";
    }

    /**
     * Empty for DFP-backed ads, which makes NativeAdItem skip its opportunity event for them.
     */
    public String getType() {
        return (nativeLoader instanceof NativeNFALoader) ? ConfigFetcher.adTypeToString(type) : "";
    }

    public interface NativeAdListener {
        void onAdLoaded(NativeAd ad);
    }

    private NativeAdListener listener;

    public NativeAdListener getListener() {
        return listener;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    protected void notifyListener() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    /**
     * Success and failure both notify the listener, so the listener has to check isLoaded to tell
     * them apart.
     */
    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            recyclable = false;
            notifyListener();
            if (getNetwork() != null) {
                getNetwork().getNetworkName();
            }
        }

        @Override
        public void onAdLoaded() {
            isLoaded = true;
            notifyListener();
            totalAsFilled++;

            if (getNetwork() != null) {
                getNetwork().getNetworkName();
            }
        }
    };

    /**
     * Priorities are recomputed on each comparison, so a lower network priority sorts first and
     * ads with no NFA network (Integer.MAX_VALUE) sort last.
     */
    @Override
    public int compareTo(NativeAd another) {
        updatePriority();
        another.updatePriority();

        return this.priority - another.priority;
    }

    /**
     * Found lazily and cached, only after load and only if the first NativeAdCarrier under the
     * loader's view holds a provider; until then each call searches again and returns null.
     */
    public NativeAdCarrier.RealAdViewProvider getProvider() {
        if (provider == null && isLoaded) {
            NativeAdCarrier carrier = ViewUtils.firstChildOfType(nativeLoader.getAdView(), NativeAdCarrier.class);
            if (carrier != null) {
                provider = carrier.getRealAdProvider();

                if (provider != null) {
                    updatePriority();
                }
            }
        }

        return provider;
    }

    private void updatePriority() {
        if (getNetwork() != null) {
            priority = getNetwork().getPriority();
        } else {
            priority = Integer.MAX_VALUE;
        }
    }

    /**
     * Dropping the listener means a late loader callback notifies nobody.
     */
    public void destroy() {
        nativeLoader.destroy();
        isLoaded = false;
        recyclable = false;
        listener = null;
    }

    public boolean hasReachedNetworkCapLimit() {
        return nativeLoader.hasReachedNetworkCapLimit();
    }

    public View getAdView() {
        return nativeLoader.getAdView();
    }
}
