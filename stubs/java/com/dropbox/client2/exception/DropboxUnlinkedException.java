// Stand-in for the Dropbox SDK's com.dropbox.client2.exception.DropboxUnlinkedException: the
// session holds no access token.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException() {
        super("session is not linked");
    }
}
