/*
 * Central, lazily created singleton that owns one instance of each network, registers itself as
 * the login callback for all three, and relays each successful login to the registered
 * SocialListeners. Facebook and Twitter results are handled here: the Facebook token and the
 * Twitter token, secret and user name are written to shared preferences before listeners run.
 * Google results are stored by GoogleSocial, which then calls onLoggedIn here. Cancelled and
 * failed logins notify no listener.
 */
package com.elnovik.social;

import android.support.v7.app.AppCompatActivity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.elnovik.utilities.SharedPreference;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGI;

public class SocialManager extends Callback<TwitterSession> implements FacebookCallback<LoginResult>, GoogleSocial.OnLoggedInListener {
    private static final String TAG = SocialManager.class.getSimpleName();
    private static SocialManager mInstance = null;
    /**
     * add does not check for duplicates, so a listener added twice is notified twice; remove drops
     * one occurrence per call.
     */
    private ArrayList<SocialListener> mSocialListeners = new ArrayList<>();
    private FacebookSocial mFacebookSocial;
    private TwitterSocial mTwitterSocial;
    private GoogleSocial googleSocial;

    public static SocialManager getInstance() {
        if (mInstance == null) {
            // Created on first use; the constructor wires the callbacks, so login on any network
            // may be called once this exists.
            mInstance = new SocialManager();
        }
        return mInstance;
    }

    private SocialManager() {
        mFacebookSocial = new FacebookSocial();
        mTwitterSocial = new TwitterSocial();
        googleSocial = new GoogleSocial();
        mFacebookSocial.setLoginCallback(this);
        mTwitterSocial.setLoginCallback(this);
        googleSocial.setLoginCallback(this);
    }

    public boolean isGoogleLoggedIn(){
        return googleSocial.isLoggedIn();
    }

    @Override
    public void onLoggedIn() {
        LOGI(TAG, "Logged in to Google successfully");
        // Listeners must not add or remove listeners from inside the callback, since the for-each
        // over the ArrayList would then throw ConcurrentModificationException. Null entries are
        // skipped.
        for (SocialListener socialListener : mSocialListeners) {
            if (socialListener != null)
                socialListener.onLoggedIn(googleSocial);
        }

    }

    public interface SocialListener {
        void onLoggedIn(SocialNetwork socialNetwork);
        void onLoggedOut(SocialNetwork socialNetwork);
    }

    public void addSocialListener(SocialListener socialListener) {
        mSocialListeners.add(socialListener);
    }

    public void removeSocialListener(SocialListener socialListener) {
        mSocialListeners.remove(socialListener);
    }

    public Profile getFacebookProfile() {
        return Profile.getCurrentProfile();
    }

    public boolean isFacebookLoggedIn() {
        return mFacebookSocial.isLoggedIn();
    }

    public boolean isTwitterLoggedIn() {
        return mTwitterSocial.isLoggedIn();
    }

    public FacebookSocial getFacebookSocial() {
        return mFacebookSocial;
    }

    public TwitterSocial getTwitterSocial() {
        return mTwitterSocial;
    }

    public GoogleSocial getGoogleSocial(){
        return googleSocial;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The preference key matches the one FacebookSocial reads in getAccessToken and clears in
        // logout.
        SharedPreference.writeString("facebookAccessToken", loginResult.getAccessToken().getToken());
        // One-shot tracker: it sets the next profile the SDK reports as current, then stops, so
        // FacebookSocial.isLoggedIn can turn true once the profile arrives.
        final ProfileTracker profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Profile.setCurrentProfile(currentProfile);
                this.stopTracking();
            }
        };
        profileTracker.startTracking();
        LOGI(TAG, "Logged in to Facebook successfully");
        for (SocialListener socialListener : mSocialListeners) {
            if (socialListener != null)
                socialListener.onLoggedIn(mFacebookSocial);
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException exception) {
    }

    @Override
    public void success(Result<TwitterSession> result) {
        // Stored for other code under these keys; TwitterSocial itself reads the SDK's active
        // session instead.
        SharedPreference.writeString("twitter_token", result.data.getAuthToken().token);
        SharedPreference.writeString("twitter_secret", result.data.getAuthToken().secret);
        SharedPreference.writeString("twitter_user", result.data.getUserName());
        LOGI(TAG, "Logged in to Twitter successfully");
        for (SocialListener socialListener : mSocialListeners) {
            if (socialListener != null)
                socialListener.onLoggedIn(mTwitterSocial);
        }
    }

    @Override
    public void failure(TwitterException exception) {
        LOGI(TAG, "Error signing in to Twitter, make sure to override onActivityResult on the activity sign in is called");
        LOGE(TAG, exception.getMessage());
    }

    public void onStop(AppCompatActivity activity){
        // Only the Google client is tied to the activity, so only it is released.
        googleSocial.onStop(activity);
    }

}
