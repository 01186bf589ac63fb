// Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves: TwitterAuthToken.
package com.twitter.sdk.android.core;

/**
 * An OAuth 1.0a user token and its secret.
 */
public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /** OAuth 1.0a user tokens do not expire. */
    public boolean isExpired() {
        return false;
    }
}
