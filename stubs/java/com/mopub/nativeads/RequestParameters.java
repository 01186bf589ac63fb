// Stand-in for the MoPub SDK (com.mopub.nativeads), which no registry serves: RequestParameters.
package com.mopub.nativeads;

import java.util.EnumSet;

/**
 * Options of a native request: the assets the ad should carry.
 */
public class RequestParameters {

    /** The assets a native ad can carry. */
    public enum NativeAdAsset {
        TITLE, TEXT, ICON_IMAGE, MAIN_IMAGE, CALL_TO_ACTION_TEXT
    }

    private final EnumSet<NativeAdAsset> desiredAssets;

    private RequestParameters(Builder builder) {
        desiredAssets = builder.desiredAssets;
    }

    EnumSet<NativeAdAsset> getDesiredAssets() {
        return desiredAssets;
    }

    /** Builds RequestParameters. */
    public static final class Builder {
        private EnumSet<NativeAdAsset> desiredAssets = EnumSet.allOf(NativeAdAsset.class);

        public Builder() {
        }

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = EnumSet.copyOf(desiredAssets);
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
