// Stand-in for Google Mobile Ads (Play Services ads): NativeAdOptions, native ad load options.
package com.google.android.gms.ads.formats;

/**
 * Native ad load options. The stand-in ads carry no image assets, so the options change nothing.
 */
public class NativeAdOptions {

    public static class Builder {

        public Builder() {
        }

        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            // Ignored here, unlike the SDK, which then skips downloading images.
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
