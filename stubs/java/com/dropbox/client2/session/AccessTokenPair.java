// Stand-in for the Dropbox SDK's com.dropbox.client2.session.AccessTokenPair: a linked user's token.
package com.dropbox.client2.session;

public class AccessTokenPair {
    public final String key, secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
