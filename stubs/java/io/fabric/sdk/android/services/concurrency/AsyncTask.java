// Stand-in for Fabric (io.fabric.sdk.android.services.concurrency.AsyncTask), which no registry serves.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;

/**
 * Fabric's AsyncTask; the app uses only its thread pool, as the executor of android.os.AsyncTask
 * tasks. The stand-in's pool is android.os.AsyncTask's own.
 */
public abstract class AsyncTask {
    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
}
