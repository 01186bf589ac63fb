// Stand-in for the MoPub SDK (com.mopub.nativeads), which no registry serves: MoPubNative.
package com.mopub.nativeads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads native ads of one ad unit. A request answers on the main thread: with a plain ad whose
 * texts name the network and the ad unit, or, when setFill(false) is in force, NETWORK_NO_FILL.
 * setFill is the stand-in's test switch for all MoPub ads (native and interstitial).
 */
public class MoPubNative {

    /** Told when a request ends. */
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private static volatile boolean fill = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MoPubNativeNetworkListener listener;
    private MoPubStaticNativeAdRenderer renderer;

    public MoPubNative(Activity activity, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /** Test switch: false makes every following MoPub request (native or interstitial) fail with no fill. */
    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    /** Whether MoPub's ads fill (read by the stand-in's MoPubInterstitial too). */
    public static boolean hasFill() {
        return fill;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    public void makeRequest(RequestParameters requestParameters) {
        final boolean hasFill = fill;
        final boolean wantsTitle = requestParameters.getDesiredAssets().contains(RequestParameters.NativeAdAsset.TITLE);
        final boolean wantsText = requestParameters.getDesiredAssets().contains(RequestParameters.NativeAdAsset.TEXT);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (hasFill) {
                    listener.onNativeLoad(new NativeAd(renderer,
                            wantsTitle ? "MoPub ad " + adUnitId : null,
                            wantsText ? "MoPub ad unit " + adUnitId : null));
                } else {
                    listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
