// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: InterstitialAdListener.
package com.facebook.ads;

/**
 * AdListener of an InterstitialAd, with its display callbacks.
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
