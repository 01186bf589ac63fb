// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: AdListener.
package com.facebook.ads;

/**
 * Load and click callbacks of an ad; they arrive on the main thread.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
