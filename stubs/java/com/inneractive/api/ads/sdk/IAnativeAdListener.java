// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: IAnativeAdListener.
package com.inneractive.api.ads.sdk;

/**
 * Callbacks of an InneractiveNativeAd; they arrive on the main thread.
 */
public interface IAnativeAdListener {
    void onAdReady(InneractiveNativeAd nativeAd);

    void onAdFailed(InneractiveErrorCode errorCode);

    void onVideoAdCompleted(InneractiveNativeAd nativeAd);

    void onImpression(InneractiveNativeAd nativeAd);

    void onClicked(InneractiveNativeAd nativeAd);

    void onVideoAdPlayingStateChanged(boolean isPlaying);
}
