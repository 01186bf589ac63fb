/*
 * Signs in with Google through a GoogleApiClient and keeps the result in shared preferences. login
 * builds a client auto-managed by the fragment's activity and starts the sign-in screen from that
 * activity. That activity must therefore pass its result to onActivityResult, which stores the ID
 * token, display name and account id, sets the in-memory flag and notifies the callback.
 * isLoggedIn reads that flag, seeded at construction from the stored token. logout clears the
 * stored values and revokes access if a client exists, and onStop releases the client from auto
 * management.
 */
package com.elnovik.social;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

import static com.elnovik.utilities.LogUtils.LOGD;
import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGI;

public class GoogleSocial implements SocialNetwork<GoogleSocial.OnLoggedInListener>, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code for the sign-in screen; onActivityResult ignores any other code.
     */
    private static final int RC_SIGN_IN = 9091;
    private static final String TAG = GoogleSocial.class.getCanonicalName();
    private OnLoggedInListener callback;
    /**
     * Set from the stored token in the constructor, to true by a sign-in that yields an ID token,
     * and to false by logout.
     */
    private boolean isLoggedIn = false;
    private GoogleApiClient googleApiClient;
    /**
     * Held only for the avatar URL; null until setApiKey is called.
     */
    private String apiKey;

    public GoogleSocial() {
        // A token stored by an earlier session counts as logged in without contacting Google.
        isLoggedIn = !TextUtils.isEmpty(getAccessToken());
    }

    @Override
    public void login(Fragment fragment) {
        if (callback == null)
            throw new IllegalStateException("Must call setLoginCallback() before login()");
        try {

            // Asks for an ID token scoped to the web client id from resources, plus the email
            // address.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(fragment.getString(R.string.google_web_client_id))
                    .requestEmail()
                    .build();
            // enableAutoManage ties the client to the fragment's activity. onStop releases it
            // through stopAutoManage; an earlier client still managed under the same id is
            // released first.
            if (googleApiClient != null) {
                googleApiClient.stopAutoManage(fragment.getActivity());
            }
            GoogleApiClient.Builder googleApiClientBuilder =
                    new GoogleApiClient.Builder(fragment.getContext())
                            .enableAutoManage(fragment.getActivity(),
                                    1 /* clientId */,
                                    this)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso);
            googleApiClient = googleApiClientBuilder.build();
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            // Started from the activity rather than the fragment, so the result reaches the
            // activity's onActivityResult.
            fragment.getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
        } catch (Exception e) {
            // Any failure is only logged; the callback is not invoked and isLoggedIn is unchanged.
            LOGI(TAG, "Could not signin to google");
        }
    }

    @Override
    public void logout() {
        isLoggedIn = false;
        SharedPreference.removeKey("googleToken");
        SharedPreference.removeKey("googleDisplayName");
        SharedPreference.removeKey("googleUseId");
        // The client only exists once login() has run in this process
        if (googleApiClient == null)
            return;
        // Revocation runs asynchronously and only its success is logged; local state is already
        // cleared either way.
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess())
                            LOGI(TAG, "revokeAccess succeded");
                    }
                });
    }

    /**
     * Sharing does nothing for this network.
     */
    @Override
    public void share(Context context, String quote, String imageUrl, String linkUrl) {

    }

    @Override
    public void setLoginCallback(OnLoggedInListener loginSocialCallback) {
        callback = loginSocialCallback;
    }


    @Override
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    @Override
    public String getAccessToken() {
        return SharedPreference.readString("googleToken", "");
    }

    @Override
    public String getAccessSecret() {
        return "";
    }

    @Override
    public String getAvatarURL(String userId) {
        // userId and apiKey fill the first and second placeholders, in that order.
        return String.format("https://www.googleapis.com/plus/v1/people/%1$s?fields=image&key=%2$s", userId, apiKey);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            // On success the callback fires even when the account or its ID token is missing; in
            // that case nothing is stored and isLoggedIn stays as it was.
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null && !TextUtils.isEmpty(acct.getIdToken())) {
                    LOGD(TAG, "Logged in :" + acct.getDisplayName());
                    SharedPreference.writeString("googleToken", acct.getIdToken());
                    SharedPreference.writeString("googleDisplayName", acct.getDisplayName());
                    SharedPreference.writeString("googleUseId", acct.getId());
                    isLoggedIn = true;

                }
                callback.onLoggedIn();
            } else {
                // A failed or cancelled sign-in is only logged; the callback is not called.
                LOGI(TAG, "not successful or user signed out");
            }

        }
    }

    @Override
    public String getNetworkName() {
        return "Google";
    }

    @Override
    public String getUsername() {
        return SharedPreference.readString("googleDisplayName", "");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        LOGE("GoogleSocial", connectionResult.getErrorMessage());
    }

    /**
     * Call from the activity's onStop with the same activity login used, so the auto-managed
     * client is released.
     */
    public void onStop(AppCompatActivity activity) {
        if (googleApiClient!=null){
            googleApiClient.stopAutoManage(activity);
        }

    }

    public String getUserId() {
        // Reads the account id stored under the same key that onActivityResult writes.
        return SharedPreference.readString("googleUseId", "");
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public interface OnLoggedInListener {
        void onLoggedIn();
    }
}
