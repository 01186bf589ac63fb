// Stand-in for the MoPub SDK (com.mopub.mobileads), which no registry serves: MoPubInterstitial.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.nativeads.MoPubNative;

/**
 * A full-screen MoPub ad of one ad unit. A load answers on the main thread: loaded, or, when
 * MoPubNative.setFill(false) is in force, NETWORK_NO_FILL. The stand-in has no screen of its own,
 * so show() reports the display and the ad is used up.
 */
public class MoPubInterstitial {

    /** Callbacks of an interstitial; they arrive on the main thread. */
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean ready;

    /**
     * Both arguments are ignored in this stub, unlike the real MoPubInterstitial, which loads ads
     * of the given ad unit.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final boolean fill = MoPubNative.hasFill();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = fill;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NETWORK_NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        ready = false;
    }
}
