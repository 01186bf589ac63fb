// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: AdError.
package com.facebook.ads;

/**
 * An error reported to AdListener.onError / NativeAdsManager.Listener.onAdError.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No Fill");
    public static final AdError INTERNAL_ERROR = new AdError(2001, "Internal Error");

    private final int errorCode;
    private final String errorMessage;

    private AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorMessage;
    }
}
