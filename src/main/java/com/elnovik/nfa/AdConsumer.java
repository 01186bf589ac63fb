package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.List;

/**
 * A place that shows native ads (feed, comments, article). The NativeAdsManager fills the active
 * consumer with loaded ads, takes them back when it switches consumers and offers it better ads.
 */
public interface AdConsumer {

    /**
     * Takes the loaded ads into the consumer's empty slots.
     */
    void consume(List<NativeAd> ads);

    /**
     * Gives the ads back to the manager.
     */
    void recycleAds();

    /**
     * Number of slots still waiting for an ad.
     */
    int missingAdsCount();

    /**
     * The ad items the consumer currently holds.
     */
    List<NativeAdItem> getAds();

    /**
     * Called when the consumer goes away.
     */
    void onDestroy();

    /**
     * Replaces a shown ad with the given better one; returns whether it was taken.
     */
    boolean improveAd(NativeAd ad);

    /**
     * Returns the priority of the ad that an ad of the given priority could replace, or -1.
     */
    int canImproveAd(int priority);

    /**
     * Whether the consumer is currently shown.
     */
    boolean isVisible();

    String getTag();
}
