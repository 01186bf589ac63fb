// Stand-in for the MoPub SDK (com.mopub.nativeads), which no registry serves: NativeErrorCode.
package com.mopub.nativeads;

/**
 * Why a native request failed.
 */
public enum NativeErrorCode {
    NETWORK_NO_FILL
}
