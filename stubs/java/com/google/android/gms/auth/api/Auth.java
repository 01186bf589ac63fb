// Stand-in for Google Sign-In (Play Services auth): Auth, the sign-in API entry points.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Google Sign-In entry points. The stand-in sign-in always picks the stand-in account: the sign-in
 * intent carries its extras, and the same extras in the result intent make a successful result.
 */
public class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    public static class GoogleSignInApi {
        public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
        public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.EXTRA_ID";
        public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.EXTRA_DISPLAY_NAME";
        public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.EXTRA_ID_TOKEN";

        /** The stand-in account that every sign-in picks. */
        public static final String ACCOUNT_ID = "100000000000000000001";
        public static final String ACCOUNT_DISPLAY_NAME = "Google User";
        public static final String ACCOUNT_ID_TOKEN = "stand-in-google-id-token";

        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent(ACTION_SIGN_IN);
            intent.putExtra(EXTRA_ID, ACCOUNT_ID);
            intent.putExtra(EXTRA_DISPLAY_NAME, ACCOUNT_DISPLAY_NAME);
            // Sent whatever the options ask; the SDK gives an ID token only after requestIdToken.
            intent.putExtra(EXTRA_ID_TOKEN, ACCOUNT_ID_TOKEN);
            return intent;
        }

        /** A result intent without the account extras (e.g. a cancelled sign-in) is a failure. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra(EXTRA_ID)) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                    data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN)));
        }

        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            // Always succeeds and changes nothing here, unlike the SDK's revocation.
            return new PendingResult<>(new Status(0));
        }
    }
}
