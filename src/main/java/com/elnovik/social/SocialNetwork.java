/*
 * Contract shared by the Facebook, Twitter and Google wrappers; T is the type of login callback
 * each one takes, and the host must pass activity results to onActivityResult.
 */
package com.elnovik.social;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public interface SocialNetwork<T> {
    void login(Fragment fragment);

    void logout();

    void share(Context context, String quote, String imageUrl, String linkUrl);

    void setLoginCallback(T loginSocialCallback);

    boolean isLoggedIn();

    String getAccessToken();

    String getAccessSecret();

    String getAvatarURL(String id);

    void onActivityResult(int requestCode, int responseCode, Intent intent);

    String getNetworkName();

    String getUsername();

}
