// Stand-in for the Dropbox SDK's com.dropbox.client2.DropboxAPI. The app folder on Dropbox's
// server is stood in for by the local folder <stubs.dir>/dropbox (stubs.dir defaults to
// java.io.tmpdir).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DropboxAPI<SESS_T extends Session> {
    private static int revisions = 0;

    /**
     * Only rev is filled in here; the SDK's Entry also carries the file's metadata, such as path
     * and size.
     */
    public static class Entry {
        public String rev;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public static File appFolder() {
        return new File(System.getProperty("stubs.dir", System.getProperty("java.io.tmpdir")), "dropbox");
    }

    /**
     * Stores length bytes of the stream as path in the app folder, replacing a file there, and
     * answers the new revision. length, parentRev and listener (a ProgressListener in the SDK) are unused.
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException();
        }
        try {
            File f = new File(appFolder(), path);
            f.getParentFile().mkdirs();
            Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
        Entry e = new Entry();
        synchronized (DropboxAPI.class) {
            e.rev = Integer.toHexString(++revisions);
        }
        return e;
    }
}
