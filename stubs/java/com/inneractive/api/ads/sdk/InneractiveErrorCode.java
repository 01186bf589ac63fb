// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: InneractiveErrorCode.
package com.inneractive.api.ads.sdk;

/**
 * Why an Inneractive ad failed to load.
 */
public enum InneractiveErrorCode {
    NO_FILL
}
