// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: InterstitialAd.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad of one placement. A load answers on the main thread: loaded, or, when
 * AdSettings.setFill(false) is in force, NO_FILL. The stand-in has no screen of its own, so show()
 * reports the display and the ad is used up.
 */
public class InterstitialAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final boolean fill = AdSettings.hasFill();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (adListener == null) {
                    return;
                }
                if (fill) {
                    adListener.onAdLoaded(InterstitialAd.this);
                } else {
                    adListener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        // Only the display is reported; onInterstitialDismissed never follows, unlike the real
        // SDK, which calls it when the ad is closed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onInterstitialDisplayed(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
