// Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves: SessionManager.
package com.twitter.sdk.android.core;

/**
 * Holds the active session of this process.
 */
public class SessionManager<T> {
    /**
     * Held in memory only, unlike Twitter Kit, which persists the active session across restarts.
     */
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
