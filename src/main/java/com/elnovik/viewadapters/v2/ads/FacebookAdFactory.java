/*
 * Hands out native ads from a Facebook NativeAdsManager that buffers up to 10 ads, one per call,
 * and never returns the same ad twice, tracked by hash code. getAd returns an ad only when the
 * manager has loaded and yields a loaded, unseen ad; otherwise it starts a load and returns null,
 * so callers poll again later. The isLoading flag is set by loadAds and cleared by either listener
 * callback, which keeps loads from overlapping.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.annotation.Nullable;

import com.facebook.ads.AdError;
import com.elnovik.utilities.LogUtils;

import java.util.HashSet;

public class FacebookAdFactory implements com.facebook.ads.NativeAdsManager.Listener {

    com.facebook.ads.NativeAdsManager adsManager;
    /**
     * Hash codes of ads already returned; a later ad with a matching hash code is refused.
     */
    private HashSet<Integer> usedAds = new HashSet<>();
    private boolean isLoading;

    public FacebookAdFactory(Context context, String placementId) {
        adsManager = new com.facebook.ads.NativeAdsManager(context, placementId, 10);
        adsManager.setListener(this);
    }

    @Nullable
    com.facebook.ads.NativeAd getAd() {
        if (adsManager.isLoaded() && adsManager.getUniqueNativeAdCount() > 0) {
            com.facebook.ads.NativeAd ad = adsManager.nextNativeAd();
            // A repeated or not-yet-loaded ad falls through to loadAds and a null result.
            if (ad != null && ad.isAdLoaded() && !usedAds.contains(ad.hashCode())) {
                usedAds.add(ad.hashCode());
                return ad;
            }
        }

        loadAds();

        return null;
    }

    @Override
    public void onAdsLoaded() {
        isLoading = false;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "FacebookAdFactory loaded " + adsManager.getUniqueNativeAdCount() + " ads");
    }

    @Override
    public void onAdError(AdError adError) {
        isLoading = false;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "FacebookAdFactory failed to load ads");
    }

    public void loadAds() {
        if (isLoading) {
            return;
        }

        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "FacebookAdFactory starting to load ads");
        isLoading = true;
        adsManager.loadAds();
    }

    /**
     * Detaches the listener so later load results no longer reach this object.
     */
    public void onDestroy() {
        adsManager.setListener(null);
    }
}
