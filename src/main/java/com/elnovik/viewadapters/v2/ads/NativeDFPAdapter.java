/*
 * Loads a native ad through the Google Mobile Ads AdLoader as a mediation banner event and hands
 * it back wrapped in a NativeAdCarrier. requestBannerAd picks the ad unit from serverParameter,
 * falling back to the network's DFP path. It registers listeners for both app-install and content
 * formats. Whichever format arrives is wrapped by its create method, which keeps the ad in a field
 * for onDestroy. It also supplies a RealAdViewProvider that binds the ad's assets into a
 * DFPViewHolder whenever the row is bound. The bundle given to requestBannerAd decides the
 * collapsed or expanded view type and is applied to each bound item.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;

public class NativeDFPAdapter implements CustomEventBanner {
  /**
   * May be null; used only as a fallback source for the ad unit path.
   */
  Network network;

  public NativeDFPAdapter(Network network) {
    this.network = network;
  }

  @Override
  public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
    // TextUtils.isEmpty treats null and "" alike, so a missing server parameter also triggers the
    // fallback.
    if (TextUtils.isEmpty(serverParameter) && network != null) //fall back to the network's DFP path
    {
      serverParameter = network.getCustomFields().getDfpPath();
    }
    String nativeId;
    if (!TextUtils.isEmpty(serverParameter)) {
      nativeId = serverParameter;
    } else {
      // No ad unit from either source fails the request at once with code 0, without contacting
      // the SDK.
      listener.onAdFailedToLoad(0);
      return;
    }
    // With setReturnUrlsForImageAssets(true) the SDK skips downloading image assets, which is why
    // the binders load every image by URI through Glide. Load failures are forwarded with the
    // SDK's error code.
    AdLoader adLoader = new AdLoader.
            Builder(context, nativeId).
            forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
              @Override
              public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                listener.onAdLoaded(createAppInstallCarrier(context, bundle, appInstallAd));
              }
            }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
      @Override
      public void onContentAdLoaded(NativeContentAd contentAd) {
        listener.onAdLoaded(createContentAdCarrier(context, bundle, contentAd));
      }
    }).withAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        listener.onAdFailedToLoad(errorCode);
      }
    }).withNativeAdOptions(new NativeAdOptions.Builder().setReturnUrlsForImageAssets(true).build()).
            build();
    adLoader.loadAd(new PublisherAdRequest.Builder().build());
  }

  /**
   * Holds only the most recently loaded ad of each format; a new load replaces the field, and
   * onDestroy destroys what is held.
   */
  NativeAppInstallAd appInstallAd;
  NativeContentAd contentAd;

  /**
   * Binding happens later, each time the row is bound, so every bind registers the asset views and
   * loads images again.
   */
  private NativeAdCarrier createAppInstallCarrier(final Context context, final Bundle bundle, final NativeAppInstallAd appInstallAd) {
    final NativeAdCarrier nativeAdCarrier = new NativeAdCarrier(context);
    this.appInstallAd = appInstallAd;
    nativeAdCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
      @Override
      public void onBindViewHolder(int position, NativeAdViewHolder viewHolder) {
        DFPViewHolder appInstallHolder = (DFPViewHolder) viewHolder;
        // Requires the holder's container to be a NativeAppInstallAdView, which the view type
        // returned below must map to.
        NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) appInstallHolder.container;
        applyItemViewChanges(bundle, appInstallHolder);
        appInstallAdView.setNativeAd(appInstallAd);
        appInstallAdView.setBodyView(appInstallHolder.description);
        appInstallAdView.setCallToActionView(appInstallHolder.action);
        appInstallAdView.setHeadlineView(appInstallHolder.title);
        appInstallAdView.setImageView(appInstallHolder.cover);
        appInstallAdView.setStarRatingView(appInstallHolder.starsContainer);
        appInstallAdView.setIconView(appInstallHolder.brandLogo);
        appInstallHolder.title.setText(appInstallAd.getHeadline());
        appInstallHolder.description.setText(appInstallAd.getBody());
        appInstallHolder.action.setText(appInstallAd.getCallToAction());
        // The store view is optional in the layout and is registered only when present.
        if (appInstallHolder.storeView != null) {
          appInstallAdView.setStoreView(appInstallHolder.storeView);
          appInstallHolder.storeView.setText(appInstallAd.getStore());
        }
        // The collapsed layout shows the app icon in the cover view. The expanded layout shows the
        // first image, or hides the cover when there is none (a recycled row shows it again).
        if (isCollapsed(context, bundle)) {
          if (appInstallAd.getIcon() != null)
            Glide.with(context).load(appInstallAd.getIcon().getUri()).fitCenter().into((ImageView) appInstallHolder.cover);
        } else {
          if (appInstallAd.getImages() != null && !appInstallAd.getImages().isEmpty()) {
            String coverUrl = appInstallAd.getImages().get(0).getUri().toString();
            appInstallHolder.cover.setVisibility(View.VISIBLE);
            // When large images can't be displayed, the cover is loaded at 0.7 of its size.
            if (ImageLoader.canDisplayLargeImages()) {
              Glide.with(context).load(coverUrl).fitCenter().into((ImageView) appInstallHolder.cover);
            } else {
              Glide.with(context).load(coverUrl).fitCenter().sizeMultiplier(0.7f).into((ImageView) appInstallHolder.cover);
            }
          } else {
            appInstallHolder.cover.setVisibility(View.GONE);
          }
        }
      }

      @Override
      public int getItemViewType() {
        // The view type must match the layout the holder was built from, or the casts in
        // onBindViewHolder fail.
        return isCollapsed(context, bundle) ? Constants.ViewTypes.DFP_APP_INSTALL_COLLAPSED : Constants.ViewTypes.DFP_APP_INSTALL;
      }

      @Override
      String getProviderName() {
        return "DFP_APP_INSTALL";
      }
    });
    return nativeAdCarrier;
  }

  private NativeAdCarrier createContentAdCarrier(final Context context, final Bundle bundle, final NativeContentAd contentAd) {
    final NativeAdCarrier nativeAdCarrier = new NativeAdCarrier(context);
    this.contentAd = contentAd;
    nativeAdCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
      @Override
      public void onBindViewHolder(int position, NativeAdViewHolder viewHolder) {
        DFPViewHolder contentAdHolder = (DFPViewHolder) viewHolder;
        // Requires the container to be a NativeContentAdView for the content view types.
        NativeContentAdView contentAdView = (NativeContentAdView) contentAdHolder.container;
        applyItemViewChanges(bundle, contentAdHolder);
        contentAdView.setNativeAd(contentAd);
        contentAdView.setBodyView(contentAdHolder.description);
        contentAdView.setCallToActionView(contentAdHolder.action);
        contentAdView.setHeadlineView(contentAdHolder.title);
        contentAdView.setImageView(contentAdHolder.cover);
        contentAdHolder.title.setText(contentAd.getHeadline());
        contentAdHolder.description.setText(contentAd.getBody());
        contentAdHolder.action.setText(contentAd.getCallToAction());
        // The advertiser view is optional in the layout and is registered only when present.
        if (contentAdHolder.advertiseView != null) {
          contentAdView.setAdvertiserView(contentAdHolder.advertiseView);
          contentAdHolder.advertiseView.setText(contentAd.getAdvertiser());
        }
        // The logo is loaded only when both the view and the asset exist.
        if (contentAdHolder.brandLogo != null && contentAd.getLogo() != null) {
          Glide.with(context).load(contentAd.getLogo().getUri()).fitCenter().into(contentAdHolder.brandLogo);
        }
        // Same cover rule as the expanded app-install layout: the first image is shown at full or
        // 0.7 size, or the cover is hidden when there are no images.
        if (contentAd.getImages() != null && !contentAd.getImages().isEmpty()) {
          String coverUrl = contentAd.getImages().get(0).getUri().toString();
          contentAdHolder.cover.setVisibility(View.VISIBLE);
          if (ImageLoader.canDisplayLargeImages()) {
            Glide.with(context).load(coverUrl).fitCenter().into((ImageView) contentAdHolder.cover);
          } else {
            Glide.with(context).load(coverUrl).fitCenter().sizeMultiplier(0.7f).into((ImageView) contentAdHolder.cover);
          }
        } else {
          contentAdHolder.cover.setVisibility(View.GONE);
        }
      }

      @Override
      public int getItemViewType() {
        return isCollapsed(context, bundle) ? Constants.ViewTypes.DFP_CONTENT_AD_COLLAPSED : Constants.ViewTypes.DFP_CONTENT_AD;
      }

      @Override
      String getProviderName() {
        return "DFP_AD_CONTENT";
      }
    });
    return nativeAdCarrier;
  }


  @Override
  public void onDestroy() {
    // Fields are nulled after destroy, so a second call does nothing.
    if (contentAd != null) {
      contentAd.destroy();
      contentAd = null;
    }
    if (appInstallAd != null) {
      appInstallAd.destroy();
      appInstallAd = null;
    }
  }

  @Override
  public void onPause() {

  }

  @Override
  public void onResume() {

  }

  /**
   * findViewById returns null when a layout lacks these views, which is why binding checks them
   * first.
   */
  public static class DFPViewHolder extends NativeAdViewHolder {
    TextView advertiseView;
    TextView storeView;

    public DFPViewHolder(View v) {
      super(v);
      advertiseView = (TextView) v.findViewById(R.id.ad_advertiser);
      storeView = (TextView) v.findViewById(R.id.ad_storeview);
    }
  }
}
