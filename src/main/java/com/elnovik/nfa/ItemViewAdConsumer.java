/*
 * Supplies a single ad slot, bound to position 0 with the ITEM_VIEW type, for an item view list.
 * consume puts the first offered ad into the slot and refreshes adapter item 1. When the last
 * visible row is at index 3 or later, it then scrolls to that row. missingAdsCount reports one
 * while the slot has no loaded ad.
 */
package com.elnovik.nfa;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.List;

public class ItemViewAdConsumer implements AdConsumer {
    private static final String TAG = ItemViewAdConsumer.class
            .getCanonicalName();
    private boolean isVisible;
    NativeAdItem ad;
    private ItemViewAdapter adapter;
    private NativeAdsManager adsManager;
    RecyclerView recyclerView;

    public ItemViewAdConsumer(final NativeAdsManager adsManager, RecyclerView recyclerView) {
        this.adsManager = adsManager;
        this.recyclerView = recyclerView;
        this.ad = new NativeAdItem(adsManager, 0, ConfigFetcher.ITEM_VIEW);
    }

    @Override
    public void consume(final List<NativeAd> ads) {
        // Empty or null offers are ignored, and only the first ad of a longer list is used,
        // replacing any ad already assigned.
        if (ads != null && !ads.isEmpty()) {
            ad.assignAd(ads.get(0));
            LogUtils.LOGI(TAG, "Consumed ad");
            if (adapter != null) {
                // Requires the RecyclerView to use a LinearLayoutManager, and the position is read
                // before the refresh.
                int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // TODO : remove hardcoded index and make it a proper implementation
                adapter.notifyItemChanged(1);
                if (pos >= 3) {
                    recyclerView.scrollToPosition(pos);
                }
            }
        }
    }

    @Override
    public void recycleAds() {
        if (ad.getAssignedAd() != null
                && ad.getAssignedAd().recyclable()) {
            ad.recycle();
        }
    }

    @Override
    public int missingAdsCount() {
        // An assigned ad that has not finished loading still counts as missing.
        return ad.getAssignedAd() == null || !ad.getAssignedAd().isLoaded() ? 1
                : 0;
    }

    @Override
    public List<NativeAdItem> getAds() {
        // Returns a fresh one-element list on each call, so changes to it do not affect this
        // consumer.
        final ArrayList<NativeAdItem> ads = new ArrayList<>();
        ads.add(ad);
        return ads;
    }

    public NativeAdItem getAd() {
        return ad;
    }

    @Override
    public void onDestroy() {
        // Destroys the assigned ad but keeps the slot, and with the adapter cleared, later consume
        // calls skip the refresh and scroll.
        if (ad.getAssignedAd() != null) {
            ad.getAssignedAd().destroy();
        }
        this.adapter = null;
    }

    @Override
    public boolean improveAd(final NativeAd ad) {
        return false;
    }

    @Override
    public int canImproveAd(final int priority) {
         return -1;
    }

    public void setVisible(final boolean isVisible) {
        this.isVisible = isVisible;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public String getTag() {
        return "ItemView";
    }

    public boolean isLoaded() {
        return ad != null && ad.getAssignedAd() != null && ad.getAssignedAd().isLoaded();
    }

    public NativeAdsManager getAdsManager() {
        return adsManager;
    }

    public void setAdapter(final ItemViewAdapter adapter) {
        this.adapter = adapter;
    }
}
