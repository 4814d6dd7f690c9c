/*
 * Stand-in for the game's own server (hosts gs.game.example and ca.game.example), which is not
 * rebuilt. The game reaches it through ApiClient's Apache HttpClient, which takes no proxy
 * setting, so the two host names are pointed at this machine by a hosts file (stubs/hosts, given to
 * the JVM as -Djdk.net.hosts.file) and the StandIn front listens for them on loopback port 80.
 * It answers the game's online calls from the requests and keeps what it is sent: crash reports,
 * love reports, camp serials, the acknowledgements of imports and rewards. A visitor's profile page
 * (/visitors/visitor_prof) names the saved account of that visit id. Saved accounts and
 * pending rewards are what the real server would hold; a run puts them in with saveAccount and
 * credit. A reply status can be forced for a path (failNext) to show the game's error handling.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameServer implements HttpHandler {
    /** A reward the offer wall credited to a user and the game has not taken yet. */
    private static final class Reward {
        int point;
        String actionDate;
        byte[] image;
        String sql;
        String sqlId;
    }

    public final Map<String, String> accounts = Collections.synchronizedMap(new HashMap<>());
    public final Set<String> imported = Collections.synchronizedSet(new HashSet<>());
    public final List<String> exceptions = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> loveReports = Collections.synchronizedList(new ArrayList<>());
    public final List<String> serials = Collections.synchronizedList(new ArrayList<>());
    public final List<String> acknowledged = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Reward> rewards = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> failures = Collections.synchronizedMap(new HashMap<>());
    /** The name in a save's User section. */
    private static final Pattern USER_NAME = Pattern.compile("\"User\":\\{[^}]*?\"name\":\"([^\"]*)\"");

    private GameServer() {
    }

    /** Serves both game hosts on the front, which also listens on port 80 for them. */
    public static GameServer register(StandIn front) throws IOException {
        GameServer server = new GameServer();
        front.register("gs.game.example", server);
        front.register("ca.game.example", server);
        front.listenOn(80);
        return server;
    }

    /** The account the server holds for a platform user: the save in the game's model-keyed JSON. */
    public void saveAccount(String ownerId, String saveJson) {
        accounts.put(ownerId, saveJson);
    }

    /** Credits a reward to a platform user, as the offer wall does once an offer is completed. */
    public void credit(String userId, int point, byte[] image, String sql) {
        Reward r = new Reward();
        r.point = point;
        r.actionDate = String.valueOf(System.currentTimeMillis() / 1000L);
        r.image = image;
        r.sql = sql;
        r.sqlId = "sql" + r.actionDate;
        rewards.put(userId, r);
    }

    /** The next request for this path is answered with the status alone. */
    public void failNext(String path, int status) {
        failures.put(path, status);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandIn.fields(ex.getRequestURI().getRawQuery());
        Integer failure = failures.remove(path);
        if (failure != null) {
            StandIn.send(ex, failure, "text/plain", "");
            return;
        }
        switch (path) {
            case "/services/userdata":
                userData(ex, q);
                return;
            case "/users/users":
                serials.add(q.get("dranobex_camp_key") + ":" + q.get("dranobex_serial"));
                StandIn.send(ex, 200, "application/json", "{\"Result\":{\"result\":\"OK\"}}");
                return;
            case "/redirect/exception":
                exceptions.add(q.get("exception_trace"));
                StandIn.send(ex, 200, "text/plain", "OK");
                return;
            case "/redirect/love":
                loveReports.add(q);
                StandIn.send(ex, 200, "text/plain", "OK");
                return;
            case "/redirect/reward":
                reward(ex, q);
                return;
            case "/redirect/sql":
                Reward r = rewards.get(userOf(q.get("uid")));
                if (r != null && "1".equals(q.get("completed")) && r.sqlId.equals(q.get("sql_id"))) {
                    r.sql = "";
                    acknowledged.add("sql:" + q.get("sql_id"));
                }
                StandIn.send(ex, 200, "text/plain", "OK");
                return;
            case "/visitors/visitor_prof":
                String visitId = q.getOrDefault("visit_id", "");
                Matcher name = USER_NAME.matcher(accounts.getOrDefault(visitId, ""));
                StandIn.send(ex, 200, "text/html; charset=UTF-8",
                        "<html><body><p>" + visitId + (name.find() ? " " + name.group(1) : "") + "</p></body></html>");
                return;
            case "/resources":
                File f = new File("src/main/assets", q.getOrDefault("resid", ""));
                if (f.isFile()) {
                    StandIn.send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else {
                    StandIn.send(ex, 404, "text/plain", "");
                }
                return;
            default:
                if (path.startsWith("/img/reward/")) {
                    Reward owner = rewards.get(path.substring("/img/reward/".length()).replace(".png", ""));
                    if (owner != null && owner.image != null) {
                        StandIn.send(ex, 200, "image/png", owner.image);
                        return;
                    }
                }
                StandIn.send(ex, 404, "text/plain", "");
        }
    }

    /** The saved account once; after the game reports the import complete, a short "done" reply. */
    private void userData(HttpExchange ex, Map<String, String> q) throws IOException {
        String owner = q.getOrDefault("owner_id", "");
        if ("1".equals(q.get("completed"))) {
            if (accounts.containsKey(owner)) {
                imported.add(owner);
                acknowledged.add("userdata:" + owner);
            }
            StandIn.send(ex, 200, "text/plain", "OK");
        } else if (imported.contains(owner)) {
            StandIn.send(ex, 200, "text/plain", "imported already: " + owner);
        } else {
            StandIn.send(ex, 200, "application/json", accounts.getOrDefault(owner, ""));
        }
    }

    private void reward(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = userOf(q.get("uid"));
        Reward r = rewards.get(user);
        if ("1".equals(q.get("completed"))) {
            if (r != null && r.actionDate.equals(q.get("action_date"))) {
                r.point = 0;
                acknowledged.add("reward:" + user + ":" + r.actionDate);
            }
            StandIn.send(ex, 200, "text/plain", "OK");
            return;
        }
        int point = r == null ? 0 : r.point;
        String date = r == null ? "" : r.actionDate;
        String image = r == null || r.image == null ? "" : "http://" + ex.getRequestHeaders().getFirst("Host") + "/img/reward/" + user + ".png";
        String sql = r == null ? "" : r.sql;
        String sqlId = r == null ? "" : r.sqlId;
        StandIn.send(ex, 200, "application/json", "{\"CaReward\":{\"point\":" + point + ",\"action_date\":\"" + date
                + "\"},\"image_url\":\"" + image + "\",\"sql\":\"" + sql + "\",\"sql_id\":\"" + sqlId + "\"}");
    }

    /** The game's uid is "<platform user id>.<md5 of the token>". */
    private static String userOf(String uid) {
        if (uid == null) {
            return "";
        }
        int dot = uid.indexOf('.');
        return dot < 0 ? uid : uid.substring(0, dot);
    }
}
