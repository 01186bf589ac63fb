// Stand-in for Google Mobile Ads (Play Services ads): CustomEventBannerListener, custom-event banner callbacks.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/**
 * Callbacks a banner custom event sends about its ad.
 */
public interface CustomEventBannerListener {

    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onAdLeftApplication();
}
