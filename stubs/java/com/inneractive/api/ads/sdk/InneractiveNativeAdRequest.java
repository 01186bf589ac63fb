// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: InneractiveNativeAdRequest.
package com.inneractive.api.ads.sdk;

/**
 * A request for a native ad of one app id; the setters chain.
 */
public class InneractiveNativeAdRequest {

    /** Which kinds of ad the request accepts. */
    public enum Mode {
        NATIVE_AD_IMAGE_ONLY, NATIVE_AD_VIDEO_ONLY
    }

    /** Whether an asset must be present. */
    public enum NativeAssetMode {
        OPTIONAL
    }

    final String appId;
    private boolean isInFeed;
    private Mode mode;
    private NativeAssetMode descriptionAssetMode;
    private NativeAssetMode titleAssetMode;
    private int mainAssetMinWidth;
    private int mainAssetMinHeight;

    public InneractiveNativeAdRequest(String appId) {
        this.appId = appId;
    }

    public InneractiveNativeAdRequest setIsInFeed(boolean isInFeed) {
        this.isInFeed = isInFeed;
        return this;
    }

    public InneractiveNativeAdRequest setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public InneractiveNativeAdRequest setDescriptionAssetMode(NativeAssetMode descriptionAssetMode) {
        this.descriptionAssetMode = descriptionAssetMode;
        return this;
    }

    public InneractiveNativeAdRequest setTitleAssetMode(NativeAssetMode titleAssetMode) {
        this.titleAssetMode = titleAssetMode;
        return this;
    }

    public InneractiveNativeAdRequest setMainAssetMinSize(int width, int height) {
        this.mainAssetMinWidth = width;
        this.mainAssetMinHeight = height;
        return this;
    }
}
