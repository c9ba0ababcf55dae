// Stand-in for the Facebook Android SDK's com.facebook.Session: sign-in needs no UI or network,
// opening for publish opens the session at once and calls back on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {
    private static Session activeSession;
    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {}

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {}

        /**
         * Ignores the permissions, unlike the SDK's OpenRequest, which keeps them so that login
         * asks the user to grant them.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** The user signs in and grants the permissions at once. */
    public void openForPublish(final OpenRequest request) {
        state = SessionState.OPENED;
        if (request.callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> request.callback.call(this, state, null));
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    /** No login activity is ever started, so there is no result to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        // Only sets the state, unlike the SDK, which also clears the cached token.
        state = SessionState.CLOSED;
    }
}
