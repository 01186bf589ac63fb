// Stand-in for Google Sign-In (Play Services auth): GoogleSignInResult, the outcome of a sign-in.
package com.google.android.gms.auth.api.signin;

/**
 * Outcome of a sign-in: successful when it carries an account.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
