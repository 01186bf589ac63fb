// Stand-in for Google Mobile Ads (Play Services ads): NativeAd, the supertype of the native ad formats.
package com.google.android.gms.ads.formats;

import android.net.Uri;

/**
 * Supertype of the native ad formats.
 */
public abstract class NativeAd {

    /** An image asset of a native ad. */
    public abstract static class Image {

        public abstract Uri getUri();
    }
}
