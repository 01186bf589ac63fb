// Stand-in for the Flurry Ads SDK (com.flurry.android.ads), which no registry serves: FlurryAdErrorType.
package com.flurry.android.ads;

/**
 * Stage at which a Flurry ad failed.
 */
public enum FlurryAdErrorType {
    FETCH
}
