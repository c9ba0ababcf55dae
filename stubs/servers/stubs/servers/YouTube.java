// Stand-in for YouTube's servers (see StandInServers): ClientLogin answers an Auth token for a
// known account; the upload feed takes a multipart/related POST (Atom entry, then the video) with
// "Authorization: GoogleLogin Auth=<token>", stores the video under <stubs.dir>/youtube/<user>/
// and answers 201 with an Atom entry.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class YouTube {
    /** An uploaded video: who uploaded it, its Slug (file name) and where it is stored. */
    public record Video(String user, String slug, File file) {}

    static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();  // token -> user
    static final List<Video> videos = new CopyOnWriteArrayList<Video>();

    static void register(HttpServer s) {
        s.createContext("/accounts/ClientLogin", YouTube::clientLogin);
        s.createContext("/feeds/api/users/default/uploads", YouTube::upload);
    }

    static void clientLogin(HttpExchange ex) throws IOException {
        Map<String, String> f = StandInServers.form(new String(StandInServers.body(ex), StandardCharsets.UTF_8));
        // Only Email and Passwd are read; Google's ClientLogin also requires a service field,
        // which is ignored here.
        if (!"POST".equals(ex.getRequestMethod()) || !StandInServers.checkAccount(f.get("Email"), f.get("Passwd"))) {
            StandInServers.answer(ex, 403, "text/plain", "Error=BadAuthentication\n");
            return;
        }
        String token = StandInServers.newToken();
        tokens.put(token, f.get("Email"));
        StandInServers.answer(ex, 200, "text/plain", "SID=" + StandInServers.newToken() + "\nLSID=" + StandInServers.newToken() + "\nAuth=" + token + "\n");
    }

    static void upload(HttpExchange ex) throws IOException {
        byte[] body = StandInServers.body(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("GoogleLogin Auth=") ? tokens.get(auth.substring(17)) : null;
        if (user == null) {
            StandInServers.answer(ex, 401, "text/html", "<HTML><BODY>Token invalid</BODY></HTML>");
            return;
        }
        List<StandInServers.Part> parts = StandInServers.multipart(ex, body);
        // The Atom entry in the first part is never read, unlike YouTube, which takes the video's
        // title and category from it.
        if (!"POST".equals(ex.getRequestMethod()) || parts.size() != 2 || parts.get(1).data.length == 0) {
            StandInServers.answer(ex, 400, "text/plain", "Bad request");
            return;
        }
        String slug = ex.getRequestHeaders().getFirst("Slug");
        String id = StandInServers.newToken().substring(0, 11);
        File folder = new File(StandInServers.dir(), "youtube/" + user);
        folder.mkdirs();
        File file = new File(folder, id + "-" + (slug == null ? "video" : new File(slug).getName()));
        Files.write(file.toPath(), parts.get(1).data);
        videos.add(new Video(user, slug, file));
        // The answer entry holds only the id; YouTube's entry also carries the title, links and
        // media details.
        StandInServers.answer(ex, 201, "application/atom+xml; charset=UTF-8",
                "<?xml version='1.0' encoding='UTF-8'?><entry xmlns='http://www.w3.org/2005/Atom'>"
                + "<id>tag:youtube.com,2008:video:" + id + "</id></entry>");
    }
}
