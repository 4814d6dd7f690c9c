/*
 * Stand-in for the rewards (offer wall) server (not rebuilt). Registered on the StandIn front for the
 * hosts the code names: car.ad-host.example (server time, wall and detail pages), rewards.example
 * (the test screen's wall page), car.mobadme.jp (the game's wall page), api.wall-service.example (recommendation list, ad id, uuid get and
 * put, https), ad-host.example (action report, https) and portal.example (the test screen's test page).
 * Answers are computed from the requests; the uuids, ad ids and actions it is sent are kept for the
 * life of the front. The offers it lists are its own catalogue below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RewardsServer {
    /** The offers: content id and the URL of the app each one promotes. */
    private static final String[][] OFFERS = {
        {"1001", "rrsample1://"},
        {"1002", "rrsample2://"},
    };
    private static final String DETAIL_URL = "http://car.ad-host.example/spg/detail.php?ad=%s&user_id=%s";

    /** "platform_id|m_owner_id|m_user_id" to "uuid,date". */
    private final Map<String, String> uuids = new ConcurrentHashMap<>();
    /** "user_id|m_id|c_id" to the ad id issued for it. */
    private final Map<String, String> adIds = new ConcurrentHashMap<>();
    /** Issued ad id to its content id. */
    private final Map<String, String> adContents = new ConcurrentHashMap<>();
    /** "cid|uid" of each action reported. */
    private final Set<String> actions = ConcurrentHashMap.newKeySet();

    private RewardsServer() {
    }

    public static void register(StandIn front) {
        RewardsServer server = new RewardsServer();
        front.register("car.ad-host.example", server::wall);
        front.register("rewards.example", server::wall);
        front.register("car.mobadme.jp", server::wall);
        front.register("api.wall-service.example", server::api);
        front.register("ad-host.example", server::action);
        front.register("portal.example", server::portal);
    }

    /**
     * Server time (the front's HTTP server puts the current time in every reply's Date header), the
     * wall page and the offer detail pages.
     */
    private void wall(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandIn.fields(ex.getRequestURI().getRawQuery());
        if (path.endsWith("/time_check.html")) {
            StandIn.send(ex, 200, "text/plain", "OK");
        } else if (path.endsWith("/detail.php")) {
            StandIn.send(ex, 200, "text/html; charset=UTF-8", detailPage(q.get("ad")));
        } else if (path.endsWith("/index.php")) {
            StandIn.send(ex, 200, "text/html; charset=UTF-8", wallPage(q));
        } else {
            StandIn.send(ex, 404, "text/plain", "not found: " + path);
        }
    }

    /** The wall lists the offers and marks those the request's target_cid/target_exist say are installed. */
    private static String wallPage(Map<String, String> q) {
        String user = q.getOrDefault("user_id", "");
        String[] cids = q.getOrDefault("target_cid", "").split(",");
        String[] exist = q.getOrDefault("target_exist", "").split(",");
        StringBuilder html = new StringBuilder("<html><body><h1>Offers for ").append(user).append("</h1><ul>");
        for (String[] offer : OFFERS) {
            boolean installed = false;
            for (int i = 0; i < cids.length && i < exist.length; i++) {
                installed |= cids[i].equals(offer[0]) && exist[i].equals("1");
            }
            html.append("<li><a href=\"").append(String.format(DETAIL_URL, offer[0], user)).append("\">Offer ")
                    .append(offer[0]).append("</a>").append(installed ? " (installed)" : "").append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    /** A detail page links to its app with the "-nosdk" tag in the scheme. */
    private static String detailPage(String cid) {
        for (String[] offer : OFFERS) {
            if (offer[0].equals(cid)) {
                String link = offer[1].replace("://", "-nosdk://");
                return "<html><body><h1>Offer " + cid + "</h1><a href=\"" + link + "\">Open the app</a></body></html>";
            }
        }
        return "<html><body>No offer " + cid + "</body></html>";
    }

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandIn.fields(ex.getRequestURI().getRawQuery());
        if (path.endsWith("/ApiRecommend.php")) {
            StandIn.send(ex, 200, "text/plain", recommend(q));
        } else if (path.endsWith("/ApiGetId2.php")) {
            StandIn.send(ex, 200, "text/plain", adId(q));
        } else if (path.endsWith("/ApiUidGet.php")) {
            StandIn.send(ex, 200, "text/plain", uuids.getOrDefault(owner(q), ""));
        } else if (path.endsWith("/ApiUidPut.php")) {
            uuids.put(owner(q), q.getOrDefault("uuid", "") + "," + q.getOrDefault("date", ""));
            StandIn.send(ex, 200, "text/plain", "OK");
        } else {
            StandIn.send(ex, 404, "text/plain", "not found: " + path);
        }
    }

    /** "url1,url2|cid1,cid2", or an [ERR] line when the request lacks its media, key or user. */
    private static String recommend(Map<String, String> q) {
        if (q.getOrDefault("m_id", "").isEmpty() || q.getOrDefault("api_key", "").isEmpty()
                || q.getOrDefault("user_id", "").isEmpty()) {
            return "[ERR] m_id, api_key and user_id are required";
        }
        StringBuilder urls = new StringBuilder();
        StringBuilder cids = new StringBuilder();
        for (String[] offer : OFFERS) {
            urls.append(urls.length() > 0 ? "," : "").append(offer[1]);
            cids.append(cids.length() > 0 ? "," : "").append(offer[0]);
        }
        return urls + "|" + cids;
    }

    /** ({'id':'<ad id>'}) for an offer in the catalogue, the same id again for the same user, media and offer. */
    private String adId(Map<String, String> q) {
        String cid = q.getOrDefault("c_id", "");
        boolean known = false;
        for (String[] offer : OFFERS) {
            known |= offer[0].equals(cid);
        }
        if (!known || q.getOrDefault("key", "").isEmpty()) {
            return "";
        }
        String id = adIds.computeIfAbsent(q.get("user_id") + "|" + q.get("m_id") + "|" + cid,
                k -> "AF" + cid + "-" + (adContents.size() + 1));
        adContents.put(id, cid);
        return "({'id':'" + id + "'})";
    }

    private static String owner(Map<String, String> q) {
        return q.get("platform_id") + "|" + q.get("m_owner_id") + "|" + q.get("m_user_id");
    }

    /** OK for the first action of a uuid on an offer, "ERROR: action is registered" after that. */
    private void action(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIn.fields(ex.getRequestURI().getRawQuery());
        String cid = q.getOrDefault("cid", "");
        String answer;
        if (!ex.getRequestURI().getPath().endsWith("/ac/action.php")) {
            answer = "ERROR: not found";
        } else if (!cid.equals(adContents.get(q.getOrDefault("af", ""))) || q.getOrDefault("uid", "").isEmpty()) {
            answer = "ERROR: unknown ad id";
        } else if (actions.add(cid + "|" + q.get("uid"))) {
            answer = "OK";
        } else {
            answer = "ERROR: action is registered";
        }
        StandIn.send(ex, 200, "text/plain", answer);
    }

    /** The test screen's connection test page names the page it was asked for. */
    private void portal(HttpExchange ex) throws IOException {
        StandIn.send(ex, 200, "text/html; charset=UTF-8", "test page " + ex.getRequestURI().getPath());
    }
}
