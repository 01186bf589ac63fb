// Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves: TwitterException.
package com.twitter.sdk.android.core;

/**
 * A failed Twitter Kit request.
 */
public class TwitterException extends RuntimeException {
}
