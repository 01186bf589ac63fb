// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: InneractiveNativeAd.
package com.inneractive.api.ads.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A native Inneractive ad. A request answers every added listener on the main thread: with a plain
 * ad whose texts name the network and the app id, or, when InneractiveNativeAdFactory.setFill(false)
 * is in force, NO_FILL.
 */
public class InneractiveNativeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IAnativeAdListener> listeners = new ArrayList<>();
    private boolean ready;
    private String title;
    private String description;

    InneractiveNativeAd() {
    }

    public void addListener(IAnativeAdListener listener) {
        listeners.add(listener);
    }

    public void requestAd(final InneractiveNativeAdRequest request) {
        final boolean fill = InneractiveNativeAdFactory.hasFill();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = fill;
                if (fill) {
                    title = "Inneractive ad " + request.appId;
                    description = "Inneractive app " + request.appId;
                }
                for (IAnativeAdListener listener : new ArrayList<>(listeners)) {
                    if (fill) {
                        listener.onAdReady(InneractiveNativeAd.this);
                    } else {
                        listener.onAdFailed(InneractiveErrorCode.NO_FILL);
                    }
                }
            }
        });
    }

    public boolean isNativeAdReady() {
        return ready;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    public void destroy() {
        listeners.clear();
        ready = false;
    }
}
