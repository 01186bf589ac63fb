// Stand-in for Google Mobile Ads (Play Services ads): MediationAdRequest, the mediation request data.
package com.google.android.gms.ads.mediation;

/**
 * Request data handed to a custom event; the app always passes null.
 */
public interface MediationAdRequest {
}
