// Stand-in for Google Mobile Ads (Play Services ads): PublisherAdView, the DFP banner view.
// The ad server's line item is a constant here: the app's custom event NativeFlurryAdsAdapter, with the
// server parameter (Flurry ad space) "ELNOVIK_DFP_NATIVE". It answers DFP ad units only (network-code paths
// that begin with "/"); any other ad unit, such as an AdMob placement, gets a plain ad text naming it.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * DFP banner view. A load is answered on the main thread. A DFP ad unit's is answered by the line item's
 * custom event, which DFP's mediation creates by its class name: the view it loads is put into this view and
 * the AdListener set at that time is told, as it is of the custom event's failure. Any other ad unit's is
 * answered by a plain ad text naming it, then onAdLoaded. While AdRequest.setFill(false) every load is
 * answered onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
public class PublisherAdView extends FrameLayout {
    static final String LINE_ITEM_CUSTOM_EVENT = "com.elnovik.viewadapters.v2.ads.NativeFlurryAdsAdapter";
    static final String LINE_ITEM_SERVER_PARAMETER = "ELNOVIK_DFP_NATIVE";

    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener adListener;
    private CustomEventBanner customEvent;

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
                // With no AdListener the load is dropped, unlike the real view, which still loads
                // and shows the ad.
                if (adListener == null) {
                    return;
                }
                if (!fill) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    return;
                }
                if (adUnitId == null || !adUnitId.startsWith("/")) {
                    removeAllViews();
                    TextView adText = new TextView(getContext());
                    adText.setText("DFP ad " + adUnitId);
                    addView(adText);
                    adListener.onAdLoaded();
                    return;
                }
                try {
                    customEvent = (CustomEventBanner) Class.forName(LINE_ITEM_CUSTOM_EVENT).newInstance();
                } catch (ReflectiveOperationException e) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                // The real SDK passes a MediationAdRequest and the custom event's extras where
                // these two nulls stand.
                customEvent.requestBannerAd(getContext(), new LineItemListener(), LINE_ITEM_SERVER_PARAMETER,
                        adSizes == null ? null : adSizes[0], null, null);
            }
        });
    }

    public void recordManualImpression() {
        // The impression is counted by the ad server in the real SDK; nothing is kept here.
    }

    public void destroy() {
        if (customEvent != null) {
            customEvent.onDestroy();
            customEvent = null;
        }
        removeAllViews();
    }

    /** Hands the custom event's answers on to the AdListener set at that time. */
    private class LineItemListener implements CustomEventBannerListener {
        @Override
        public void onAdLoaded(View view) {
            removeAllViews();
            addView(view);
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (adListener != null) {
                adListener.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public void onAdOpened() {
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }

        @Override
        public void onAdClicked() {
            // The AdListener of this SDK version has no click callback.
        }

        @Override
        public void onAdClosed() {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (adListener != null) {
                adListener.onAdLeftApplication();
            }
        }
    }
}
