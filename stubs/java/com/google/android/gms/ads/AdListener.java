// Stand-in for Google Mobile Ads (Play Services ads): AdListener, the ad event callbacks.
package com.google.android.gms.ads;

/**
 * Ad event callbacks with empty bodies; subclasses override the events they need.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
