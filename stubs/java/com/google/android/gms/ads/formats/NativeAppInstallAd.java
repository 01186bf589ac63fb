// Stand-in for Google Mobile Ads (Play Services ads): NativeAppInstallAd, the native app-install format.
package com.google.android.gms.ads.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain app-install ad whose texts name the network and the ad unit it was loaded for; it has
 * no icon and no images.
 */
public class NativeAppInstallAd extends NativeAd {
    private final String network;
    private final String adUnitId;

    public NativeAppInstallAd(String network, String adUnitId) {
        this.network = network;
        this.adUnitId = adUnitId;
    }

    public CharSequence getHeadline() {
        return network + " app install ad";
    }

    public CharSequence getBody() {
        return network + " ad for " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Install";
    }

    public CharSequence getStore() {
        return "Google Play";
    }

    public NativeAd.Image getIcon() {
        // Always null here, unlike the SDK, whose app-install ads carry an icon.
        return null;
    }

    public List<NativeAd.Image> getImages() {
        return new ArrayList<>();
    }

    public void destroy() {
        // Holds no resources.
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd);
    }
}
