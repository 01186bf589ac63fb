// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: NativeAdsManager.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads up to a given number of native ads of one placement at once and hands them out in turn.
 * A load answers on the main thread: with plain ads naming the placement, or, when
 * AdSettings.setFill(false) is in force, with NO_FILL.
 */
public class NativeAdsManager {

    /** Told when a load of the manager ends. */
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private final int numAdsRequested;
    private Listener listener;
    private final List<NativeAd> ads = new ArrayList<>();
    private int nextIndex;
    private boolean loaded;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.context = context;
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        final boolean fill = AdSettings.hasFill();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ads.clear();
                nextIndex = 0;
                if (fill) {
                    // Exactly numAdsRequested ads are made each time; the real network may fill
                    // fewer.
                    for (int i = 0; i < numAdsRequested; i++) {
                        NativeAd ad = new NativeAd(context, placementId);
                        ad.setLoaded();
                        ads.add(ad);
                    }
                }
                loaded = fill;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onAdsLoaded();
                } else {
                    listener.onAdError(AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    /** The loaded ads in turn, starting again after the last one; null when none is loaded. */
    public NativeAd nextNativeAd() {
        if (ads.isEmpty()) {
            return null;
        }
        NativeAd ad = ads.get(nextIndex % ads.size());
        nextIndex++;
        return ad;
    }
}
