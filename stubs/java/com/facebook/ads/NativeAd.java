// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: NativeAd.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.EnumSet;

/**
 * A native ad of one placement. A load answers on the main thread: with a plain ad whose texts name
 * the network and the placement, or, when AdSettings.setFill(false) is in force, with NO_FILL.
 */
public class NativeAd implements Ad {

    /** What media a load caches up front; the plain ad has no media, so it changes nothing. */
    public enum MediaCacheFlag {
        ICON, IMAGE, VIDEO;

        public static final EnumSet<MediaCacheFlag> ALL = EnumSet.allOf(MediaCacheFlag.class);
    }

    /** Star rating of an ad. */
    public static class Rating {
        private final double value;

        Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AdListener adListener;
    private ImpressionListener impressionListener;
    private boolean loaded;
    private boolean impressionLogged;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setImpressionListener(ImpressionListener impressionListener) {
        this.impressionListener = impressionListener;
    }

    public void loadAd() {
        loadAd(EnumSet.noneOf(MediaCacheFlag.class));
    }

    public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags) {
        final boolean fill = AdSettings.hasFill();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (adListener == null) {
                    return;
                }
                if (fill) {
                    adListener.onAdLoaded(NativeAd.this);
                } else {
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Marks this ad as loaded without a callback; used by NativeAdsManager for the ads it serves. */
    void setLoaded() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return "Audience Network ad " + placementId;
    }

    public String getAdSubtitle() {
        return "Audience Network placement " + placementId;
    }

    public String getAdCallToAction() {
        return "Learn More";
    }

    /** The plain ad carries no star rating. */
    public Rating getAdStarRating() {
        return null;
    }

    /**
     * Ties the ad to the view that shows it: the impression is logged once, and a click on the
     * view is reported to the AdListener.
     */
    public void registerViewForInteraction(View view) {
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        });
        // The impression is posted as soon as a view is registered; the real SDK logs it only once
        // the ad is seen on screen.
        if (!impressionLogged) {
            impressionLogged = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (impressionListener != null) {
                        impressionListener.onLoggingImpression(NativeAd.this);
                    }
                }
            });
        }
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public void destroy() {
        unregisterView();
        adListener = null;
        impressionListener = null;
        loaded = false;
    }
}
