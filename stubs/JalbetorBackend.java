/*
 * Stand-in for the Jalbetor backend, the server the app signs in to, buzzes through and keeps its
 * shopping list on. The real one can't be had here, so this is a small working replacement: one
 * JDK-only file, all state in memory, every answer worked out from that state and the request.
 *
 *   java stubs/JalbetorBackend.java <port> [label] [pairing-seconds]
 *
 * It listens on 127.0.0.1:<port> (0 picks a free port), mints one device token for [label]
 * (default "Robin's phone") and prints the port, the token and its enrol link. A pairing window
 * lasts [pairing-seconds] (default 300).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JalbetorBackend {
    static final long BUZZ_COOLDOWN_MS = 20_000;
    static final int BUZZ_BURST = 10;          // more buzz requests than this in a minute: 429
    static final int OPEN_PAIRINGS_MAX = 5;    // more waiting pairing windows than this: 429

    static final class Pairing {
        String code, pollToken, label, token;
        long expiresAt;
    }

    final SecureRandom random = new SecureRandom();
    final long pairingMs;
    final Map<String, String> labels = new HashMap<>();           // device token -> label
    final Map<String, Pairing> pairings = new HashMap<>();        // poll token -> window
    final Map<String, String> shopping = new LinkedHashMap<>();   // id -> value
    final Deque<Long> buzzRequests = new ArrayDeque<>();
    int nextItemId = 1;
    long lastBuzzAt = -1;
    String lastBuzzBy;

    JalbetorBackend(long pairingMs) {
        this.pairingMs = pairingMs;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String label = args.length > 1 ? args[1] : "Robin's phone";
        long pairingSeconds = args.length > 2 ? Long.parseLong(args[2]) : 300;
        JalbetorBackend backend = new JalbetorBackend(pairingSeconds * 1000);
        String token = backend.mint(label);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.println("token for " + label + ": " + token);
        System.out.println("enrol link: jalbetor://enroll?token=" + token);
        System.out.flush();
    }

    synchronized String mint(String label) {
        String token = "jb_" + hex(16);
        labels.put(token, label);
        return token;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String[] answer;
        synchronized (this) {
            answer = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), body, labels.get(bearer));
        }
        byte[] out = answer[1].getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(Integer.parseInt(answer[0]), out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    /** The answer as {status, body}; [caller] is the label of the bearer token, or null. */
    String[] route(String method, String path, String body, String caller) {
        long now = System.currentTimeMillis();
        pairings.values().removeIf(p -> p.token == null && p.expiresAt + pairingMs < now);
        String key = method + " " + path;
        if (key.equals("POST /api/v1/jalbetor/pair")) return openPairing(field(body, "label"), now);
        if (key.equals("POST /api/v1/jalbetor/pair/claim")) return claim(field(body, "poll_token"), now);
        if (caller == null) return of(401, "{\"error\":\"unknown token\"}");
        switch (key) {
            case "GET /api/v1/jalbetor/me":
                return of(200, "{\"label\":" + quote(caller) + "}");
            case "POST /api/v1/jalbetor/pair/approve":
                return approve(field(body, "code"), now);
            case "POST /api/v1/buzz":
                return buzz(caller, now);
            case "GET /api/v1/shopping":
                return of(200, items());
            case "POST /api/v1/shopping": {
                String value = field(body, "value");
                if (value == null || value.isBlank()) return of(400, "{\"error\":\"value missing\"}");
                String id = String.valueOf(nextItemId++);
                shopping.put(id, value.trim());
                return of(201, "{\"id\":" + quote(id) + ",\"value\":" + quote(value.trim()) + "}");
            }
            default:
                Matcher m = Pattern.compile("/api/v1/shopping/([^/]+)/complete").matcher(path);
                if (method.equals("POST") && m.matches()) {
                    String id = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
                    return shopping.remove(id) != null ? of(200, "{}") : of(404, "{\"error\":\"no such item\"}");
                }
                return of(404, "{\"error\":\"no such endpoint\"}");
        }
    }

    String[] openPairing(String label, long now) {
        long waiting = pairings.values().stream().filter(p -> p.token == null && p.expiresAt > now).count();
        if (waiting >= OPEN_PAIRINGS_MAX) return of(429, "{\"error\":\"too many sign-ins waiting\"}");
        Pairing p = new Pairing();
        do {
            p.code = String.format("%06d", random.nextInt(1_000_000));
        } while (byCode(p.code, now) != null);
        p.pollToken = hex(12);
        p.label = label == null || label.isBlank() ? "unnamed device" : label;
        p.expiresAt = now + pairingMs;
        pairings.put(p.pollToken, p);
        return of(201, "{\"code\":" + quote(p.code) + ",\"poll_token\":" + quote(p.pollToken)
            + ",\"expires_in\":" + pairingMs / 1000 + "}");
    }

    String[] claim(String pollToken, long now) {
        Pairing p = pollToken == null ? null : pairings.get(pollToken);
        if (p == null) return of(404, "{\"error\":\"unknown poll token\"}");
        if (p.token != null) {
            pairings.remove(pollToken);
            return of(200, "{\"token\":" + quote(p.token) + ",\"label\":" + quote(p.label) + "}");
        }
        if (p.expiresAt <= now) return of(410, "{\"error\":\"expired\"}");
        return of(202, "{\"status\":\"pending\"}");
    }

    String[] approve(String code, long now) {
        Pairing p = code == null ? null : byCode(code, now);
        if (p == null) return of(404, "{\"error\":\"no device is waiting with that code\"}");
        p.token = mint(p.label);
        return of(200, "{\"label\":" + quote(p.label) + "}");
    }

    Pairing byCode(String code, long now) {
        for (Pairing p : pairings.values()) {
            if (p.code.equals(code) && p.token == null && p.expiresAt > now) return p;
        }
        return null;
    }

    String[] buzz(String caller, long now) {
        while (!buzzRequests.isEmpty() && buzzRequests.peekFirst() < now - 60_000) buzzRequests.pollFirst();
        buzzRequests.addLast(now);
        if (buzzRequests.size() > BUZZ_BURST) return of(429, "{\"error\":\"slow down\"}");
        if (lastBuzzAt >= 0 && now - lastBuzzAt < BUZZ_COOLDOWN_MS) {
            return of(409, "{\"seconds_ago\":" + (now - lastBuzzAt) / 1000 + ",\"by\":" + quote(lastBuzzBy) + "}");
        }
        lastBuzzAt = now;
        lastBuzzBy = caller;
        return of(200, "{\"buzzed\":true}");
    }

    String items() {
        StringBuilder s = new StringBuilder("{\"items\":[");
        for (Map.Entry<String, String> e : shopping.entrySet()) {
            if (s.charAt(s.length() - 1) != '[') s.append(',');
            s.append("{\"id\":").append(quote(e.getKey())).append(",\"value\":").append(quote(e.getValue())).append('}');
        }
        return s.append("]}").toString();
    }

    static String[] of(int status, String body) {
        return new String[] {String.valueOf(status), body};
    }

    /** A string field of a flat JSON object, unescaped; null when absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
