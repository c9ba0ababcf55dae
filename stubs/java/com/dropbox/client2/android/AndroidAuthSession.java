// Stand-in for the Dropbox SDK's com.dropbox.client2.android.AndroidAuthSession. Sign-in needs no
// UI or network: startAuthentication completes at once (the user allows the app), and the app
// takes the result in onResume, as it does on return from Dropbox's sign-in screen
// (authenticationSuccessful, finishAuthentication, getAccessTokenPair).
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
    private AccessTokenPair token;     // set while linked
    private AccessTokenPair signedIn;  // issued by a sign-in, not yet taken by finishAuthentication

    /**
     * App keys and access type are ignored here, while the SDK's session keeps them for signing
     * requests.
     */
    public AndroidAuthSession(AppKeyPair appKeys, AccessType type) {}

    /**
     * The context is unused and no activity starts; the issued pair is random.
     */
    public void startAuthentication(Context context) {
        signedIn = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    /** True after a sign-in, or while a token pair is set. */
    public boolean authenticationSuccessful() {
        return signedIn != null || token != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (signedIn == null && token == null) {
            throw new IllegalStateException("no sign-in to finish");
        }
        if (signedIn != null) {
            token = signedIn;
            signedIn = null;
        }
    }

    public AccessTokenPair getAccessTokenPair() {
        return token;
    }

    public void setAccessTokenPair(AccessTokenPair token) {
        this.token = token;
    }

    @Override
    public boolean isLinked() {
        return token != null;
    }

    public void unlink() {
        token = null;
        signedIn = null;
    }
}
