/*
 * Stand-in for the app's backend (its API server), which can't be had here: a small HTTP server
 * on 127.0.0.1 (port: system property gazer.server.port, 8080 by default) that keeps in memory
 * what the app sends and answers from it. Each area of the API registers its calls from a class
 * of its own in this package (Accounts, Social, Storage, Shares, Trips, Reports, Cars, Shop,
 * Repairs, Sims, Feedbacks, Messages, CameraEvents, Updates; Outside answers the fixed outside
 * hosts that the setting gazer.outside.host points here). Start it alone with
 *   mvn -B -q compile exec:java -Dexec.mainClass=gazer.standin.BackendServer
 * AppStart starts it in the app's JVM.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    public static final ObjectMapper JSON = new ObjectMapper();
    /** Held while a call is answered and its answer made JSON, and by all else that changes records, so calls that come side by side are answered one after another. */
    static final Object RECORDS = new Object();

    /** What one request brought: method, path, the path's {names}, query, body and the caller's session. */
    public static final class Call {
        public final String method, path, contentType;
        public final byte[] raw;
        public final Map<String, String> pathParams = new ConcurrentHashMap<>();
        public final ObjectNode query = JSON.createObjectNode();
        /** The body as JSON, or its form fields as an object; empty when neither. */
        public JsonNode body = JSON.createObjectNode();
        final HttpExchange exchange;
        final BackendServer server;

        Call(BackendServer server, HttpExchange ex, byte[] raw) {
            this.server = server;
            this.exchange = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            this.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            this.raw = raw;
            parseForm(ex.getRequestURI().getRawQuery(), query);
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            try {
                if (text.startsWith("{") || text.startsWith("[")) {
                    body = JSON.readTree(text);
                } else if (!text.isEmpty() && !contentType.startsWith("multipart/")) {
                    parseForm(text, (ObjectNode) body);
                }
            } catch (IOException e) {
                throw new Refusal(400, 0, "bad body");
            } catch (IllegalArgumentException e) {
                body = JSON.createObjectNode(); // not a form (a file's bytes): only raw holds it
            }
        }

        /** A named value from the path, the body or the query, in that order; null when none. */
        public String param(String name) {
            if (pathParams.containsKey(name)) return pathParams.get(name);
            JsonNode v = body.isObject() ? body.get(name) : null;
            if (v == null || v.isNull()) v = query.get(name);
            return v == null || v.isNull() ? null : v.isValueNode() ? v.asText() : v.toString();
        }

        public int intParam(String name, int otherwise) {
            String v = param(name);
            try {
                return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The session id of the caller's JSESSIONID cookie, or null. */
        public String sessionId() {
            String cookie = header("Cookie");
            Matcher m = cookie == null ? null : Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie);
            return m != null && m.find() ? m.group(1) : null;
        }

        /** The user id that the caller's session logged in as, or null. */
        public Long userId() {
            String id = sessionId();
            return id == null ? null : server.sessions.get(id);
        }

        /** The caller's user id; refuses with 629144 (session expired) when the session holds none. */
        public long requireUser() {
            Long id = userId();
            if (id == null) throw new Refusal(401, 629144, "session expired");
            return id;
        }

        private static void parseForm(String text, ObjectNode into) {
            if (text == null) return;
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Answers one call; what it returns is sent as JSON with 200, unless it is a Reply or byte[]. */
    public interface Handler {
        Object answer(Call call) throws Exception;
    }

    /** A whole answer: status, headers and bytes. */
    public static final class Reply {
        public final int status;
        public final byte[] body;
        public final Map<String, String> headers = new ConcurrentHashMap<>();

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** A refusal in the app's form: {"error_code":N,"error_info":"..."} with an HTTP status. */
    public static final class Refusal extends RuntimeException {
        final int status, code;

        public Refusal(int status, int code, String info) {
            super(info);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)(\\*?)}").matcher(template);
            StringBuilder re = new StringBuilder();
            int last = 0;
            while (m.find()) {
                // {name} takes one path segment, {name*} the rest of the path
                re.append(Pattern.quote(template.substring(last, m.start()))).append(m.group(2).isEmpty() ? "([^/]*)" : "(.*)");
                names.add(m.group(1));
                last = m.end();
            }
            re.append(Pattern.quote(template.substring(last))).append("/?");
            pattern = Pattern.compile(re.toString());
        }
    }

    private static BackendServer instance;

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    /** Logged-in sessions: session id to user id. */
    public final Map<String, Long> sessions = new ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the stand-in once on 127.0.0.1 at gazer.server.port (8080) and registers each area's calls. */
    public static synchronized BackendServer start() throws IOException {
        if (instance == null) {
            BackendServer s = new BackendServer(Integer.getInteger("gazer.server.port", 8080));
            // each area of the API registers its calls here
            Accounts.register(s);
            Social.register(s);
            Storage.register(s);
            Shares.register(s);
            Trips.register(s);
            Reports.register(s);
            Outside.register(s);
            Cars.register(s);
            Shop.register(s);
            Repairs.register(s);
            Sims.register(s);
            Feedbacks.register(s);
            Messages.register(s);
            CameraEvents.register(s);
            Updates.register(s);
            BootScreen.register(s);
            ShopPage.register(s);
            s.http.start();
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start();
        System.out.println("backend stand-in on http://127.0.0.1:" + s.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Registers a call. method: GET, POST, PUT, DELETE, or "*" for any; template: a path with {names} ({name*}: the rest). */
    public synchronized void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Call call = new Call(this, ex, ex.getRequestBody().readAllBytes());
            reply = dispatch(call);
        } catch (Refusal r) {
            ObjectNode err = JSON.createObjectNode().put("error_code", r.code).put("error_info", r.getMessage());
            reply = new Reply(r.status, JSON.writeValueAsBytes(err));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (!reply.headers.containsKey("Content-Type")) ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        boolean noBody = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!noBody) os.write(reply.body);
        }
    }

    private Reply dispatch(Call call) throws Exception {
        List<Route> all;
        synchronized (this) {
            all = new ArrayList<>(routes);
        }
        for (Route r : all) {
            Matcher m = r.pattern.matcher(call.path);
            if (!m.matches() || !("*".equals(r.method) || r.method.equals(call.method))) continue;
            for (int i = 0; i < r.names.size(); i++) {
                call.pathParams.put(r.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
            }
            synchronized (RECORDS) {
                Object out = r.handler.answer(call);
                if (out instanceof Reply) return (Reply) out;
                if (out instanceof byte[]) return new Reply(200, (byte[]) out);
                return new Reply(200, out == null ? new byte[0] : JSON.writeValueAsBytes(out));
            }
        }
        throw new Refusal(404, 404, "no such call: " + call.method + " " + call.path);
    }
}
