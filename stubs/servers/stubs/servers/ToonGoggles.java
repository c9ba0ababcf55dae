// Stand-in for the ToonGoggles API server (see StandInServers), the calls ToonGogglesExport makes,
// POSTs (one GET) to http://www.toongoggles.com/api/<call>, answering JSON:
//  authenticate (form username, password)  -> {"auth_token": ...}, 401 for a wrong account
//  getshowsforuser (form auth_token)       -> {"shows": [{"id", "show_name", "created_with"}...]}
//  createshowforuser (multipart auth_token, show_name, created_with, show_image)
//                                           -> the user's shows, as getshowsforuser
//  createepisodeforshow (multipart auth_token, showid, episode_name, episode_description,
//                        episode_video)    -> {"episode": {"id", "episode_name"}}
//  getepisodesbyshowforuser (GET query auth_token, showid)
//                                           -> {"episodes": [{"id", "episode_name"}...]}
// A bad token answers 401, a missing field or a show not the user's 400. Show images and videos
// are stored under <stubs.dir>/toongoggles/<user>/.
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

public class ToonGoggles {
    public record Show(int id, String user, String name, String createdWith, File image) {}

    public record Episode(int id, int showId, String name, String description, File video) {}

    static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();  // token -> user
    static final List<Show> shows = new CopyOnWriteArrayList<Show>();
    static final List<Episode> episodes = new CopyOnWriteArrayList<Episode>();
    private static int lastId = 0;

    static void register(HttpServer s) {
        s.createContext("/api/", ToonGoggles::handle);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring("/api/".length());
        byte[] body = StandInServers.body(ex);
        boolean isGet = call.equals("getepisodesbyshowforuser");
        if (!(isGet ? "GET" : "POST").equals(ex.getRequestMethod())) {
            error(ex, 405, isGet ? "GET only" : "POST only");
            return;
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        boolean isForm = isGet || (ct != null && ct.startsWith("application/x-www-form-urlencoded"));
        Map<String, String> form = isGet ? StandInServers.form(ex.getRequestURI().getRawQuery())
                : isForm ? StandInServers.form(new String(body, StandardCharsets.ISO_8859_1)) : Map.of();
        List<StandInServers.Part> parts = isForm ? List.of() : StandInServers.multipart(ex, body);

        if (call.equals("authenticate")) {
            if (!StandInServers.checkAccount(form.get("username"), form.get("password"))) {
                error(ex, 401, "invalid username or password");
                return;
            }
            String token = StandInServers.newToken();
            tokens.put(token, form.get("username"));
            StandInServers.answer(ex, 200, "application/json", "{\"auth_token\": " + StandInServers.json(token) + "}");
            return;
        }
        String token = isForm ? form.get("auth_token") : text(parts, "auth_token");
        String user = token == null ? null : tokens.get(token);
        if (user == null) {
            error(ex, 401, "invalid auth_token");
            return;
        }
        File folder = new File(StandInServers.dir(), "toongoggles/" + user);
        folder.mkdirs();
        switch (call) {
            case "getshowsforuser":
                answerShows(ex, user);
                break;
            case "createshowforuser": {
                String name = text(parts, "show_name");
                StandInServers.Part image = StandInServers.part(parts, "show_image");
                if (name == null || image == null) {
                    error(ex, 400, "show_name and show_image are required");
                    return;
                }
                int id = ++lastId;
                File f = new File(folder, "show" + id + "-" + new File(String.valueOf(image.filename)).getName());
                Files.write(f.toPath(), image.data);
                shows.add(new Show(id, user, name, text(parts, "created_with"), f));
                answerShows(ex, user);
                break;
            }
            case "createepisodeforshow": {
                String showId = text(parts, "showid"), name = text(parts, "episode_name");
                StandInServers.Part video = StandInServers.part(parts, "episode_video");
                Show show = null;
                for (Show s : shows) {
                    if (String.valueOf(s.id()).equals(showId) && s.user().equals(user)) {
                        show = s;
                    }
                }
                if (show == null || name == null || video == null || video.data.length == 0) {
                    error(ex, 400, "showid of the user's show, episode_name and episode_video are required");
                    return;
                }
                int id = ++lastId;
                File f = new File(folder, "episode" + id + "-" + new File(String.valueOf(video.filename)).getName());
                Files.write(f.toPath(), video.data);
                episodes.add(new Episode(id, show.id(), name, text(parts, "episode_description"), f));
                StandInServers.answer(ex, 200, "application/json", "{\"episode\": {\"id\": " + id
                        + ", \"episode_name\": " + StandInServers.json(name) + "}}");
                break;
            }
            case "getepisodesbyshowforuser": {
                StringBuilder sb = new StringBuilder();
                for (Show s : shows) {
                    if (String.valueOf(s.id()).equals(form.get("showid")) && s.user().equals(user)) {
                        for (Episode e : episodes) {
                            if (e.showId() == s.id()) {
                                sb.append(sb.length() == 0 ? "" : ", ").append("{\"id\": ").append(e.id())
                                  .append(", \"episode_name\": ").append(StandInServers.json(e.name())).append("}");
                            }
                        }
                    }
                }
                StandInServers.answer(ex, 200, "application/json", "{\"episodes\": [" + sb + "]}");
                break;
            }
            default:
                error(ex, 404, "unknown call " + call);
        }
    }

    private static void answerShows(HttpExchange ex, String user) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Show s : shows) {
            if (s.user().equals(user)) {
                sb.append(sb.length() == 0 ? "" : ", ").append("{\"id\": ").append(s.id())
                  .append(", \"show_name\": ").append(StandInServers.json(s.name()))
                  .append(", \"created_with\": ").append(StandInServers.json(String.valueOf(s.createdWith()))).append("}");
            }
        }
        StandInServers.answer(ex, 200, "application/json", "{\"shows\": [" + sb + "]}");
    }

    private static String text(List<StandInServers.Part> parts, String name) {
        StandInServers.Part p = StandInServers.part(parts, name);
        return p == null ? null : p.text();
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        StandInServers.answer(ex, status, "application/json", "{\"error\": " + StandInServers.json(message) + "}");
    }
}
