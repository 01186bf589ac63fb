/*
 * Adapts a Flurry interstitial, with the adapter implementing the Flurry listener itself.
 * requestAd starts a fetch, whose outcome arrives through onFetched or onError and is passed to
 * the loader as loaded or failed. showAd displays the ad only once isReady is true and records the
 * impression against the network cap. The other listener events are deliberately ignored, and
 * destroy releases the SDK object.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

/**
 * Implementation of the {@link com.elnovik.nfa.interstitial.adapters.InterstitialItem}
 * class for Flurry network, see {@link com.elnovik.nfa.interstitial.adapters.InterstitialItem}
 * for details
 */
public class InterstitialFlurryAdapter extends InterstitialItem<FlurryAdInterstitial> implements FlurryAdInterstitialListener {

    public InterstitialFlurryAdapter(Context context, InterstitialLoader loader, Network network) {
        super(loader, network);
        ad = new FlurryAdInterstitial(context, network.getCustomFields().getPlacementID());
        ad.setListener(this);
    }

    @Override
    public void requestAd() {
        // The result comes back through onFetched or onError, not as a return value.
        ad.fetchAd();
    }

    @Override
    public boolean showAd() {
        boolean status = false;
        // The isReady check keeps showAd from displaying before a fetch has completed, or after
        // the ad has been destroyed.
        if (ad != null && ad.isReady()) {
            // displayAd returns nothing, so the impression is recorded and true is returned as
            // soon as it is called.
            ad.displayAd();
            mNetworkCapLimiter.recordImpression();
            status = true;
        }
        return status;
    }

    @Override
    public void destroy() {
        if (ad != null)
            ad.destroy();
    }

    @Override
    public void stop() {
        // Not needed
    }

    @Override
    public void start() {
        // Not needed
    }

    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        // The fetched ad is the one held in the ad field, so the loader can later call showAd on
        // this adapter.
        mLoader.onAdRequestLoaded(this);
    }

    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {
        // Not needed
    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
        // Not needed
    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
        // Not needed
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {
        // Not needed
    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
        // Not needed
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {
        // Not needed
    }

    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int errorCode) {
        // The error type and code are not forwarded; any error ends the request as failed for the
        // loader.
        mLoader.onAdRequestFailed(this);
    }
}
