/*
 * Ties a list position to an optional NativeAd supplied through a NativeAdsManager. Items compare
 * by position, so sorted collections keep them in list order. assignAd and recycle swap the ad in
 * and out, and recycle hands the item back to the manager before dropping its ad. bindView records
 * the impression, then renders through the ad's provider.
 */
package com.elnovik.viewadapters.v2.ads;

import android.text.TextUtils;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;

public class NativeAdItem implements Comparable<NativeAdItem> {
    private int position;
    private int adType;

    private NativeAd ad;
    final private NativeAdsManager manager;

    public NativeAdItem(NativeAdsManager manager, int adType) {
        this.manager = manager;
        this.adType = adType;
    }

    public NativeAdItem(NativeAdsManager manager, int position, int adType) {
        this.position = position;
        this.adType = adType;
        this.manager = manager;
    }

    /**
     * The impression is recorded even when no provider is found yet, so the loader is told of it
     * before anything is drawn.
     */
    public void bindView(NativeAdViewHolder viewHolder, int actualPosition) {
        if (ad == null) {
            return;
        }

        ad.recordImpression(actualPosition);
        NativeAdCarrier.RealAdViewProvider provider = ad.getProvider();
        if (provider != null) {
            provider.onBindViewHolder(actualPosition, viewHolder);
        }
    }

    @Override
    public int compareTo(NativeAdItem another) {
        return this.position - another.position;
    }

    public void assignAd(NativeAd ad) {
        this.ad = ad;
    }

    public NativeAd getAssignedAd() {
        return this.ad;
    }

    /**
     * The manager is called while the ad is still assigned, so it can still read it.
     */
    public void recycle() {
        manager.recycle(this);
        ad = null;
    }

    public boolean isLoaded() {
        return ad != null && ad.isLoaded();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean hasRecordedImpression() {
        return ad != null && ad.isImpressionRecorded();
    }

    /**
     * Uses the ad's type when an ad is assigned, else the item's own ad type; DFP ads give an
     * empty type and so are never reported.
     */
    public void reportImpressionOpportunityEvent() {
        String type = "";
        if (ad != null) {
            type = ad.getType();
        } else {
            type = ConfigFetcher.adTypeToString(adType);
        }

        // only report when there is a type
        if (!TextUtils.isEmpty(type) && manager.canShowAds()) {
            AnalyticsManager.sendAdImpressionOpportunityEvent(this, type);
        }
    }
}
