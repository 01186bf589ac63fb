/*
 * Preloads one video-only in-feed native ad from the Inneractive SDK and hands it out once it is
 * ready. Construction creates the ad, registers this object as its listener and fires the request,
 * after which onAdReady and onAdFailed flip the ready flag that getAd checks. onListModeChanged
 * discards the current ad and requests a fresh one, while onDestroy only discards, leaving getAd
 * returning null until init runs again.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.support.annotation.Nullable;

import com.inneractive.api.ads.sdk.IAnativeAdListener;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveNativeAd;
import com.inneractive.api.ads.sdk.InneractiveNativeAdFactory;
import com.inneractive.api.ads.sdk.InneractiveNativeAdRequest;
import com.elnovik.utilities.LogUtils;

public class InneractiveHelper implements IAnativeAdListener {
    /**
     * Set only by onAdReady and cleared on failure and destroy, so getAd returns null outside the
     * ready state.
     */
    private boolean isVideoReady;
    private InneractiveNativeAd videoAd;
    private String appId;
    private final Context context;

    /**
     * @param context application context
     * @param imageOnlyAppId app id at the Inneractive network
     */
    public InneractiveHelper(final Context context, String imageOnlyAppId) {
        this.appId = imageOnlyAppId;
        this.context = context;
        init();
    }

    /**
     * prepares the Ad request to fire
     */
    private void init() {
        videoAd = InneractiveNativeAdFactory.createNativeAd(context);
        videoAd.addListener(this);
        final InneractiveNativeAdRequest request = getRequest();

        videoAd.requestAd(request);
    }

    /**
     * Prepares the Networks custom Ad Request
     */
    private InneractiveNativeAdRequest getRequest() {
        // Requests video-only ads with optional title and description and a main asset of at least
        // 300 by 250.
        final InneractiveNativeAdRequest.Mode mode = InneractiveNativeAdRequest.Mode.NATIVE_AD_VIDEO_ONLY;
        return new InneractiveNativeAdRequest(appId)
                .setIsInFeed(true)
                .setMode(mode)
                .setDescriptionAssetMode(
                        InneractiveNativeAdRequest.NativeAssetMode.OPTIONAL)
                .setTitleAssetMode(
                        InneractiveNativeAdRequest.NativeAssetMode.OPTIONAL)
                .setMainAssetMinSize(300, 250);
    }

    /**
     * Networks callback for Ad Ready
     */
    @Override
    public void onAdReady(final InneractiveNativeAd inneractiveNativeAd) {
        isVideoReady = true;
        // Keeps the instance the SDK delivered, which may differ from the one created in init.
        this.videoAd = inneractiveNativeAd;
    }

    /**
     * call when the InneractiveHelper is no longer needed
     * this cleans up the Ad instance, rendering this object unusable
     */
    public void onDestroy() {
        if(videoAd != null) {
            videoAd.destroy();
        }
        isVideoReady = false;
        videoAd = null;
    }

    /**
     * Networks callback for Ad Failed
     */
    @Override
    public void onAdFailed(final InneractiveErrorCode inneractiveErrorCode) {
        LogUtils.LOGI(InneractiveHelper.class.getSimpleName(), 
                "Error loading ad " + inneractiveErrorCode);
        // A failure leaves the requested ad object in place, and no retry is issued here.
        isVideoReady = false;
    }

    @Override
    public void onVideoAdCompleted(final InneractiveNativeAd inneractiveNativeAd) {

    }

    @Override
    public void onImpression(final InneractiveNativeAd inneractiveNativeAd) {

    }

    @Override
    public void onClicked(final InneractiveNativeAd inneractiveNativeAd) {

    }

    @Override
    public void onVideoAdPlayingStateChanged(final boolean isPlaying) {
        // not used
    }

    @Nullable
    public InneractiveNativeAd getAd() {
        return isVideoReady && videoAd != null ? videoAd : null;
    }

    public void onListModeChanged() {
        // The old ad is destroyed and its reference cleared before init creates and requests a new
        // one.
        onDestroy();
        init();
    }

    public String getImageOnlyAppId(){
        return appId;
    }
}
