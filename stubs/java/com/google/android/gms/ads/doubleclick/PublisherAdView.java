// Stand-in for Google Mobile Ads (Play Services ads): PublisherAdView, the DFP banner view.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

/**
 * DFP banner view. A load answers on the main thread through the listener set at that time: the
 * view shows a plain ad text naming DFP and the ad unit and onAdLoaded is called, or
 * onAdFailedToLoad(ERROR_CODE_NO_FILL) while AdRequest.setFill(false).
 */
public class PublisherAdView extends FrameLayout {
    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        final boolean fill = AdRequest.isFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (fill) {
                    removeAllViews();
                    TextView adText = new TextView(getContext());
                    adText.setText("DFP ad " + adUnitId);
                    addView(adText);
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void recordManualImpression() {
        // The impression is counted by the ad server in the real SDK; nothing is kept here.
    }

    public void destroy() {
        removeAllViews();
    }
}
