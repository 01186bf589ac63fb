// Stand-in for the MoPub SDK (com.mopub.mobileads), which no registry serves: MoPubErrorCode.
package com.mopub.mobileads;

/**
 * Why an interstitial failed to load.
 */
public enum MoPubErrorCode {
    NETWORK_NO_FILL
}
