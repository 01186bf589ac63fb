/*
 * Serves as a custom banner event for ad mediation, using the server parameter as the ad unit id
 * of a PublisherAdView that may load any of three banner sizes. Only after that view loads does it
 * hand the mediation listener a NativeAdCarrier, whose provider moves the ad view into whichever
 * list row it is bound to. A load failure is passed through with its error code. The adView field
 * is shared by the request, the row binding and onDestroy, which detaches the listener and
 * destroys the view.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DFPUtility;

/**
 * Custom banner event for the Admob network: loads a Google-rendered ad view for the placement and
 * shows it in the native_ad_admob layout (view type 108).
 */
public class NativeAdmobAdsAdapter implements CustomEventBanner {
    private PublisherAdView adView;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // Without an ad unit id no request is made, and the listener is told the request is
        // invalid.
        if (TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        adView = new PublisherAdView(context);
        adView.setAdUnitId(serverParameter);
        // Listing several sizes lets the server fill the slot with any one of them.
        adView.setAdSizes(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.SMART_BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                NativeAdCarrier carrier = new NativeAdCarrier(context);
                carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
                    @Override
                    public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                        applyItemViewChanges(bundle, holder);
                        // The layout's root is the frame of the ad view; the ad view moves to the
                        // holder it is bound to, since holders are recycled.
                        ViewGroup frame = (ViewGroup) holder.root;
                        // When the ad view is already in this frame nothing changes, so binding
                        // the same row again does not add it again.
                        if (adView.getParent() != frame) {
                            // addView throws when the view still has a parent, so the ad view is
                            // first taken out of the row it was in.
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }
                            // Whatever else the recycled frame still holds is cleared before the
                            // ad view goes in.
                            frame.removeAllViews();
                            frame.addView(adView);
                        }
                    }

                    @Override
                    public int getItemViewType() {
                        return Constants.ViewTypes.ADMOB;
                    }

                    @Override
                    String getProviderName() {
                        return "Admob";
                    }
                });
                listener.onAdLoaded(carrier);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }
        });
        adView.loadAd(DFPUtility.configureRequest().build());
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // The listener is detached first so that no load callback reaches the mediation
            // listener after the view is destroyed.
            adView.setAdListener(null);
            adView.destroy();
        }
        adView = null;
    }

    @Override
    public void onPause() {
        /* empty */
    }

    @Override
    public void onResume() {
        /* empty */
    }
}
