/*
 * Decides where ads go in a comment list that mixes top-level comments and replies, and keeps one
 * NativeAdItem slot for each chosen position. onDataCountChanged recomputes the positions, resizes
 * the slots when the comment count changed and, while visible, asks the NativeAdsManager to fill
 * this consumer, which leads to consume. consume assigns incoming ads to empty slots and refreshes
 * the adapter, so setAdapter must come before any fill. Positions are indexes in the list with ads
 * included, and isAdPosition, getAdPosition and getRealPosition translate between that list and
 * the comment list.
 */
package com.elnovik.nfa;

import com.elnovik.model.Comment;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class CommentsAdConsumer implements AdConsumer {
    private static final String TAG = CommentsAdConsumer.class
            .getCanonicalName();

    /**
     * Top-level comment counts from minimumCountForAds up to this value get a single ad at the end
     * of the list instead of the repeating pattern.
     */
    private static final int startFrom = 6;
    /**
     * An ad follows every seventh top-level comment once there are more than firstAdPosition of
     * them.
     */
    private static final int frequency = 7;
    private static final int minimumCountForAds = 3;
    private static final int firstAdPosition = startFrom;

    /**
     * Slot i is meant for the ad at positions.get(i), and slots are added and trimmed at the tail
     * to match positions.size().
     */
    private final ArrayList<NativeAdItem> ads = new ArrayList<>();
    private ItemViewAdapter adapter;
    /**
     * Comment count seen on the previous call to onDataCountChanged, used to skip resizing and
     * refilling when only the contents changed.
     */
    private int dataCount;

    private List<Integer> positions;
    private NativeAdsManager adsManager;
    /**
     * Number of slots holding an assigned ad, raised in consume and lowered in recycleAds and
     * adjustAdsSize.
     */
    private int filledCount;
    private boolean isVisible;

    public CommentsAdConsumer(final NativeAdsManager nativeAdsManager) {
        this.adsManager = nativeAdsManager;
        positions = new ArrayList<>();
    }

    public void onDataCountChanged(final List<Comment> data) {
        // Positions are recomputed on every call, so a change in which comments are replies moves
        // the ads even when the count stays the same.
        positions = calcAdPositions(data);
        if (dataCount != data.size()) {
            LogUtils.LOGI(TAG,
                    String.format(" Data changed from %d to %d", dataCount, data.size()));
            dataCount = data.size();
            // Must follow the positions update, because new slots take their position from
            // positions at their index.
            adjustAdsSize(positions.size());

            if (isVisible) {
                adsManager.fillConsumer(this);
            }
        }
    }

    /**
     * Returns ascending positions in the list with ads included and also stores them in the
     * positions field. Example: 14 top-level comments and no replies give an ad after the seventh
     * comment at position 7 and another after the fourteenth at 1 + 13 + 1 = 15.
     */
    private List<Integer> calcAdPositions(final List<Comment> data) {
        positions = new ArrayList<>();
        int countWithoutReplies = 0;
        for (final Comment comment : data) {
            if (comment.getParent() == null) {
                countWithoutReplies++;
            }
        }

        // Fewer than three top-level comments get no ad, and replies never count toward these
        // thresholds.
        if (countWithoutReplies < minimumCountForAds) {
            // do nothing
        } else if (countWithoutReplies <= firstAdPosition) {
            // few comments: a single ad after the last one
            positions.add(data.size());
        } else {
            // j counts top-level comments since the last ad and resets to zero after each ad is
            // placed.
            int j = 0;
            for (int i = 0; i < data.size(); i++) {
                Comment cmt = data.get(i);
                if (cmt.getParent() == null) {
                    j++;
                    if (j == frequency) {
                        // ensure we don't place an ad between threads of comments
                        while (i + 1 < data.size() && data.get(i + 1).getParent() != null) {
                            // Skipping replies here also advances the outer loop, so they are not
                            // rescanned. For example, if the seventh top-level comment sits at
                            // index 6 with replies at 7 and 8, i ends at 8 and the ad goes to
                            // position 9.
                            i++;
                        }
                        LogUtils.LOGV(TAG, "Adding ad at position " + (i + 1));
                        int alreadyAdded = positions.size();
                        // i + 1 is an index in the comment list, and adding the count of ads
                        // already placed shifts it into the list with ads included.
                        positions.add(alreadyAdded + i + 1);
                        j = 0;
                    }
                }
            }
        }
        return positions;
    }

    @Override
    public void consume(final List<NativeAd> ads) {
        int j = 0;
        // Fills empty slots front to back with incoming ads in order, stopping when either list
        // runs out. Surplus incoming ads stay unassigned, and filled slots are skipped without
        // using up an ad.
        for (int i = 0; i < this.ads.size() && j < ads.size(); i++) {
            if (this.ads.get(i).getAssignedAd() == null) {
                final NativeAd nativeAd = ads.get(j);
                this.ads.get(i).assignAd(nativeAd);
                filledCount++;

                String networkName = "";
                if (nativeAd.getNetwork() != null) {
                    networkName = nativeAd.getNetwork().getNetworkName();
                }
                j++;
                LogUtils.LOGI(NativeAdsManager.TAG, String.format(
                        "%s consumed ad #%d  at position %d %s", getTag(), i,
                        this.ads.get(i).getPosition(), networkName)
                );
            }
        }
        // Runs even if no slot was filled, and requires setAdapter to have been called.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void recycleAds() {
        for (int i = 0; i < this.ads.size(); i++) {
            NativeAdItem ad = this.ads.get(i);
            // Only assigned ads that report themselves recyclable are released, each lowering
            // filledCount by one.
            if (ad.getAssignedAd() != null && ad.getAssignedAd().recyclable()) {
                ad.recycle();
                filledCount--;
            }
        }
    }

    @Override
    public int missingAdsCount() {
        // Slots trimmed in adjustAdsSize while filled lower filledCount too.
        return positions.size() - filledCount;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return ads;
    }

    @Override
    public void onDestroy() {
        for (final NativeAdItem ad : ads) {
            final NativeAd nativeAd = ad.getAssignedAd();
            if (nativeAd != null) {
                nativeAd.destroy();
            }
        }
        // With the slots cleared, a later onDataCountChanged with a different count rebuilds them
        // from scratch.
        ads.clear();
        adapter = null;
    }

    @Override
    public boolean improveAd(final NativeAd ad) {
        // This consumer never takes a replacement ad, and canImproveAd reports -1 for every
        // priority.
        return false;
    }

    @Override
    public int canImproveAd(final int priority) {
        return -1;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public String getTag() {
        return "Comments";
    }

    public int getFilledAdsCount() {
        // Counts slots, whether or not they hold an ad.
        return ads.size();
    }

    /**
     * Gets the number of the ad in the sequence for a ListView position (with the ads).
     *
     * @param adNumber listView position, with nativeAds
     * @return the index of the ad at this position, or -1 if it is not an ad position
     */
    public int getAdPosition(final int adNumber) {
        return positions.indexOf(adNumber);
    }

    /**
     * Checks if position is for an ad.
     *
     * @param listViewPosition listView position, with nativeAds
     * @return true if position is an ad
     */
    public boolean isAdPosition(final int listViewPosition) {
        return positions.indexOf(listViewPosition) > -1;
    }

    private void adjustAdsSize(final int size) {
        LogUtils.LOGI(TAG, String.format("Adjusting to %d", size));
        // New slots are appended for the missing indexes, each bound to the position at its index
        // in positions.
        if (ads.size() < size) {
            for (int i = ads.size(); i < size; i++) {
                ads.add(new NativeAdItem(adsManager, positions.get(i), ConfigFetcher.COMMENTS));
            }
        } else {
            if (ads.size() > size) {
                // Trims from the tail, recycling each removed slot, until only size slots remain.
                final ListIterator<NativeAdItem> iterator = ads
                        .listIterator(ads.size());
                while (iterator.hasPrevious() && ads.size() > size) {
                    final NativeAdItem item = iterator.previous();
                    if (item.getAssignedAd() != null) {
                        filledCount--;
                    }
                    item.recycle();
                    iterator.remove();
                }
            }
        }
    }

    public int getRealPosition(final int currentAd) {
        int realPosition = currentAd;
        int adsUntilPosition = 0;
        // Counts ads placed strictly before currentAd. Example: with positions [7, 15], list
        // position 10 has one ad before it and maps to comment index 9.
        for (final int pos : positions) {
            if (pos < currentAd) {
                adsUntilPosition++;
            }
        }
        realPosition -= adsUntilPosition;
        return realPosition;
    }

    public void setVisible(final boolean isVisible) {
        this.isVisible = isVisible;
    }

    public NativeAdsManager getAdsManager() {
        return adsManager;
    }

    public void setAdapter(final ItemViewAdapter adapter) {
        this.adapter = adapter;
    }
}
