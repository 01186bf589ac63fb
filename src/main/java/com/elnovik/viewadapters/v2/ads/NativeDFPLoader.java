/*
 * Wraps one PublisherAdView banner, using the app's DFP native unit, as a NativeAdLoader with
 * manual impressions. The ad listener doubles as a state marker: it is set on the first loadAd and
 * cleared by destroy. As a result, repeat loads are ignored, and destroy acts only on a view that
 * was loaded.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.DFPUtility;

public class NativeDFPLoader implements NativeAdLoader {
  PublisherAdView adView;

  public NativeDFPLoader(Context context) {
    adView = new PublisherAdView(context);
    adView.setAdUnitId(ElnoVikApplication.getDFPNativeUnitID());
    adView.setAdSizes(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.SMART_BANNER);
  }

  @Override
  public void loadAd(AdListener adListener) {
    if (adView.getAdListener() == null) {
      adView.setAdListener(adListener);
      PublisherAdRequest.Builder builder = DFPUtility.configureRequest();
      // With manual impressions on, an impression is counted only when recordManualImpression is
      // called.
      builder.setManualImpressionsEnabled(true);
      adView.loadAd(builder.build());
    }
  }

  @Override
  public void setAdType(int adType) {
  }

  @Override
  public void recordManualImpression() {
    adView.recordManualImpression();
  }

  @Override
  public boolean hasReachedNetworkCapLimit() {
    return false;
  }

  @Override
  public void destroy() {
    if (adView.getAdListener() != null) {
      adView.setAdListener(null);
      adView.destroy();
    }
  }

  @Override
  public View getAdView() {
    return adView;
  }
}
