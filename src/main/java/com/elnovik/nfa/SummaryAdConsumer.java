/*
 * Keeps a list of native ad slots for a summary list and places them among its content items.
 * fillAds strips old slots from the content list, sizes the slot list from the content count and
 * list mode, and merges the slots back in. When the consumer is visible and has empty slots,
 * fillAds asks the NativeAdsManager to fill them. The manager then hands ads to consume, which
 * fills empty slots in order and tells the adapter. improveAd and canImproveAd swap a loaded ad
 * with no recorded impression for one from a lower-numbered priority network, and recycleAds,
 * clearAds and onDestroy release slot ads.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ListMergeUtil;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SummaryAdConsumer implements AdConsumer {


    public static final int firstAdPosition = 3;
    public static final int startFrom = 9;
    public static final int frequencyNativeAds = 7;
    public static final int frequencyNativeAdsCollapsed = 10;
    /**
     * Slots in display order, each with a position fixed when adjustAdsSize creates it; getAds
     * returns this same list, so callers see later changes to it.
     */
    private final ArrayList<NativeAdItem> ads;
    private final Context context;
    private final int perspective;
    private final NativeAdsManager adsManager;
    /**
     * Read only by fillAds to decide whether to ask the manager for ads; setting it does not start
     * a fill by itself.
     */
    private boolean isVisible;
    private SummaryViewAdapter adapter;

    public SummaryAdConsumer(Context context, NativeAdsManager adsManager, int perspective) {
        this.context = context;
        this.perspective = perspective;
        ads = new ArrayList<>(16);
        this.adsManager = adsManager;
    }

    @Override
    public void consume(List<NativeAd> nativeAds) {

        // j indexes nativeAds and the loop ends when either list runs out, so filled slots are
        // skipped and surplus ads stay unassigned. setAdapter must have been called before any ad
        // is assigned, since adapter is dereferenced for each one.
        int j = 0;
        for (int i = 0; i < ads.size() && j < nativeAds.size(); i++) {

            if (ads.get(i).getAssignedAd() == null) {
                NativeAd adItem = nativeAds.get(j);
                ads.get(i).assignAd(adItem);
                String network = "";
                if (adItem.getNetwork() != null)
                    network = adItem.getNetwork().getNetworkName();
                j++;

                LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  at position %d %s", getTag(), i, ads.get(i).getPosition(), network));
                adapter.onAdConsumed(ads.get(i));
            }
        }
    }

    @Override
    public void recycleAds() {
        for (int i = 0; i < ads.size(); i++) {
            NativeAdItem ad = ads.get(i);
            // Only ads that report recyclable are recycled here; the others stay assigned to their
            // slots.
            if (ad.getAssignedAd() != null && ad.getAssignedAd().recyclable()) {
                ad.recycle();
            }
        }
    }

    public void clearAds() {
        recycleAds();
        // The ads left (not recyclable) are destroyed through the manager.
        for (NativeAdItem ad : ads) {
            ad.recycle();
        }
        ads.clear();
    }

    @Override
    public int missingAdsCount() {
        return ads.size() - countFilledAds();
    }

    private int countFilledAds() {
        int count = 0;
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getAssignedAd() != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return ads;
    }

    @Override
    public void onDestroy() {
        clearAds();
    }

    @Override
    public boolean improveAd(NativeAd improvedAd) {
        // Replaces at most one slot: the first loaded ad with no recorded impression whose network
        // priority number is greater than improvedAd's, for example 3 replaced by 1. Both networks
        // are dereferenced without a null check, so both ads need a network.
        boolean success = false;
        if (!ads.isEmpty()) {

            for (NativeAdItem ad : ads) {
                if (ad.getAssignedAd() != null) {
                    NativeAd nativeAd = ad.getAssignedAd();

                    //check if is already loaded and its impression was never recorded
                    if (nativeAd.isLoaded() && !nativeAd.isImpressionRecorded()) {
                        //check if is a better one
                        if (nativeAd.getNetwork().getPriority() > improvedAd.getNetwork().getPriority()) {
                            String network = nativeAd.getNetwork().getNetworkName();
                            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Improving ad at position %d from %s to %s", ad.getPosition(), network, improvedAd.getNetwork().getNetworkName()));

                            // The old ad is destroyed only after its slot already points at
                            // improvedAd.
                            ad.assignAd(improvedAd);

                            //destroy the replaced ad
                            nativeAd.destroy();
                            //already replaced so stop searching
                            success = true;
                            break;
                        }
                    }
                }
            }
        }
        return success;
    }

    @Override
    public int canImproveAd(int expectedPriority) {
        // Returns the priority of the first loaded ad with no recorded impression whose priority
        // number exceeds expectedPriority, or -1 when there is none or ads is empty.
        int priority = -1;
        if (!ads.isEmpty()) {
            //look on list looking for better  network
            for (NativeAdItem ad : ads) {
                if (ad.getAssignedAd() != null) {
                    NativeAd nativeAd = ad.getAssignedAd();
                    //check if is already loaded
                    if (nativeAd.isLoaded() && !nativeAd.isImpressionRecorded()) {

                        if (nativeAd.getNetwork() != null && null != nativeAd.getNetwork() && nativeAd.getNetwork().getPriority() > expectedPriority) {
                            String network = nativeAd.getNetwork().getNetworkName();

                            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Found ad to improve! -  " + network);

                            priority = nativeAd.getNetwork().getPriority();
                            break;
                        }
                    }
                }
            }
        }
        return priority;
    }

    /**
     * Counts slots for size content items: none up to firstAdPosition (3), one below startFrom
     * (9), then one more per frequency minus one items. With frequency 7, size 5 gives 1 and size
     * 20 gives (20-9)/6+2 = 3.
     */
    private int getTotalAds(int size) {
        int totalAds = 0;

        if (size > 0 && size > firstAdPosition)
            if (size < startFrom) {
                totalAds = 1;
            } else {
                totalAds = (size - startFrom) / (getFrequency() - 1) + 2;
            }
        return totalAds;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, getTag() + " " + visible);
    }

    public void fillAds(List<Object> items) {
        int realSize = 0;

        // Removes existing ad slots from items in place, so the caller's list is changed and
        // realSize counts only content.
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (!(item instanceof NativeAdItem)) {
                realSize++;
            } else {
                iterator.remove();
            }
        }

        int totalAds = getTotalAds(realSize);
        adjustAdsSize(totalAds);

        // The returned positions are used only for the log line below.
        List<Integer> positions = ListMergeUtil.mergeWithFrequency(items, ads, firstAdPosition, startFrom, getFrequency());

        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, Arrays.toString(positions.toArray()));

        if (missingAdsCount() > 0 && isVisible()) {
            adsManager.fillConsumer(this);
        }

    }

    /**
     * Growing appends slots with slot 0 at firstAdPosition+1 = 4 and slot i at
     * (i-1)*frequency+startFrom+1, so with frequency 7 slots sit at 4, 10 and 17. Shrinking
     * recycles and removes slots from the tail. Slots that already exist keep their positions when
     * the frequency changes.
     */
    private void adjustAdsSize(int target) {

        if (ads.size() < target) {
            for (int i = ads.size(); i < target; i++) {
                int position;
                if (i == 0) {
                    position = firstAdPosition + 1;
                } else {

                    int frequency = getFrequency();
                    position = i - 1;
                    position = position * frequency + startFrom + 1;

                }
                ads.add(new NativeAdItem(adsManager, position, ConfigFetcher.NATIVE));
            }
        } else if (ads.size() > target) {

            // Walking from the end drops the highest-positioned slots first, recycling each before
            // removing it.
            ListIterator<NativeAdItem> iterator = ads.listIterator(ads.size());
            while (iterator.hasPrevious() && ads.size() > target ) {
                NativeAdItem ad = iterator.previous();
                ad.recycle();
                iterator.remove();

            }
        }
    }

    @Override
    public String getTag() {
        // Used as the prefix of the log lines in consume and setVisible.
        return String.format("Summary - %d", perspective);
    }

    private int getFrequency() {
        // list mode 1 is the collapsed list
        return UIUtils.getListMode(context) == 1 ? frequencyNativeAdsCollapsed : frequencyNativeAds;
    }

    public void onPause() {
        recycleAds();
    }


    public void setAdapter(SummaryViewAdapter adapter) {
        this.adapter = adapter;
    }
}
