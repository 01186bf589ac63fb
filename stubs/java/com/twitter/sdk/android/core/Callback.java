// Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves: Callback.
package com.twitter.sdk.android.core;

/**
 * Receives the outcome of a Twitter Kit request, such as a sign-in.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
