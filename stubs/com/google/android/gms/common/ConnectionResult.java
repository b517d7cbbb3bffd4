/*
 * Stand-in for Google Play services' ConnectionResult (Play services is a host app that is not
 * here): the reason a GoogleApiClient could not connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
