// Stand-in for the Flurry Ads SDK (com.flurry.android.ads), which no registry serves: FlurryAdInterstitial.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

/**
 * A full-screen Flurry ad of one ad space. A fetch answers on the main thread: fetched, or, when
 * FlurryAgent.setFill(false) is in force, a FETCH error. The stand-in has no screen of its own, so
 * displayAd() reports the display and the ad is used up.
 */
public class FlurryAdInterstitial {
    /** Error code passed with a FETCH error; the stand-in has no codes of its own. */
    private static final int NO_ADS_ERROR_CODE = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FlurryAdInterstitialListener listener;
    private boolean ready;

    public FlurryAdInterstitial(Context context, String adSpace) {
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        final boolean fill = FlurryAgent.hasFill();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = fill;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onFetched(FlurryAdInterstitial.this);
                } else {
                    listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, NO_ADS_ERROR_CODE);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void displayAd() {
        if (!ready) {
            return;
        }
        ready = false;
        // Only onDisplay is posted; the real SDK also reports onRendered and, when the ad is
        // closed, onClose.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisplay(FlurryAdInterstitial.this);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
        ready = false;
    }
}
