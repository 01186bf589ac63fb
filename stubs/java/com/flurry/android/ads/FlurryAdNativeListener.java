// Stand-in for the Flurry Ads SDK (com.flurry.android.ads), which no registry serves: FlurryAdNativeListener.
package com.flurry.android.ads;

/**
 * Callbacks of a FlurryAdNative; they arrive on the main thread.
 */
public interface FlurryAdNativeListener {
    void onFetched(FlurryAdNative adNative);

    void onShowFullscreen(FlurryAdNative adNative);

    void onCloseFullscreen(FlurryAdNative adNative);

    void onAppExit(FlurryAdNative adNative);

    void onClicked(FlurryAdNative adNative);

    void onImpressionLogged(FlurryAdNative adNative);

    void onExpanded(FlurryAdNative adNative);

    void onCollapsed(FlurryAdNative adNative);

    void onError(FlurryAdNative adNative, FlurryAdErrorType adErrorType, int errorCode);
}
