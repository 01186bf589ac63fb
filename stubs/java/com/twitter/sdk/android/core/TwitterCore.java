// Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves: TwitterCore.
package com.twitter.sdk.android.core;

/**
 * The Twitter Kit singleton: the app's consumer config and the session manager. The app sets no
 * consumer key of its own, so the stand-in holds a stand-in key and secret.
 */
public class TwitterCore {
    private static TwitterCore instance;

    private final TwitterAuthConfig authConfig = new TwitterAuthConfig("standin-consumer-key", "standin-consumer-secret");
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    private TwitterCore() {
    }

    /**
     * Twitter Kit throws here unless initialized first; this stub creates itself on demand.
     */
    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    /** Signs the user out: the active session is dropped. */
    public void logOut() {
        sessionManager.clearActiveSession();
    }
}
