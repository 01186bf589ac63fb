// Stand-in for Google Play Services (common API): Status, the status of a Play Services call.
package com.google.android.gms.common.api;

/**
 * Status of a Play Services call; codes of 0 and below are successes.
 */
public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
