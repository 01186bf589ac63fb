/*
 * Requests a single MoPub native ad through the mediation banner interface and hands the result
 * back to the listener wrapped in a NativeAdCarrier. requestBannerAd checks the ad unit id, maps
 * layout views with a ViewBinder and registers a static renderer built from it, then fires the
 * request. The network listener turns a load into a carrier whose view provider renders the ad on
 * every bind, and turns any MoPub failure into a no-fill error. onDestroy releases the MoPub
 * loader, while pause and resume do nothing.
 */
package com.elnovik.viewadapters.v2.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.elnovik.R;
import com.elnovik.utilities.Constants;

import java.util.EnumSet;

/**
 * Adapter to handle MoPub NativeAds presentation
 */
public class NativeMoPubAdapter implements CustomEventBanner {

    private MoPubNative moPubNative;
    private MoPubStaticNativeAdRenderer staticNativeAdRenderer;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // The server parameter is used as the MoPub ad unit id; a null or empty value fails at
        // once with an invalid-request code and nothing else is built.
        String adUnitId = serverParameter;

        if(TextUtils.isEmpty(adUnitId)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Maps each ad asset to a view id in native_ad_mopub; the extra entry binds the localized
        // sponsored string as key to the description view.
        ViewBinder binder = new ViewBinder.Builder(R.layout.native_ad_mopub)
                .mainImageId(R.id.ad_cover)
                .iconImageId(R.id.brand_logo)
                .titleId(R.id.ad_title)
                .textId(R.id.ad_description)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .addExtra(context.getResources().getString(R.string.sponsored), R.id.description)
                .build();

        staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(binder);
        // The context is cast to Activity, so a call with any other Context type throws
        // ClassCastException.
        moPubNative = new MoPubNative((Activity) context, adUnitId, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(final com.mopub.nativeads.NativeAd nativeAd) {
                NativeAdCarrier carrier = new NativeAdCarrier(context);
                NativeAdCarrier.RealAdViewProvider provider = new NativeAdCarrier.RealAdViewProvider() {
                    @Override
                    public void onBindViewHolder(int position, NativeAdViewHolder vh) {
                        // On every bind the holder is restyled from the bundle, its root is filled
                        // by the renderer through the binder, and prepare then registers that root
                        // with the ad for impression and click tracking.
                        applyItemViewChanges(bundle, vh);
                        nativeAd.renderAdView(vh.root);
                        nativeAd.prepare(vh.root);
                    }

                    @Override
                    public int getItemViewType() {
                        // Chooses between the collapsed and the regular MoPub view type from the
                        // context and the request bundle.
                        return isCollapsed(context, bundle) ? Constants.ViewTypes.MOPUB_COLLAPSED : Constants.ViewTypes.MOPUB;
                    }

                    @Override
                    String priorityString() {
                        return null;
                    }

                    @Override
                    String getProviderName() {
                        return "MoPub";
                    }
                };
                carrier.setRealAdProvider(provider);
                listener.onAdLoaded(carrier);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                    // Every MoPub error code is reported the same way, as no fill.
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });

        // The renderer is registered before makeRequest so the loaded ad has a renderer for the
        // binder's layout.
        moPubNative.registerAdRenderer(staticNativeAdRenderer);

        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT
        );
        RequestParameters requestParameters = new RequestParameters.Builder()
                .desiredAssets(desiredAssets)
                .build();

        moPubNative.makeRequest(requestParameters);

    }


    @Override
    public void onDestroy() {
        if (moPubNative != null) {
            moPubNative.destroy();
        }
        // Clearing the field makes a second onDestroy skip destroy.
        moPubNative = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

}
