// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: InneractiveNativeAdFactory.
package com.inneractive.api.ads.sdk;

import android.content.Context;

/**
 * Makes native ad objects. setFill is the stand-in's test switch for all Inneractive ads (native
 * and interstitial): with fill off every request fails with NO_FILL.
 */
public class InneractiveNativeAdFactory {
    private static volatile boolean fill = true;

    public static InneractiveNativeAd createNativeAd(Context context) {
        return new InneractiveNativeAd();
    }

    /** Test switch: false makes every following Inneractive request (native or interstitial) fail with no fill. */
    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    static boolean hasFill() {
        return fill;
    }
}
