/*
 * Adapts a Facebook Audience Network native ad to the Google mobile ads custom-event banner
 * contract, and gives the mediation listener a NativeAdCarrier rather than a plain view.
 * requestBannerAd first tries a loaded ad from the injected factory. Otherwise it creates and
 * loads a new ad and turns the load outcome into AdRequest error codes. The static createAdCarrier
 * wraps the ad in a RealAdViewProvider, which fills a NativeAdViewHolder at bind time and
 * registers the holder's container for interaction. One field holds the current ad, which
 * onDestroy detaches and releases, and each adapter instance logs at most one analytics
 * impression.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

public class NativeFBAudienceAdsAdapter implements CustomEventBanner, ImpressionListener {

    /**
     * The ad this adapter currently serves, either taken from the factory or created on request.
     * The load callback compares incoming ads against this field.
     */
    private com.facebook.ads.NativeAd nativeAd;
    /**
     * Source of preloaded ads, consulted on every request before a new ad is created.
     */
    private FacebookAdFactory adFactory;
    /**
     * Set on the first impression callback and never reset, so the analytics event fires at most
     * once per adapter even if the SDK reports several impressions.
     */
    private boolean impressionLogged;

    NativeFBAudienceAdsAdapter(FacebookAdFactory adFactory) {
        this.adFactory = adFactory;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String name, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {

        // The server parameter is the placement name. If it is empty nothing can be loaded, so the
        // request fails at once with ERROR_CODE_INVALID_REQUEST.
        if (!TextUtils.isEmpty(name)) {

            nativeAd = adFactory.getAd();
            // Reuse path: a preloaded ad that has already finished loading is wrapped and reported
            // synchronously with no network request. Only the impression listener is attached to
            // it here.
            if (nativeAd != null && nativeAd.isAdLoaded()) {
                nativeAd.setImpressionListener(this);
                NativeAdCarrier adCarrier = createAdCarrier(context, bundle, nativeAd);
                listener.onAdLoaded(adCarrier);
            } else {
                // Fresh path: the ad is built for the placement name, and its listeners are
                // attached before loadAd so the load outcome reaches this adapter.
                nativeAd = new com.facebook.ads.NativeAd(context, name);
                nativeAd.setImpressionListener(this);
                nativeAd.setAdListener(new AdListener() {
                    @Override
                    public void onError(final Ad ad, AdError adError) {
                        // Error mapping: a null error becomes invalid request, NO_FILL becomes no
                        // fill, INTERNAL_ERROR becomes network error, and any other code becomes
                        // invalid request. For example, an SDK no-fill reaches mediation as
                        // ERROR_CODE_NO_FILL.
                        if (adError == null) {
                            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                        } else {
                            if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode()) {
                                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                            } else if (adError.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode()) {
                                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                            } else {
                                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                            }
                        }
                    }

                    @Override
                    public void onAdLoaded(final Ad ad) {
                        // Identity check: a load callback for any Ad other than the one in the
                        // field is reported as an invalid request instead of being shown.
                        if (ad == nativeAd) {
                            NativeAdCarrier carrier = createAdCarrier(context, bundle, nativeAd);
                            listener.onAdLoaded(carrier);
                        } else {
                            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        listener.onAdClicked();
                    }
                });
                AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
                AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
                // Media assets are cached with the ALL flag only when large images can be
                // displayed. Otherwise the default load is used.
                if (ImageLoader.canDisplayLargeImages()) {
                    nativeAd.loadAd(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);
                } else {
                    nativeAd.loadAd();
                }
            }

        } else {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    /**
     * Static so that both the reuse path and the fresh-load path share it. The carrier does no
     * view work until onBindViewHolder runs, and that happens on each bind, so one ad may be bound
     * to several recycled holders in turn.
     */
    public static NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle, final com.facebook.ads.NativeAd nativeAd) {

        NativeAdCarrier carrier = new NativeAdCarrier(context);

        NativeAdCarrier.RealAdViewProvider realAdViewProvider = new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                getListMode(context, bundle);
                final boolean isItemView = getAdType(bundle) == ConfigFetcher.ITEM_VIEW;
                holder.title.setText(nativeAd.getAdTitle());
                holder.description.setText(nativeAd.getAdSubtitle());
                ((MediaView) holder.cover).setNativeAd(nativeAd);
                ((MediaView) holder.cover).setAutoplay(false);

                // Shared layout adjustments from RealAdViewProvider, driven by the ad type stored
                // in the bundle.
                applyItemViewChanges(bundle, holder);

                holder.action.setText(nativeAd.getAdCallToAction());
                holder.action.setAllCaps(true);
                com.facebook.ads.NativeAd.Rating adStarRating = nativeAd.getAdStarRating();
                // A missing rating hides the stars row. Otherwise the row is shown and
                // NativeAdUtility draws the rating value inside the container.
                if (adStarRating == null) {
                    holder.starsContainer.setVisibility(View.GONE);
                } else {
                    holder.starsContainer.setVisibility(View.VISIBLE);
                    NativeAdUtility.setStarsCount(holder.container, adStarRating.getValue());
                }

                // The AdChoices view is created only on a holder's first bind and is cached in
                // holder.adChoice, so later binds just make it visible again and never add it
                // twice. It sits top-right with a 4 dp margin, and the cast requires its layout
                // params to be RelativeLayout params.
                if (holder.adChoice == null) {
                    AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);

                    final int margin = CommonUtilities.getSizeInDp(context, 4);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adChoicesView.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.adChoice = adChoicesView;

                    holder.container.addView(adChoicesView);
                } else {
                    holder.adChoice.setVisibility(View.VISIBLE);
                }

                // Unregistering first ties the ad only to the container of the holder being bound
                // now, not to a holder bound earlier.
                nativeAd.unregisterView();
                nativeAd.registerViewForInteraction(holder.container);
            }

            @Override
            public int getItemViewType() {
                // Comments always get the collapsed type and item views the full type. Other ad
                // types are full unless collapse mode is on; for example, NATIVE in collapse mode
                // yields FACEBOOK_COLLAPSED.
                return getAdType(bundle) == ConfigFetcher.COMMENTS ? Constants.ViewTypes.FACEBOOK_COLLAPSED : getAdType(bundle) == ConfigFetcher.ITEM_VIEW || !UIUtils.isCollapseMode(context) ?
                        Constants.ViewTypes.FACEBOOK :
                        Constants.ViewTypes.FACEBOOK_COLLAPSED;
            }

            @Override
            public String getProviderName() {
                return "FB Audience";
            }

            @Override
            public String priorityString() {
                return null;
            }
        };
        carrier.setRealAdProvider(realAdViewProvider);

        return carrier;
    }

    @Override
    public void onDestroy() {
        // Listeners are cleared and the view unregistered before destroy, so no further callbacks
        // reach the mediation listener. The field is nulled in every case, so a repeated call does
        // nothing.
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.unregisterView();
            nativeAd.setImpressionListener(null);
            nativeAd.destroy();
        }
        nativeAd = null;
    }

    @Override
    public void onPause() {
        /* empty */
    }

    @Override
    public void onResume() {
        /* empty */
    }


    @Override
    public void onLoggingImpression(Ad ad) {
        if (!impressionLogged) {
            impressionLogged = true;
            // The event carries the network and format as parameters so it can be told apart from
            // other networks' impressions.
            AnalyticsManager.log("Ad impression guaranteed", EventParameter.from("Ad network name", "Facebook"), EventParameter.from("Type", "Native"));
        }
    }

}
