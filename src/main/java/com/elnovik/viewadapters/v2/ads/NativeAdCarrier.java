/*
 * Lets a concrete ad view say how it should be rendered: a NativeAdCarrier is a plain View placed
 * inside an ad layout that carries a RealAdViewProvider, which NativeAd reaches by searching the
 * loader's view. The static helpers map a view type to a layout, inflate it and wrap it in the
 * matching NativeAdViewHolder subclass for a RecyclerView, doing per-network setup along the way.
 * RealAdViewProvider subclasses bind data into those holders, and its shared methods derive list
 * mode and per-placement styling from the ad type stored in a Bundle.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.inneractive.api.ads.sdk.InneractiveNativeAdViewBinder;
import com.inneractive.api.ads.sdk.InneractiveVideoOverlayPosition;
import com.elnovik.R;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.UIUtils;
import com.sharethrough.sdk.BasicAdView;

public class NativeAdCarrier extends View {
    /**
     * Null until some code sets it, and while null NativeAd.getProvider returns null.
     */
    private RealAdViewProvider realAdProvider;

    public NativeAdCarrier(Context context) {
        super(context);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RealAdViewProvider getRealAdProvider() {
        return realAdProvider;
    }

    public void setRealAdProvider(RealAdViewProvider realAdProvider) {
        this.realAdProvider = realAdProvider;
    }

    /** Note: Layout Id doesn't always equal actual view type. */
    public static int getLayoutResourceId(final int viewType) {
        // Both Sharethrough types inflate native_ad_sharethrough and get their inner layout later
        // in createViewHolder; FLURRY shares native_ad_large_cover_layout with the fallback used
        // for any unlisted type.
        return viewType == Constants.ViewTypes.FACEBOOK ? R.layout.native_ad_facebook
                :    viewType == Constants.ViewTypes.FACEBOOK_COLLAPSED ? R.layout.native_ad_collapsed_facebook
                :    viewType == Constants.ViewTypes.SHARETHROUGH ? R.layout.native_ad_sharethrough
                :    viewType == Constants.ViewTypes.SHARETHROUGH_COLLAPSED ? R.layout.native_ad_sharethrough
                :    viewType == Constants.ViewTypes.FLURRY ? R.layout.native_ad_large_cover_layout
                :    viewType == Constants.ViewTypes.FLURRY_COLLAPSED ? R.layout.native_ad_collapsed
                :    viewType == Constants.ViewTypes.ADMOB ? R.layout.native_ad_admob
                :    viewType == Constants.ViewTypes.INNERACTIVE ? R.layout.native_ad_inneractive
                :    viewType == Constants.ViewTypes.INNERACTIVE_COLLAPSED ? R.layout.native_ad_inneractive_collapsed
                :    viewType == Constants.ViewTypes.MOPUB ? R.layout.native_ad_mopub
                :    viewType == Constants.ViewTypes.MOPUB_COLLAPSED ? R.layout.native_ad_mopub_collapsed
                :    viewType == Constants.ViewTypes.DFP_CONTENT_AD ? R.layout.native_ad_dfp_content_ad
                :    viewType == Constants.ViewTypes.DFP_CONTENT_AD_COLLAPSED ? R.layout.native_ad_dfp_content_ad_collapsed
                :    viewType == Constants.ViewTypes.DFP_APP_INSTALL ? R.layout.native_ad_dfp_app_install
                :    viewType == Constants.ViewTypes.DFP_APP_INSTALL_COLLAPSED ? R.layout.native_ad_dfp_app_install_collapsed
                :                      R.layout.native_ad_large_cover_layout;
    }

    /**
     * Picks the holder from the view type: DFP types get a DFPViewHolder, Inneractive types a
     * holder built around a view binder, and every other type a plain NativeAdViewHolder.
     */
    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        int layoutId = NativeAdCarrier.getLayoutResourceId(viewType);

        NativeAdViewHolder concreteView;
        // Inflated for every type, though the DFP branch inflates its own copy instead of using
        // this one.
        ViewGroup layout = (ViewGroup) inflater.inflate(layoutId, parent, false);

        if (viewType == Constants.ViewTypes.DFP_APP_INSTALL
                || viewType == Constants.ViewTypes.DFP_APP_INSTALL_COLLAPSED
                || viewType == Constants.ViewTypes.DFP_CONTENT_AD
                || viewType == Constants.ViewTypes.DFP_CONTENT_AD_COLLAPSED) {
            concreteView = new NativeDFPAdapter.DFPViewHolder(inflater.inflate(layoutId, parent, false));
        } else if (viewType == Constants.ViewTypes.INNERACTIVE
                || viewType == Constants.ViewTypes.INNERACTIVE_COLLAPSED) {

            // The binder maps the layout's logo, title, media host, description and action ids so
            // the Inneractive SDK can fill them, with the video time overlay at bottom-left and
            // the mute control at top-left.
            InneractiveNativeAdViewBinder binder = new InneractiveNativeAdViewBinder.Builder(inflater.getContext(), layout)
                    .setIconViewId(R.id.brand_logo)
                    .setTitleViewId(R.id.ad_title)
                    .setContentHostViewId(R.id.cover_parent)
                    .setDescriptionViewId(R.id.ad_description)
                    .setActionButtonViewId(R.id.ad_action)
                    .setTimePosition(InneractiveVideoOverlayPosition.Bottom_Left)
                    .setMutePosition(InneractiveVideoOverlayPosition.Top_Left)
                    .build();

            concreteView = new NativeInnerActiveAdapter.InneractiveViewHolder(binder.getBoundedView(), layout, binder);
        } else {
            concreteView = new NativeAdViewHolder(layout);
        }

        // Sharethrough layouts need a BasicAdView root, or this cast throws; the two Sharethrough
        // branches differ only in the inner layout they pass.
        if (viewType == Constants.ViewTypes.SHARETHROUGH) {
            BasicAdView roll = (BasicAdView) concreteView.root;

            roll.prepareWithResourceIds(
                    R.layout.native_ad_sharethrough_large_cover,
                    R.id.ad_title, -1, R.id.category, R.id.cover_parent, R.id.ad_icon, R.id.brand_logo);
            NativeSharethroughBaseAdsAdapter.initializeSharethroughViewHolder(roll, concreteView);
        } else if (viewType == Constants.ViewTypes.SHARETHROUGH_COLLAPSED) {
            BasicAdView roll = (BasicAdView) concreteView.root;

            roll.prepareWithResourceIds(
                    R.layout.native_ad_sharethrough_collapsed,
                    R.id.ad_title, -1, R.id.category, R.id.cover_parent, R.id.ad_icon, R.id.brand_logo);
            NativeSharethroughBaseAdsAdapter.initializeSharethroughViewHolder(roll, concreteView);
        } else if (viewType == Constants.ViewTypes.ADMOB) {
            // The 16 is converted by CommonUtilities.getSizeInDp before being used as top padding.
            int paddingTopInDp = 16;
            concreteView.root.setPadding(0, CommonUtilities.getSizeInDp(parent.getContext(), paddingTopInDp), 0, 0);
        }

        // Only full-size types get here, so collapsed types keep the cover sizing from their
        // layout.
        if (viewType == Constants.ViewTypes.ADMOB
                || viewType == Constants.ViewTypes.SHARETHROUGH
                || viewType == Constants.ViewTypes.FACEBOOK
                || viewType == Constants.ViewTypes.INNERACTIVE
                || viewType == Constants.ViewTypes.FLURRY
                || viewType == Constants.ViewTypes.MOPUB
                || viewType == Constants.ViewTypes.DFP_APP_INSTALL
                || viewType == Constants.ViewTypes.DFP_CONTENT_AD) {

            if (concreteView.cover != null) {
                // The cover and its parent are each resized by ImageViewAspectRatioUtil with
                // argument 3; a layout may lack either, hence the null checks.
                ImageViewAspectRatioUtil.updateLayoutParams(3, concreteView.cover);
            }

            if (concreteView.coverParent != null) {
                ImageViewAspectRatioUtil.updateLayoutParams(3, concreteView.coverParent);
            }
        }

        return concreteView;
    }

    /**
     * Base for per-network renderers: subclasses give the view type, the provider name used in
     * impression analytics, and the binding; priorityString defaults to an empty string.
     */
    public static abstract class RealAdViewProvider {
        public abstract int getItemViewType();
        abstract String getProviderName();
        public abstract void onBindViewHolder(final int position, final NativeAdViewHolder nativeHolder);

        String priorityString() {
            return "";
        }

        /**
         * The comments placement forces mode 1, the item view forces 0, and other placements
         * follow the app's list mode; for example a Bundle with BUNDLE_AD_TYPE set to
         * ConfigFetcher.COMMENTS yields 1, so isCollapsed returns true.
         */
        public int getListMode(Context context, Bundle bundle) {
            return getAdType(bundle) == ConfigFetcher.COMMENTS ? 1
                    : getAdType(bundle) == ConfigFetcher.ITEM_VIEW ? 0
                    : UIUtils.getListMode(context);
        }

        public boolean isCollapsed(Context context, Bundle bundle) {
            return getListMode(context, bundle) == 1;
        }

        /**
         * A null Bundle, or one without the key, yields 0.
         */
        public static int getAdType(Bundle bundle) {
            return bundle != null && bundle.containsKey(Constants.BUNDLE_AD_TYPE)
                    ? bundle.getInt(Constants.BUNDLE_AD_TYPE) : 0;
        }

        /**
         * The item-view branch flattens the card into a list row (white background, no elevation
         * or side margins, a visible divider, grey sponsor text on a clear background) and expects
         * bottomDivider and sponsor to exist whenever card does.
         */
        public void applyItemViewChanges(Bundle bundle, NativeAdViewHolder viewHolder) {

            // this is for adapting the card art to list art
            if (getAdType(bundle) == ConfigFetcher.ITEM_VIEW && viewHolder.card != null) {
                viewHolder.card.setBackgroundDrawable(null);
                viewHolder.card.setBackgroundColor(Color.WHITE);
                viewHolder.card.setCardElevation(0);
                UIUtils.setSidesMargin(viewHolder.card, 0);
                viewHolder.bottomDivider.setVisibility(View.VISIBLE);
                viewHolder.sponsor.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.sponsor.setTextColor(Color.GRAY);
            }

            // The comments placement adds margins of 8 to the sides and top of root and card, each
            // only if present.
            if (getAdType(bundle) == ConfigFetcher.COMMENTS) {
                if (viewHolder.root != null) {
                    UIUtils.setSidesMargin(viewHolder.root, 8);
                    UIUtils.setTopMargin(viewHolder.root, 8);
                }

                if (viewHolder.card != null) {
                    UIUtils.setSidesMargin(viewHolder.card, 8);
                    UIUtils.setTopMargin(viewHolder.card, 8);
                }
            }
        }
    }
}
