/*
 * Adapts a Flurry native ad to the custom-event banner contract used by Google mobile ads
 * mediation. requestBannerAd falls back to an application-wide key when the server parameter is
 * empty, then creates an ad for that key, attaches a listener and starts a fetch. When the fetch
 * succeeds, the listener builds a NativeAdCarrier. Its provider copies the ad's named assets into
 * the holder at bind time and moves tracking onto that holder's root view. Fetch errors are
 * reported as no fill and other errors as invalid request; clicks are forwarded to the mediation
 * listener, and onDestroy releases the ad.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

public class NativeFlurryAdsAdapter implements CustomEventBanner {
    /**
     * The ad being fetched or shown. onFetched overwrites it with the instance the SDK returns,
     * and the bind code reads this field rather than a captured copy.
     */
    private FlurryAdNative nativeAd;
    private boolean impressionLogged;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String path, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // An empty server parameter is replaced by the application's configured key. The request
        // fails with invalid request only if that key is empty too.
        if (TextUtils.isEmpty(path)) {
            path = ElnoVikApplication.getAndroidNativeAdFlurryKey();
        }

        if (!TextUtils.isEmpty(path)) {
            nativeAd = new FlurryAdNative(context, path);
            nativeAd.setListener(new FlurryAdNativeListener() {
                @Override
                public void onFetched(FlurryAdNative adNative) {

                    nativeAd = adNative;
                    // A new carrier and provider are built for each successful fetch and passed
                    // straight to the mediation listener.
                    NativeAdCarrier carrier = new NativeAdCarrier(context);
                    NativeAdCarrier.RealAdViewProvider provider = new NativeAdCarrier.RealAdViewProvider() {
                        @Override
                        public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                            // The layout counts as expanded when list mode is 0 or the ad sits on
                            // an item view. This choice decides which cover asset is tried first
                            // below.
                            boolean isExpanded = UIUtils.getListMode(context) == 0 || getAdType(bundle) == ConfigFetcher.ITEM_VIEW;
                            applyItemViewChanges(bundle, holder);

                            // Text assets are optional. Headline, summary and source are loaded
                            // into their views only when present; otherwise those views are left
                            // untouched.
                            if (nativeAd.getAsset("headline") != null) {
                                nativeAd.getAsset("headline").loadAssetIntoView(holder.title);
                            }

                            // The action label is always a fixed string resource, never text taken
                            // from the ad.
                            holder.action.setText(context.getString(R.string.open_link));

                            if (nativeAd.getAsset("summary") != null) {
                                nativeAd.getAsset("summary").loadAssetIntoView(holder.description);
                            }

                            // Cover choice: expanded layouts ask for "secHqImage" and collapsed
                            // ones for "secOrigImg". If that asset is missing, the code falls back
                            // to "secHqImage", and if that is also missing the cover is hidden.
                            // For example, a collapsed list with no secOrigImg but with a
                            // secHqImage loads the HQ URL.
                            String cover = isExpanded ? "secHqImage" : "secOrigImg";
                            if (nativeAd.getAsset(cover) == null) {
                                cover = "secHqImage";
                            }

                            if (nativeAd.getAsset(cover) != null) {
                                String url = nativeAd.getAsset(cover).getValue();
                                Glide.with(context).load(url).fitCenter().into((ImageView) holder.cover);
                            } else {
                                holder.cover.setVisibility(View.GONE);
                            }


                            // The brand logo is shown only when its asset exists. When large
                            // images cannot be displayed, Glide loads it at a 0.7 size multiplier.
                            if (nativeAd.getAsset("secHqBrandingLogo") != null) {
                                holder.brandLogo.setVisibility(View.VISIBLE);
                                String url = nativeAd.getAsset("secHqBrandingLogo").getValue();
                                if (ImageLoader.canDisplayLargeImages()) {
                                    Glide.with(context).load(url).into(holder.brandLogo);
                                } else {
                                    Glide.with(context).load(url).sizeMultiplier(0.7f).into(holder.brandLogo);
                                }
                            }

                            if (nativeAd.getAsset("source") != null) {
                                holder.category.setVisibility(View.VISIBLE);
                                nativeAd.getAsset("source").loadAssetIntoView(holder.category);
                            }

                            // Tracking is removed from the previously bound view before this
                            // holder's root is set, so impressions and clicks are attributed to
                            // the view now on screen.
                            nativeAd.removeTrackingView();
                            nativeAd.setTrackingView(holder.root);
                        }

                        @Override
                        public int getItemViewType() {
                            // isCollapsed from RealAdViewProvider picks between the two Flurry
                            // view types using the context and the bundle.
                            return isCollapsed(context, bundle) ? Constants.ViewTypes.FLURRY_COLLAPSED : Constants.ViewTypes.FLURRY;
                        }

                        @Override
                        public String getProviderName() {
                            return "Flurry";
                        }

                        @Override
                        public String priorityString() {
                            return null;
                        }
                    };
                    carrier.setRealAdProvider(provider);
                    listener.onAdLoaded(carrier);
                }

                @Override
                public void onShowFullscreen(FlurryAdNative flurryAdNative) {

                }

                @Override
                public void onCloseFullscreen(FlurryAdNative flurryAdNative) {

                }

                @Override
                public void onAppExit(FlurryAdNative flurryAdNative) {

                }

                @Override
                public void onClicked(FlurryAdNative flurryAdNative) {
                    listener.onAdClicked();
                }

                @Override
                public void onImpressionLogged(FlurryAdNative flurryAdNative) {
                    if (!impressionLogged) {
                        impressionLogged = true;
                    }
                }

                @Override
                public void onExpanded(FlurryAdNative flurryAdNative) {

                }

                @Override
                public void onCollapsed(FlurryAdNative flurryAdNative) {

                }

                @Override
                public void onError(FlurryAdNative flurryAdNative, FlurryAdErrorType flurryAdErrorType, int errorCode) {
                    // Only FETCH errors count as no fill. Any other error type is reported as an
                    // invalid request.
                    if (flurryAdErrorType.equals(FlurryAdErrorType.FETCH)) {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    } else {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                }
            });
            nativeAd.fetchAd();
        } else {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the ad if one exists and always clears the field, so a second call does
        // nothing.
        if (nativeAd != null) {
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
}
