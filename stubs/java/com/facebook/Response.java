// Stand-in for the Facebook Android SDK's com.facebook.Response: the outcome of one request.
package com.facebook;

public class Response {
    private final Exception error;

    Response(Exception error) {
        this.error = error;
    }

    /** Null when the request succeeded. */
    public Exception getError() {
        return error;
    }
}
