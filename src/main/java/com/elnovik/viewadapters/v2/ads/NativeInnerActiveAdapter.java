/*
 * Adapts an Inneractive native ad to the custom-event banner contract. requestBannerAd either
 * reuses a ready ad from the injected InneractiveHelper, or creates a new ad, attaches a listener
 * and requests an image-only in-feed ad with a minimum size set by the list mode. Both paths end
 * in createAdCarrier, which reports a NativeAdCarrier when the current ad is ready and no fill
 * otherwise. The carrier's provider needs an InneractiveViewHolder, whose SDK binder attaches the
 * ad to the holder's views. The single ad field is shared by the request path, the ready callback,
 * the bind code and onDestroy.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.inneractive.api.ads.sdk.IAnativeAdListener;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveNativeAd;
import com.inneractive.api.ads.sdk.InneractiveNativeAdFactory;
import com.inneractive.api.ads.sdk.InneractiveNativeAdRequest;
import com.inneractive.api.ads.sdk.InneractiveNativeAdViewBinder;
import com.inneractive.api.ads.sdk.InneractiveNativeViewConfig;
import com.elnovik.R;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.InneractiveHelper;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;

public class NativeInnerActiveAdapter implements CustomEventBanner {

    /**
     * Supplies preloaded ads and the app id used for image-only requests.
     */
    private final InneractiveHelper helper;
    /**
     * Current ad. Each request and each ready callback replaces it, and bind code reads it through
     * NativeInnerActiveAdapter.this at bind time rather than capturing it.
     */
    private InneractiveNativeAd ad;

    /**
     * Holder variant that carries the SDK view binder. It looks up the shared ad views inside
     * adView rather than root, so any id missing from adView leaves that field null.
     */
    public static class InneractiveViewHolder extends NativeAdViewHolder {

        public final InneractiveNativeAdViewBinder binder;

        InneractiveViewHolder(View root, ViewGroup adView, InneractiveNativeAdViewBinder nativeAdViewBinder) {
            super(root);
            this.binder = nativeAdViewBinder;
            card = (CardView) adView.findViewById(R.id.ad_card);
            action = (TextView) adView.findViewById(R.id.ad_action);
            cover = adView.findViewById(R.id.ad_cover);
            coverParent = adView.findViewById(R.id.cover_parent);
            title = (TextView) adView.findViewById(R.id.ad_title);
            sponsor = (TextView) adView.findViewById(R.id.sponsor);
            description = (TextView) adView.findViewById(R.id.ad_description);
            container = (ViewGroup) adView.findViewById(R.id.ad_container);
            bottomDivider = adView.findViewById(R.id.bottom_divider);
            starsContainer = adView.findViewById(R.id.stars_container);
            brandLogo = (ImageView) adView.findViewById(R.id.brand_logo);
            category = (TextView) adView.findViewById(R.id.category);
        }
    }

    public NativeInnerActiveAdapter(InneractiveHelper helper) {
        this.helper = helper;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        if (!TextUtils.isEmpty(serverParameter)) {
            ad = helper.getAd();
            // Ad type is read from the bundle through RealAdViewProvider's static helper, the same
            // value the provider uses later for view types.
            int adType = NativeAdCarrier.RealAdViewProvider.getAdType(bundle);
            // Request a fresh ad unless the preloaded one is ready and fits this layout
            if (adType == ConfigFetcher.COMMENTS || (adType == ConfigFetcher.NATIVE && UIUtils.isCollapseMode(context)) ||
                    ad == null || !ad.isNativeAdReady()) {

                // A new ad is requested even when a ready preloaded one exists, if the slot is
                // comments or a native slot in collapse mode. For example, adType NATIVE with
                // collapse mode on always requests a fresh ad.
                ad = InneractiveNativeAdFactory.createNativeAd(context);
                ad.addListener(new IAnativeAdListener() {
                    @Override
                    public void onAdReady(InneractiveNativeAd nativeAd) {
                        // The delivered ad is stored before the carrier is built, because
                        // createAdCarrier reads the field and not a parameter.
                        NativeInnerActiveAdapter.this.ad = nativeAd;
                        createAdCarrier(context, bundle, listener);
                    }

                    @Override
                    public void onVideoAdCompleted(InneractiveNativeAd adView) {

                    }

                    @Override
                    public void onAdFailed(InneractiveErrorCode errorCode) {
                        // Every Inneractive error code, whatever its kind, is reported to
                        // mediation as no fill.
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }

                    @Override
                    public void onImpression(InneractiveNativeAd inneractiveNativeAd) {

                    }

                    @Override
                    public void onClicked(InneractiveNativeAd inneractiveNativeAd) {

                    }

                    @Override
                    public void onVideoAdPlayingStateChanged(boolean isPlaying) {

                    }
                });

                // Minimum main-image size depends on list mode: mode 1 asks for at least 100x100,
                // and any other mode asks for 300x250. Title and description are optional, and
                // only image ads are requested.
                int listMode = UIUtils.getListMode(context);

                InneractiveNativeAdRequest.Mode mode = InneractiveNativeAdRequest.Mode.NATIVE_AD_IMAGE_ONLY;
                int minImageWidth = listMode == 1 ? 100 : 300;
                int minImageHeight = listMode == 1 ? 100 : 250;

                InneractiveNativeAdRequest request = new InneractiveNativeAdRequest(helper.getImageOnlyAppId())
                        .setIsInFeed(true)
                        .setMode(mode)
                        .setDescriptionAssetMode(InneractiveNativeAdRequest.NativeAssetMode.OPTIONAL)
                        .setTitleAssetMode(InneractiveNativeAdRequest.NativeAssetMode.OPTIONAL)
                        .setMainAssetMinSize(minImageWidth, minImageHeight);

                ad.requestAd(request);
            } else {
                // Reuse path: the preloaded ad is already ready, so the carrier is built and
                // reported synchronously.
                createAdCarrier(context, bundle, listener);
            }
        } else {
            // Only the emptiness of the server parameter is checked. The app id for the request
            // comes from the helper.
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }


    /**
     * Readiness is checked again here, so a carrier is reported only for a ready ad and every
     * other case ends as no fill.
     */
    private void createAdCarrier(final Context context, final Bundle bundle, CustomEventBannerListener listener) {
        if (ad != null && ad.isNativeAdReady()) {
            NativeAdCarrier carrier = new NativeAdCarrier(context);
            NativeAdCarrier.RealAdViewProvider realAdViewProvider = new NativeAdCarrier.RealAdViewProvider() {

                @Override
                public void onBindViewHolder(int position, NativeAdViewHolder viewHolder) {

                    // The cast requires an InneractiveViewHolder. A plain holder or a binder
                    // failure throws, and the exception is caught and only logged, so the ad view
                    // stays unbound rather than breaking the list.
                    try {
                        InneractiveViewHolder holder = ((InneractiveViewHolder) viewHolder);

                        // Calls the override defined below, which adds card margins after the base
                        // adjustments.
                        applyItemViewChanges(bundle, viewHolder);

                        // The binder ties the current ad to the holder with in-feed display and
                        // muted autoplaying video, and update then refreshes the bound views.
                        holder.binder.bind(NativeInnerActiveAdapter.this.ad, new InneractiveNativeViewConfig()
                                .setInFeed(true)
                                .setVideoAutoPlay(true)
                                .setVideoStartMuted(true));
                        holder.binder.update();
                    } catch (Exception ignored) {
                        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Cant bind inneractive ad");
                    }

                }

                @Override
                String priorityString() {
                    return null;
                }

                @Override
                String getProviderName() {
                    return "Inneractive";
                }

                @Override
                public int getItemViewType() {
                    // Comments always get the collapsed type and item views the full type. Other
                    // ad types are full unless collapse mode is on; for example, NATIVE in
                    // collapse mode yields INNERACTIVE_COLLAPSED.
                    return getAdType(bundle) == ConfigFetcher.COMMENTS ? Constants.ViewTypes.INNERACTIVE_COLLAPSED :
                            getAdType(bundle) == ConfigFetcher.ITEM_VIEW || !UIUtils.isCollapseMode(context) ? Constants.ViewTypes.INNERACTIVE :
                                    Constants.ViewTypes.INNERACTIVE_COLLAPSED;
                }

                @Override
                public void applyItemViewChanges(Bundle bundle, NativeAdViewHolder holder) {
                    super.applyItemViewChanges(bundle, holder);
                    if (holder.card != null) {

                        if (getAdType(bundle) == ConfigFetcher.ITEM_VIEW) {
                            UIUtils.setSidesMargin(holder.card, 0);
                        } else if (getAdType(bundle) == ConfigFetcher.NATIVE) {
                            UIUtils.setSidesMargin(holder.card, 8);
                        }

                    }
                }
            };
            carrier.setRealAdProvider(realAdViewProvider);
            listener.onAdLoaded(carrier);
        } else {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }


    @Override
    public void onDestroy() {
        // Destroys the ad if one exists and always clears the field, so a second call does
        // nothing.
        if (ad != null) {
            ad.destroy();
        }
        ad = null;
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
