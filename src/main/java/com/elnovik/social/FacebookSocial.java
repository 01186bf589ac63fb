/*
 * Adapts the Facebook SDK's login and link-share dialog to SocialNetwork. One CallbackManager,
 * created in the constructor, receives both login and share results, so the host activity must
 * forward its results through onActivityResult. The login and share callbacks must be set first,
 * or login and share throw IllegalStateException. The access token returned by getAccessToken
 * lives in shared preferences, written by the login callback and cleared by logout, while
 * isLoggedIn asks the SDK directly.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.elnovik.utilities.SharedPreference;

import java.util.Collections;
import java.util.List;

public class FacebookSocial implements SocialNetwork<FacebookCallback<LoginResult>> {
    CallbackManager mCallbackManager;
    FacebookCallback<LoginResult> mCallback;
    FacebookCallback<Sharer.Result> mShareCallback;

    public FacebookSocial() {
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void login(Fragment fragment) {
        if (mCallback == null)
            throw new IllegalStateException("Must call setLoginCallback() before login()");
        // Registering on each call attaches the current mCallback to the shared manager before the
        // login screen opens.
        LoginManager.getInstance().registerCallback(mCallbackManager, mCallback);
        List<String> permissionNeeds = Collections.singletonList("public_profile");
        LoginManager.getInstance().logInWithReadPermissions(fragment, permissionNeeds);
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
        // Overwrites the stored token with an empty string rather than removing the key, so
        // getAccessToken returns empty afterwards.
        SharedPreference.writeString("facebookAccessToken", "");
    }

    @Override
    public void share(Context context, String quote, String imageUrl, String linkUrl) {
        if (mShareCallback == null)
            throw new IllegalStateException("Must call setShareCallback() before share()");

        // Title, URL and image come from quote, linkUrl and imageUrl respectively.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(quote)
                .setContentUrl(Uri.parse(linkUrl))
                .setImageUrl(Uri.parse(imageUrl))
                .build();
        // context must be an Activity; any other context throws ClassCastException here.
        ShareDialog shareDialog = new ShareDialog((Activity) context);
        shareDialog.registerCallback(mCallbackManager, mShareCallback);
        shareDialog.show(content);
    }

    @Override
    public void setLoginCallback(FacebookCallback<LoginResult> loginSocialCallback) {
        mCallback = loginSocialCallback;
    }

    public void setShareCallback(FacebookCallback<Sharer.Result> shareCallback) {
        mShareCallback = shareCallback;
    }

    @Override
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        // A valid, unexpired token alone is not enough: a missing current profile also yields
        // false.
        return accessToken != null && profile != null && !TextUtils.isEmpty(accessToken.getToken()) && !accessToken.isExpired();
    }

    @Override
    public String getAccessToken() {
        // Reads the preference copy, not the SDK token, so it can differ from what isLoggedIn
        // checks.
        return SharedPreference.readString("facebookAccessToken", "");
    }

    @Override
    public String getAccessSecret() {
        return "";
    }

    @Override
    public String getAvatarURL(String userId) {
        // Example: userId 42 gives the graph picture URL for user 42 at 128 by 128 pixels.
        return String.format("https://graph.facebook.com/%1$s/picture?width=128&height=128", userId);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        mCallbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public String getNetworkName() {
        return "Facebook";
    }

    @Override
    public String getUsername() {
        Profile profile = Profile.getCurrentProfile();
        return isLoggedIn() && profile != null ? profile.getName() : "";
    }
}
