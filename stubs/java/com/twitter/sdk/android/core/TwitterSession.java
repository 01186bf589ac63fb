// Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves: TwitterSession.
package com.twitter.sdk.android.core;

/**
 * A signed-in Twitter user: token, id and screen name.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    /**
     * Twitter Kit rejects a null auth token here; this stub keeps it.
     */
    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
