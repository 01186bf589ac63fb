// Stand-in for Google Mobile Ads (Play Services ads): InterstitialAd, the AdMob interstitial.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * AdMob interstitial. A load answers on the main thread through the listener set at that time:
 * onAdLoaded, or onAdFailedToLoad(ERROR_CODE_NO_FILL) while AdRequest.setFill(false).
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        // The context is only needed by the real SDK to show its ad activity.
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final boolean fill = AdRequest.isFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (adListener == null) {
                    return;
                }
                if (fill) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad once: it is used up and the listener hears onAdOpened. */
    public void show() {
        // Unlike the real SDK, this runs even with no ad loaded, and onAdClosed never follows.
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }
}
