/*
 * Stand-in server for runs and tests; it replaces three outside services the app calls:
 * - the relay (push-server.example): topics held in memory. POST (or PUT) /<topic> publishes the
 *   request body as a message; GET /<topic>/json?poll=1&since=<id|all> answers the topic's messages
 *   after that id, one JSON object per line. Bearer tokens are accepted or may be absent.
 * - the shop site's join (site.example, POST /api/join): a sign-in stand-in that hands out a fresh
 *   random token, {"token":"..."}.
 * - the relay account (GET /v1/account): a billing stand-in that always answers unpaid and expired;
 *   401 without a bearer token.
 * Plain JDK 17, HTTPS with a PKCS12 keystore, bound to 127.0.0.1.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RelayStub {
    private static RelayStub running;

    private final Map<String, List<String[]>> topics = new HashMap<>(); // topic -> [id, time, message]
    private long nextId = 1;
    private final SecureRandom random = new SecureRandom();

    /** Starts a stub on 127.0.0.1:port with the PKCS12 keystore's key. */
    private static RelayStub start(int port, File keystore, String password) throws IOException {
        SSLContext ssl;
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("Bad keystore " + keystore + ": " + e.getMessage(), e);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "relay-stub");
            t.setDaemon(true);
            return t;
        });
        RelayStub stub = new RelayStub();
        server.setExecutor(executor);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    /** Starts the stub on port 443 with target/stub-keystore.p12 unless one already serves. */
    public static synchronized void ensureRunning() {
        if (running != null) return;
        try {
            running = start(443, new File("target/stub-keystore.p12"), "changeit");
        } catch (BindException e) {
            // Another copy in this JVM already serves the port.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureRunning();
        System.out.println("Relay stub on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean bearer = auth != null && auth.startsWith("Bearer ") && !auth.substring(7).isBlank();
            if (path.equals("/api/join") && method.equals("POST")) {
                readBody(ex);
                byte[] t = new byte[16];
                random.nextBytes(t);
                send(ex, 200, "{\"token\":\"tk_" + hex(t) + "\"}");
            } else if (path.equals("/v1/account") && method.equals("GET")) {
                if (!bearer) {
                    send(ex, 401, "{\"code\":40101,\"http\":401,\"error\":\"unauthorized\"}");
                } else {
                    long expired = System.currentTimeMillis() - 86_400_000L;
                    send(ex, 200, "{\"contact\":\"support@site.example\",\"paid\":false,\"expiresAt\":" + expired + ",\"plan\":\"none\"}");
                }
            } else if (parts.length == 1 && !parts[0].isEmpty() && (method.equals("POST") || method.equals("PUT"))) {
                send(ex, 200, publish(parts[0], readBody(ex)));
            } else if (parts.length == 2 && parts[1].equals("json") && method.equals("GET")) {
                send(ex, 200, poll(parts[0], query(ex, "since")));
            } else {
                send(ex, 404, "{\"code\":40401,\"http\":404,\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":\"" + escape(String.valueOf(e)) + "\"}");
        }
    }

    private synchronized String publish(String topic, String message) {
        String[] m = {String.valueOf(nextId++), String.valueOf(System.currentTimeMillis() / 1000), message};
        topics.computeIfAbsent(topic, k -> new ArrayList<>()).add(m);
        return line(topic, m);
    }

    private synchronized String poll(String topic, String since) {
        long after = 0;
        if (since != null && since.matches("[0-9]+")) after = Long.parseLong(since);
        StringBuilder sb = new StringBuilder();
        for (String[] m : topics.getOrDefault(topic, List.of())) {
            if (Long.parseLong(m[0]) > after) sb.append(line(topic, m)).append('\n');
        }
        return sb.toString();
    }

    private static String line(String topic, String[] m) {
        return "{\"id\":\"" + m[0] + "\",\"time\":" + m[1] + ",\"event\":\"message\",\"topic\":\"" + escape(topic)
            + "\",\"message\":\"" + escape(m[2]) + "\"}";
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return pair.substring(eq + 1);
        }
        return null;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
