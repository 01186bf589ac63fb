// Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves: TwitterAuthConfig.
package com.twitter.sdk.android.core;

/**
 * The app's OAuth consumer key and secret.
 */
public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    /**
     * Twitter Kit throws on a null consumer key or secret; this stub accepts them.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }
}
