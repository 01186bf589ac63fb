// Stand-in for Google Play Services (common API): PendingResult, the result of a Play Services call.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of a Play Services call; the stand-in calls complete at once, so await() returns the
 * result and a callback gets it on the main thread.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        // Never blocks; the SDK's await throws on the main thread.
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
