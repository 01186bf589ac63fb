// Stand-in for the Flurry Ads SDK (com.flurry.android.ads), which no registry serves: FlurryAdNative.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * A native Flurry ad of one ad space. A fetch answers on the main thread: with a plain ad whose
 * text assets (headline, summary, source) name the network and the ad space, or, when
 * FlurryAgent.setFill(false) is in force, a FETCH error. The plain ad has no image assets.
 */
public class FlurryAdNative {
    /** Error code passed with a FETCH error; the stand-in has no codes of its own. */
    private static final int NO_ADS_ERROR_CODE = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adSpace;
    private final Map<String, FlurryAdNativeAsset> assets = new HashMap<>();
    private FlurryAdNativeListener listener;
    private View trackingView;
    private boolean impressionLogged;

    public FlurryAdNative(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        final boolean fill = FlurryAgent.hasFill();
        handler.post(new Runnable() {
            @Override
            public void run() {
                assets.clear();
                if (fill) {
                    assets.put("headline", new FlurryAdNativeAsset("Flurry ad " + adSpace));
                    assets.put("summary", new FlurryAdNativeAsset("Flurry ad space " + adSpace));
                    assets.put("source", new FlurryAdNativeAsset("Flurry"));
                }
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onFetched(FlurryAdNative.this);
                } else {
                    listener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, NO_ADS_ERROR_CODE);
                }
            }
        });
    }

    /** The named asset, or null when the ad has none of that name. */
    public FlurryAdNativeAsset getAsset(String name) {
        return assets.get(name);
    }

    /**
     * Ties the ad to the view that shows it: the impression is logged once, and a click on the
     * view is reported to the listener.
     */
    public void setTrackingView(View view) {
        trackingView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked(FlurryAdNative.this);
                }
            }
        });
        // The impression is posted as soon as a view is set; the real SDK logs it once the ad is
        // seen on screen.
        if (!impressionLogged) {
            impressionLogged = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onImpressionLogged(FlurryAdNative.this);
                    }
                }
            });
        }
    }

    public void removeTrackingView() {
        if (trackingView != null) {
            trackingView.setOnClickListener(null);
            trackingView = null;
        }
    }

    public void destroy() {
        removeTrackingView();
        listener = null;
        assets.clear();
    }
}
