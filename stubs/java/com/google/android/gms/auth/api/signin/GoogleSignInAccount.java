// Stand-in for Google Sign-In (Play Services auth): GoogleSignInAccount, a signed-in account.
package com.google.android.gms.auth.api.signin;

/**
 * A signed-in Google account: id, display name and ID token.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String idToken;

    public GoogleSignInAccount(String id, String displayName, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }
}
