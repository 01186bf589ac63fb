// Stand-in for Google Mobile Ads (Play Services ads): AdRequest, an AdMob ad request.
package com.google.android.gms.ads;

/**
 * An AdMob ad request. Every Play ads load (AdMob and DFP, interstitial, banner and native) answers
 * with an ad, or with ERROR_CODE_NO_FILL while a test has switched the network off with
 * {@link #setFill(boolean)}.
 */
public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private static boolean fill = true;

    /** Test switch: false makes every Play ads load fail with ERROR_CODE_NO_FILL; true (the default) fills. */
    public static void setFill(boolean fill) {
        AdRequest.fill = fill;
    }

    public static boolean isFill() {
        return fill;
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
