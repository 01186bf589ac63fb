// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: InneractiveAdView.
package com.inneractive.api.ads.sdk;

/**
 * The ad view named by two interstitial callbacks; the stand-in never makes one.
 */
public class InneractiveAdView {
}
