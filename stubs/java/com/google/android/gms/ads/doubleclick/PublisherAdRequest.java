// Stand-in for Google Mobile Ads (Play Services ads): PublisherAdRequest, a DFP ad request.
package com.google.android.gms.ads.doubleclick;

/**
 * A DFP ad request. Whether loads fill is switched for all Play ads by AdRequest.setFill.
 */
public class PublisherAdRequest {

    /**
     * Request options only matter to the ad server (manual impressions, test devices), so the
     * builder keeps none of them.
     */
    public static class Builder {

        public Builder() {
        }

        public Builder setManualImpressionsEnabled(boolean manualImpressionsEnabled) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
