// Stand-in for the Sharethrough SDK (com.sharethrough.sdk), which no registry serves: Sharethrough.
package com.sharethrough.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Fetches creatives of one placement and puts them into ad views by feed position. The first
 * fetch starts on construction; each fetch answers on the main thread: with one plain creative
 * whose texts name the network and the placement (newAdsToShow), or, when setFill(false) is in
 * force, with noAdsToShow. setFill is the stand-in's test switch for Sharethrough.
 */
public class Sharethrough {

    /** Told when creatives become ready or when a fetch brings none. */
    public interface OnStatusChangeListener {
        void newAdsToShow();

        void noAdsToShow();
    }

    /** A fetched creative's texts. */
    private static class Creative {
        final String title;
        final String description;
        final String advertiser;

        Creative(String title, String description, String advertiser) {
            this.title = title;
            this.description = description;
            this.advertiser = advertiser;
        }
    }

    private static volatile boolean fill = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementKey;
    private final LinkedList<Creative> readyCreatives = new LinkedList<>();
    private final Map<Integer, Creative> creativesByPosition = new HashMap<>();
    private OnStatusChangeListener onStatusChangeListener;
    private boolean fetching;

    public Sharethrough(Context context, String placementKey, boolean directSell) {
        this.placementKey = placementKey;
        fetchAds();
    }

    /** Test switch: false makes every following Sharethrough fetch bring no ads. */
    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    public int getNumberOfAdsReadyToShow() {
        return readyCreatives.size();
    }

    /** Starts a fetch unless one is already running. */
    public void fetchAdsIfReadyForMore() {
        if (!fetching) {
            fetchAds();
        }
    }

    /**
     * Shows the creative of a feed position in the view: the one already placed there, else the
     * next ready one. With none ready the view is left as it is and more are fetched.
     */
    public void putCreativeIntoAdView(BasicAdView adView, int feedPosition) {
        Creative creative = creativesByPosition.get(feedPosition);
        if (creative == null) {
            creative = readyCreatives.poll();
            if (creative == null) {
                fetchAdsIfReadyForMore();
                return;
            }
            creativesByPosition.put(feedPosition, creative);
        }
        adView.showCreative(creative.title, creative.description, creative.advertiser);
    }

    private void fetchAds() {
        fetching = true;
        final boolean hasFill = fill;
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetching = false;
                if (hasFill) {
                    readyCreatives.add(new Creative("Sharethrough ad " + placementKey,
                            "Sharethrough placement " + placementKey, "Sharethrough"));
                }
                if (onStatusChangeListener == null) {
                    return;
                }
                if (hasFill) {
                    onStatusChangeListener.newAdsToShow();
                } else {
                    onStatusChangeListener.noAdsToShow();
                }
            }
        });
    }
}
