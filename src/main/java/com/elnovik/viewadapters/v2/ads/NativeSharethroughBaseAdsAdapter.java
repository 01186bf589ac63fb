/*
 * Shared base for Sharethrough adapters that get ads from a SharethroughHelper instead of
 * requesting them directly. requestBannerAd stores the listener, context and bundle, resolves a
 * placement key and registers the adapter with the subclass's helper. The helper either calls
 * onAdLoaded at once or queues the adapter until ads arrive or the queue fails. onAdLoaded wraps
 * the shared Sharethrough instance in a NativeAdCarrier whose provider places a creative into the
 * bound view, and onDestroy takes the adapter off the helper's queue.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.sharethrough.sdk.BasicAdView;
import com.sharethrough.sdk.Sharethrough;

/**
 * Adapter to handle native in-page ads - sponsored ads
 */
public abstract class NativeSharethroughBaseAdsAdapter implements CustomEventBanner,
        SharethroughHelper.SharethroughAdListener {

    private static final int MAX_FEED_ITEMS = 150;
    private final Network network;
    private CustomEventBannerListener listener;
    private String serverParameter;
    private Context context;
    private Bundle bundle;

    public NativeSharethroughBaseAdsAdapter(Network network) {
        this.network = network;
    }

    protected abstract String getFlurryName();

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize,
                                MediationAdRequest mediationAdRequest, Bundle bundle) {
        // Kept in fields because the helper may answer after this method returns, and onAdLoaded
        // needs them then.
        this.listener = listener;
        this.serverParameter = serverParameter;
        this.context = context;
        this.bundle = bundle;

        if (TextUtils.isEmpty(serverParameter) && network != null) {
            // fall back to the placement key from the network's custom fields
            serverParameter = network.getCustomFields().getPlacementKey();
        }

        // The resolved key is only checked for presence; the ad itself comes from the helper's
        // Sharethrough instance, which was created with its own placement id.
        if (getSharethroughHelper() == null || TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        // May call onAdLoaded before returning when the helper already has an ad ready.
        getSharethroughHelper().addPendingListener(this);
    }

    protected abstract SharethroughHelper getSharethroughHelper();

    @Override
    public void onDestroy() {
        if (getSharethroughHelper() != null) {
            // Stops a later dispatch from the helper reaching this adapter after it is destroyed.
            getSharethroughHelper().removePendingListener(this);
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onAdLoaded(final Sharethrough sharethrough) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        NativeAdCarrier.RealAdViewProvider provider = new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder vh) {
                applyItemViewChanges(bundle, vh);
                // The holder root must be a BasicAdView, and the list position is passed along
                // with it.
                sharethrough.putCreativeIntoAdView((BasicAdView) vh.root, position);
            }

            @Override
            public int getItemViewType() {
                // List mode 1 selects the collapsed Sharethrough view type; any other value
                // selects the regular one.
                return getListMode(context, bundle) == 1 ? Constants.ViewTypes.SHARETHROUGH_COLLAPSED : Constants.ViewTypes.SHARETHROUGH;
            }

            @Override
            public String priorityString() {
                return null;
            }

            @Override
            public String getProviderName() {
                return getFlurryName();
            }
        };
        carrier.setRealAdProvider(provider);
        listener.onAdLoaded(carrier);
    }

    @Override
    public void onAdFailed() {
        // Helper failures carry no code, so each one is reported as an invalid request.
        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
    }

    /**
     * Fills the holder from a Sharethrough ad view by id; each found view must have the cast type
     * or a ClassCastException is thrown, and an id that is absent leaves its field null.
     */
    public static void initializeSharethroughViewHolder(BasicAdView v, NativeAdViewHolder vh) {
        vh.card = (CardView) v.findViewById(R.id.ad_card);
        vh.action = (TextView) v.findViewById(R.id.ad_action);
        vh.cover = v.findViewById(R.id.ad_cover);
        vh.coverParent = v.findViewById(R.id.cover_parent);
        vh.title = (TextView) v.findViewById(R.id.ad_title);
        vh.sponsor = (TextView) v.findViewById(R.id.sponsor);
        vh.description = (TextView) v.findViewById(R.id.ad_description);
        vh.container = (ViewGroup) v.findViewById(R.id.ad_container);
        vh.bottomDivider = v.findViewById(R.id.bottom_divider);
        vh.starsContainer = v.findViewById(R.id.stars_container);
        vh.brandLogo = (ImageView) v.findViewById(R.id.brand_logo);
        vh.category = (TextView) v.findViewById(R.id.category);
    }


}
