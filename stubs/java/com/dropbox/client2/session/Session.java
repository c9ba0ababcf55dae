// Stand-in for the Dropbox SDK's com.dropbox.client2.session.Session.
package com.dropbox.client2.session;

public interface Session {
    /**
     * Only APP_FOLDER here; the SDK's AccessType also has DROPBOX.
     */
    enum AccessType { APP_FOLDER }

    boolean isLinked();
}
