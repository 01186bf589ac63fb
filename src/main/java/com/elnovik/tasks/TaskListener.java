package com.elnovik.tasks;

/**
 * Result of an asynchronous request: a value or an error.
 */
public interface TaskListener<T> {
    void onSuccess(T result);

    /**
     * Called instead of onSuccess on failure; no cause is passed.
     */
    void onError();
}
