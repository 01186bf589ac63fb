package com.elnovik.tasks;

/**
 * Outcome of an asynchronous request that gives no value.
 */
public interface EmptyTaskListener {
    void onSuccess();

    /**
     * Called instead of onSuccess when the request fails; no cause is passed.
     */
    void onError();
}
