package com.elnovik.utilities;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Builds the app's DFP ad requests.
 */
public class DFPUtility {

    /**
     * A request builder for the app; callers add their own settings and build it.
     */
    public static PublisherAdRequest.Builder configureRequest() {
        // A fresh builder on every call, so one caller's settings never reach another's request.
        return new PublisherAdRequest.Builder();
    }
}
