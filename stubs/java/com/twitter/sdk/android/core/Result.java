// Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves: Result.
package com.twitter.sdk.android.core;

/**
 * The successful outcome of a request: its data.
 */
public class Result<T> {
    /**
     * Twitter Kit's Result also carries the HTTP response; this stub carries only data.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
