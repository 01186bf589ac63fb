// Stand-in for Google Play Services (common API): ResultCallback, the receiver of a PendingResult.
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult.
 */
public interface ResultCallback<R> {

    void onResult(R result);
}
