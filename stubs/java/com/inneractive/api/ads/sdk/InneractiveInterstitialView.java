// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: InneractiveInterstitialView.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen Inneractive ad of one app id. A load answers on the main thread: loaded, or, when
 * InneractiveNativeAdFactory.setFill(false) is in force, NO_FILL. The stand-in has no screen of its
 * own, so showAd() reports the display and the ad is used up.
 */
public class InneractiveInterstitialView {

    /** Callbacks of an interstitial; they arrive on the main thread. */
    public interface InneractiveInterstitialAdListener {
        void inneractiveInterstitialLoaded(InneractiveInterstitialView interstitialView);

        void inneractiveDefaultInterstitialLoaded(InneractiveInterstitialView interstitialView);

        void inneractiveInterstitialFailed(InneractiveInterstitialView interstitialView, InneractiveErrorCode errorCode);

        void inneractiveInterstitialShown(InneractiveInterstitialView interstitialView);

        void inneractiveInterstitialClicked(InneractiveInterstitialView interstitialView);

        void inneractiveInterstitialDismissed(InneractiveInterstitialView interstitialView);

        void inneractiveAdWillOpenExternalApp(InneractiveAdView adView);

        void inneractiveInternalBrowserDismissed(InneractiveAdView adView);

        void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView interstitialView);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InneractiveInterstitialAdListener listener;
    private boolean ready;

    public InneractiveInterstitialView(Context context, String appId) {
    }

    public void setInterstitialAdListener(InneractiveInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final boolean fill = InneractiveNativeAdFactory.hasFill();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = fill;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.inneractiveInterstitialLoaded(InneractiveInterstitialView.this);
                } else {
                    listener.inneractiveInterstitialFailed(InneractiveInterstitialView.this, InneractiveErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean showAd() {
        if (!ready) {
            return false;
        }
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.inneractiveInterstitialShown(InneractiveInterstitialView.this);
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
