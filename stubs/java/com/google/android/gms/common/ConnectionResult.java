// Stand-in for Google Play Services (common): ConnectionResult, the outcome of a Play Services connection.
package com.google.android.gms.common;

/**
 * Outcome of a Play Services connection or availability check.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;
    private final String errorMessage;

    public ConnectionResult(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
