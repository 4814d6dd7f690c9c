/*
 * Stand-in front for the outside servers the code calls: the platform sign-in service, the rewards
 * server and the game server, which are not rebuilt. It listens on loopback only, as the proxy that
 * the JVM's own settings point at: http.proxyHost/http.proxyPort for http URLs and
 * https.proxyHost/https.proxyPort for https ones. A plain request arrives in proxy form and goes to
 * the handler registered for its Host; an https CONNECT tunnel ends in TLS with the stand-in
 * certificate stubs/standin.p12, which the client trusts through javax.net.ssl.trustStore
 * (stubs/standin-trust.p12). No address is written into the project's code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final List<HttpServer> direct = new ArrayList<>();

    private StandIn(int port) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpHandler router = this::route;
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", router);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.createContext("/", router);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, lo);
        Thread t = new Thread(this::acceptTunnels, "standin-connect");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the front on the given port (0 = any free one); https tunnels on the next one. */
    public static StandIn start(int port) throws Exception {
        return new StandIn(port);
    }

    /** Starts the front with every stand-in server registered. */
    public static StandIn startAll(int port) throws Exception {
        StandIn s = start(port);
        PlatformServer.register(s);
        RewardsServer.register(s);
        GameServer.register(s);
        return s;
    }

    /** Requests for this host go to the handler; so do those for hosts under it that no other handler names. */
    public void register(String host, HttpHandler handler) {
        hosts.put(host, handler);
    }

    /** Also answers requests made straight to this loopback port, for hosts a hosts file points here. */
    public void listenOn(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::route);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        direct.add(server);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return tunnel.getLocalPort();
    }

    /** Points this JVM's HTTP and HTTPS connections at the front. */
    public StandIn useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(httpsPort()));
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        for (HttpServer server : direct) {
            server.stop(0);
        }
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getRequestURI().getHost();
        }
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        HttpHandler handler = hosts.get(host);
        for (Map.Entry<String, HttpHandler> e : hosts.entrySet()) {
            if (handler == null && host.endsWith("." + e.getKey())) {
                handler = e.getValue();
            }
        }
        if (handler == null) {
            send(ex, 404, "text/plain", "no stand-in for " + host);
            return;
        }
        try {
            handler.handle(ex);
        } catch (RuntimeException err) {
            err.printStackTrace();
            send(ex, 500, "text/plain", "stand-in error");
        }
    }

    /** Writes a whole reply with its length. */
    public static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** The request body as bytes. */
    public static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** The decoded fields of a query string or a form body; a field without "=" is empty. */
    public static Map<String, String> fields(String raw) {
        Map<String, String> fields = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return fields;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath())) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static String keyStorePath() {
        return System.getProperty("standin.keystore", "stubs/standin.p12");
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> openTunnel(client), "standin-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers CONNECT and joins the tunnel to the TLS server. */
    private void openTunnel(Socket client) {
        try (Socket c = client;
             Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            OutputStream out = c.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread up = new Thread(() -> pipe(in, server));
            up.start();
            pipe(server.getInputStream(), c);
            up.join();
        } catch (Exception ignored) {
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** Starts every stand-in server; the first argument is the http proxy port (default 18080). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StandIn s = startAll(port);
        System.out.println("stand-in servers on 127.0.0.1: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + s.httpPort() + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.httpsPort());
    }
}
