// Stand-in for the Facebook Android SDK's com.facebook.Request. The Graph server is stood in for
// by a local folder: an upload copies the file to <stubs.dir>/facebook (stubs.dir defaults to
// java.io.tmpdir), which is what the server keeps of it.
package com.facebook;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final File file;
    final Callback callback;

    private Request(Session session, File file, Callback callback) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.session = session;
        this.file = file;
        this.callback = callback;
    }

    public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        return new Request(session, file, callback);
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        return new Request(session, file, callback);
    }

    /** Folder of the Graph server stand-in. */
    public static File graphFolder() {
        return new File(System.getProperty("stubs.dir", System.getProperty("java.io.tmpdir")), "facebook");
    }

    /** Sends the upload; blocks, so it runs off the main thread. */
    Response executeAndWait() {
        try {
            if (session == null || !session.isOpened()) {
                throw new IOException("session is not open");
            }
            File folder = graphFolder();
            folder.mkdirs();
            // a fresh name per upload: <random>-<file name>
            File stored = File.createTempFile("upload", "-" + file.getName(), folder);
            Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // A success here holds no Graph data, unlike the SDK's Response, which also carries
            // the server's answer.
            return new Response(null);
        } catch (IOException e) {
            return new Response(e);
        }
    }
}
