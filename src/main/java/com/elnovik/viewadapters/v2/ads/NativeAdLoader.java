/*
 * Network-specific loading behind NativeAd: set a placement type, load with a Play Services
 * AdListener, report manual impressions, expose the ad view and release it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;

public interface NativeAdLoader {
    void setAdType(int adType);

    void loadAd(AdListener adListener);

    void recordManualImpression();

    void destroy();

    View getAdView();

    boolean hasReachedNetworkCapLimit();
}
