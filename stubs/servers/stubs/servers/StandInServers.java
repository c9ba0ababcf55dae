// Stand-ins for the YouTube servers (ClientLogin at https://www.google.com/accounts/ClientLogin and
// the upload feed at https://uploads.gdata.youtube.com/feeds/api/users/default/uploads) and for the
// ToonGoggles API server (http://www.toongoggles.com/api/...), run on this machine: HTTPS on port 443
// with the keystore <stubs.dir>/server.p12 (password "standin", alias server, made by the pom) and
// HTTP on port 80, both on the loopback address. The JVM reaches them through the hosts file
// stubs/hosts (-Djdk.net.hosts.file) and trusts them through <stubs.dir>/truststore.p12.
//
// Test account (both services): user "tester", password "secret". addAccount adds others.
// Uploads are stored under <stubs.dir>/youtube and <stubs.dir>/toongoggles; stubs.dir defaults to
// java.io.tmpdir.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";
    static final String KEYSTORE_PASSWORD = "standin";

    static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    static {
        accounts.put(USER, PASSWORD);
    }

    private static HttpsServer https;
    private static HttpServer http;

    /** Starts both servers (does nothing if they run). Binding ports 443 and 80 needs root. */
    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        char[] pw = KEYSTORE_PASSWORD.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), "server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        YouTube.register(s);
        HttpServer h;
        try {
            h = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        } catch (IOException e) {
            s.stop(0);
            throw e;
        }
        ToonGoggles.register(h);
        s.start();
        h.start();
        https = s;
        http = h;
    }

    /** Stops both servers; what they stored stays readable. */
    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            https = null;
            http = null;
        }
    }

    public static void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    static boolean checkAccount(String user, String password) {
        return user != null && password != null && password.equals(accounts.get(user));
    }

    /** Videos uploaded to YouTube, oldest first. */
    public static List<YouTube.Video> youtubeVideos() {
        return new ArrayList<YouTube.Video>(YouTube.videos);
    }

    /** Shows on ToonGoggles, in creation order. */
    public static List<ToonGoggles.Show> toonGogglesShows() {
        return new ArrayList<ToonGoggles.Show>(ToonGoggles.shows);
    }

    /** Episodes on ToonGoggles, in creation order. */
    public static List<ToonGoggles.Episode> toonGogglesEpisodes() {
        return new ArrayList<ToonGoggles.Episode>(ToonGoggles.episodes);
    }

    // ---- helpers for the handlers

    static File dir() {
        return new File(System.getProperty("stubs.dir", System.getProperty("java.io.tmpdir")));
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void answer(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Fields of an application/x-www-form-urlencoded body or query. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<String, String>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** One part of a multipart body. */
    static class Part {
        String name, filename;  // from Content-Disposition, null if absent
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Splits a multipart body (form-data or related) at the boundary of its Content-Type. */
    static List<Part> multipart(HttpExchange ex, byte[] body) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = param(ct, "boundary");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<Part>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;  // closing delimiter
            }
            start += 2;  // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            Part p = new Part();
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    p.name = param(line, "name");
                    p.filename = param(line, "filename");
                }
            }
            // the part's data ends at the CRLF before the next delimiter
            int from = headEnd + 4, to = next - 2;
            p.data = java.util.Arrays.copyOfRange(body, from, Math.max(from, to));
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    static Part part(List<Part> parts, String name) {
        for (Part p : parts) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    /** Value of `name=value` or `name="value"` in a header line; null if absent. */
    static String param(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String item : header.split(";")) {
            item = item.trim();
            if (item.startsWith(name + "=")) {
                String v = item.substring(name.length() + 1);
                return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
