/*
 * Stand-in for the platform sign-in service (not rebuilt): the API host api.platform.example and
 * the image host imgup.platform.example, registered on the StandIn front. It keeps its users in
 * memory. signIn issues an access token for a user, as the service's sign-in page does after a
 * login (that web page itself is not served). The API answers the user for a token it issued
 * (rest/wapi/person/@me/@self/, {"entry":{"id":..,"nickname":..}}), refuses any other token with
 * 401, and answers app_use with a JSON object. The image host keeps each uploaded file
 * (multipart, fields memberId and imageFile), answers {"linkUrl":..} with a link made from the
 * member and the file's digest, and serves the file back at that link.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlatformServer {
    private static final Map<String, String[]> users = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private PlatformServer() {
    }

    public static void register(StandIn front) {
        front.register("api.platform.example", PlatformServer::api);
        front.register("imgup.platform.example", PlatformServer::imageHost);
    }

    /** Signs the user in and returns the new access token. */
    public static String signIn(String id, String nickname) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        users.put(token, new String[] {id, nickname});
        return token;
    }

    private static void api(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/rest/wapi/person/@me/@self/")) {
            String[] user = form.get("accessToken") == null ? null : users.get(form.get("accessToken"));
            if (user == null) {
                StandIn.send(ex, 401, "application/json", "{\"result\":401,\"message\":\"unknown access token\"}");
            } else {
                StandIn.send(ex, 200, "application/json",
                        "{\"entry\":{\"id\":" + quote(user[0]) + ",\"nickname\":" + quote(user[1]) + "}}");
            }
        } else if (path.endsWith("/rest/wapi/app_use/")) {
            StandIn.send(ex, 200, "application/json", "{\"result\":0,\"useId\":" + quote(form.get("useId")) + "}");
        } else {
            StandIn.send(ex, 404, "application/json", "{\"result\":404}");
        }
    }

    private static void imageHost(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && images.containsKey(path)) {
            StandIn.send(ex, 200, "image/jpeg", images.get(path));
            return;
        }
        Map<String, byte[]> parts = multipart(ex);
        if (!path.equals("/image/regist/timeline/") || !parts.containsKey("memberId")
                || parts.get("imageFile") == null || parts.get("imageFile").length == 0) {
            StandIn.send(ex, 400, "application/json", "{\"result\":400}");
            return;
        }
        String member = new String(parts.get("memberId"), StandardCharsets.UTF_8);
        String name = "/image/" + member + "/" + digest(parts.get("imageFile")) + ".jpg";
        images.put(name, parts.get("imageFile"));
        StandIn.send(ex, 200, "application/json", "{\"linkUrl\":" + quote("https://imgup.platform.example" + name) + "}");
    }

    /** Fields of the query and of a form-encoded body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String text = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            text += "&" + new String(StandIn.body(ex), StandardCharsets.UTF_8);
        }
        return StandIn.fields(text);
    }

    /** Parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        byte[] body = StandIn.body(ex);
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            int head = indexOf(body, headEnd, start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            Matcher m = name.matcher(new String(body, start, head - start, StandardCharsets.ISO_8859_1));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, head + headEnd.length, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    private static String digest(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Starts every stand-in server (first argument: the http proxy port, default 18080) and signs
     * in one user (second and third arguments: id and nickname), printing the access token.
     */
    public static void main(String[] args) throws Exception {
        StandIn.main(new String[] {args.length > 0 ? args[0] : "18080"});
        String id = args.length > 1 ? args[1] : "1001";
        String nickname = args.length > 2 ? args[2] : "guest";
        System.out.println("access_token for user " + id + " (" + nickname + "): " + signIn(id, nickname));
    }
}
