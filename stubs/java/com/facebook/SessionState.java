// Stand-in for the Facebook Android SDK's com.facebook.SessionState.
package com.facebook;

public enum SessionState {
    /**
     * Three states only; the SDK also has OPENING, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED and
     * others.
     */
    CREATED, OPENED, CLOSED
}
