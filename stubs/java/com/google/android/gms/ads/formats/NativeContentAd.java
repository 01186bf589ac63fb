// Stand-in for Google Mobile Ads (Play Services ads): NativeContentAd, the native content format.
package com.google.android.gms.ads.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain content ad whose texts name the network and the ad unit it was loaded for; it has no
 * logo and no images.
 */
public class NativeContentAd extends NativeAd {
    private final String network;
    private final String adUnitId;

    public NativeContentAd(String network, String adUnitId) {
        this.network = network;
        this.adUnitId = adUnitId;
    }

    public CharSequence getHeadline() {
        return network + " content ad";
    }

    public CharSequence getBody() {
        return network + " ad for " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Learn more";
    }

    public CharSequence getAdvertiser() {
        return network;
    }

    public NativeAd.Image getLogo() {
        return null;
    }

    public List<NativeAd.Image> getImages() {
        return new ArrayList<>();
    }

    public void destroy() {
        // Holds no resources.
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd contentAd);
    }
}
