/*
 * Wraps the Twitter SDK's TwitterAuthClient for login and reads all account state live from the
 * SDK's active session, storing nothing itself. login requires the callback to be set and the
 * activity to pass its results to onActivityResult. getAuthHeaderValue signs an OAuth Echo request
 * for the users/show URL that getAvatarURL builds.
 */
package com.elnovik.social;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Map;

public class TwitterSocial implements SocialNetwork<Callback<TwitterSession>> {
    private Callback<TwitterSession> mCallback;
    private TwitterAuthClient mAuthClient;

    public TwitterSocial() {
        mAuthClient = new TwitterAuthClient();
    }

    @Override
    public void login(Fragment fragment) {
        if (mCallback == null)
            throw new IllegalStateException("Must call setLoginCallback() before login()");
        // The callback receives the session; in this app SocialManager stores its token.
        mAuthClient.authorize(fragment.getActivity(), mCallback);
    }

    @Override
    public void logout() {
        // Clears the SDK's sessions; preference values written at login are left in place.
        TwitterCore.getInstance().logOut();
    }

    /**
     * Sharing does nothing for this network.
     */
    @Override
    public void share(Context context, String quote, String imageUrl, String linkUrl) {

    }

    @Override
    public void setLoginCallback(Callback<TwitterSession> loginSocialCallback) {
        mCallback = loginSocialCallback;
    }
    @Override
    public boolean isLoggedIn() {
        // True only with an active session whose token is non-empty and unexpired.
        return !TextUtils.isEmpty(getAccessToken()) && !TextUtils.isEmpty(getAccessToken()) && !getAuthToken().isExpired();
    }

    @Override
    public String getAccessToken() {
        // Null, not empty, when there is no active session.
        return getAuthToken() != null ? getAuthToken().token : null;
    }

    @Override
    public String getAccessSecret() {
        return getAuthToken().secret;
    }

    @Override
    public String getAvatarURL(String userId) {
        return String.format("https://api.twitter.com/1.1/users/show.json?user_id=%1$s", userId);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        mAuthClient.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Null when the SDK has no active session.
     */
    private TwitterAuthToken getAuthToken() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        TwitterAuthToken authToken = null;
        if (session != null) {
            authToken = session.getAuthToken();
        }
        return authToken;
    }

    @Override
    public String getNetworkName() {
        return "Twitter";
    }

    @Override
    public String getUsername() {
        if (isLoggedIn()) {
            TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
            return twitterSession.getUserName();
        }
        return "";
    }

    public String getAuthHeaderValue(String userId) {
        // Checks the singleton's instance, whose state comes from the same SDK session as this
        // one.
        if (SocialManager.getInstance().getTwitterSocial().isLoggedIn()) {
            OAuthSigning oAuthSigning = new OAuthSigning(TwitterCore.getInstance().getAuthConfig(),
                    TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken());
            // Signs a GET to exactly the avatar URL with no extra parameters, so the header fits
            // only that request.
            Map<String, String> echoHeaders = oAuthSigning.getOAuthEchoHeaders("GET", getAvatarURL(userId), null);
            // The header value is the echo headers' credentials authorization entry, whatever the
            // map's iteration order.
            String authHeaderValue = "";
            for (Map.Entry<String, String> header : echoHeaders.entrySet()) {
                if ("X-Verify-Credentials-Authorization".equals(header.getKey())) {
                    authHeaderValue = header.getValue();
                }
            }
            return authHeaderValue;
        }
        // Null when not logged in, whereas a signed map lacking the entry yields an empty string.
        return null;
    }
}
