/*
 * Stand-in for the backend's account calls (part of BackendServer): e-mail or phone sign-up, the
 * two-step log-in (GET hands out a session id in the "session" header, POST with that
 * JSESSIONID cookie logs it in), password reset, verification code, terms, log-out, the user's
 * profile, privacy data, and the client and device records the app sends after log-in. Accounts
 * live in memory. Verification codes: no SMS is sent here, so a code passes as the app's screens
 * check it (four digits). The terms are one fixed version (code 1, link /agreement).
 */
package gazer.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;
import gazer.standin.BackendServer.Reply;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Accounts {
    public static final int EXISTS = 65537, BAD_CODE = 65539, REFUSED = 65540;
    static final String TERMS_CODE = "1";
    static final int SESSION_TIMEOUT = 1800;

    private static final AtomicLong ids = new AtomicLong();
    /** Each user's profile, in the form the app's User reads. */
    private static final Map<Long, ObjectNode> users = new ConcurrentHashMap<>();
    private static final Map<Long, String> passwords = new ConcurrentHashMap<>();
    private static final Map<String, Long> byLogin = new ConcurrentHashMap<>();
    private static final Map<Long, Set<String>> loginDays = new ConcurrentHashMap<>();
    private static final Map<Long, JsonNode> secrecy = new ConcurrentHashMap<>();
    private static final Map<String, JsonNode> devices = new ConcurrentHashMap<>();
    private static final Map<String, JsonNode> deviceStates = new ConcurrentHashMap<>();
    /** Session ids handed out by GET account/login and not yet logged in. */
    private static final Set<String> issued = ConcurrentHashMap.newKeySet();
    private static final ArrayNode userReports = BackendServer.JSON.createArrayNode();

    private Accounts() {
    }

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/account/login", c -> {
            String id = UUID.randomUUID().toString().replace("-", "");
            issued.add(id);
            return new Reply(200, new byte[0]).header("session", id);
        });
        s.route("POST", "/api/v1/account/login", Accounts::login);
        s.route("POST", "/api/v1/account/regist/email", c -> view(signUp(c.param("email"), c.param("plainPassword"), c), null));
        s.route("POST", "/api/v1/account/reset/email", c -> {
            passwords.put(existing(c.param("email")), need(c.param("password")));
            return null;
        });
        s.route("POST", "/api/v1/account/reset", c -> {
            checkCode(c.param("vcode"));
            passwords.put(existing(c.param("phoneNo")), need(c.param("pwd")));
            return null;
        });
        s.route("POST", "/api/v1/account/vcode/{phone}", c -> {
            checkCode(c.param("vcode"));
            return null;
        });
        s.route("POST", "/api/v1/account/terms/query", c -> BackendServer.JSON.createObjectNode()
                .put("termscode", TERMS_CODE).put("termslink", "http://127.0.0.1:" + s.port() + "/agreement"));
        s.route("*", "/api/v1/account/terms/withdraw", c -> {
            Long id = c.userId();
            if (id != null) users.get(id).remove("termscode");
            return null;
        });
        s.route("GET", "/logout", c -> {
            if (c.sessionId() != null) s.sessions.remove(c.sessionId());
            return null;
        });
        s.route("GET", "/api/v1/account/user/{id}", c -> view(user(Long.parseLong(c.param("id"))), c.userId()));
        s.route("PUT", "/api/v1/account/user", c -> {
            save(c);
            return null;
        });
        s.route("POST", "/api/v1/account/user/report", c -> {
            c.requireUser();
            synchronized (userReports) {
                userReports.add(((ObjectNode) c.body).put("by", c.userId()));
            }
            return null;
        });
        s.route("GET", "/api/v1/account/secrecy/info", c -> secrecy.getOrDefault(c.requireUser(), BackendServer.JSON.createObjectNode()));
        s.route("POST", "/api/v1/account/secrecy/add", c -> {
            secrecy.put(c.requireUser(), c.body);
            return null;
        });
        // the period (seconds) at which the app sends its reports, as the app's own default
        s.route("GET", "/api/v1/config/{id}", c -> BackendServer.JSON.createObjectNode().put("storySubmitPeriod", 60));
        // the client's record: nothing reads it back, so it is not kept; no CDN change to hand back
        s.route("POST", "/api/v1/termclient/", c -> BackendServer.JSON.createObjectNode());
        s.route("POST", "/api/v1/termdev/", c -> {
            devices.put(need(c.param("uuid")), c.body);
            return null;
        });
        s.route("POST", "/api/v1/termdev/status", c -> {
            deviceStates.put(need(c.param("uuid")), c.body);
            return null;
        });
        // a device's status lines: the text values of the state it last sent
        s.route("GET", "/api/v1/termdev/status/{uuid}/{lang}", c -> {
            ObjectNode lines = BackendServer.JSON.createObjectNode();
            JsonNode state = deviceStates.get(c.param("uuid"));
            if (state != null) state.fields().forEachRemaining(e -> {
                if (e.getValue().isTextual() && !"uuid".equals(e.getKey())) lines.set(e.getKey(), e.getValue());
            });
            return lines;
        });
    }

    private static Object login(Call c) {
        String sid = c.sessionId();
        if (sid == null || !issued.remove(sid)) throw new Refusal(401, 629144, "no session");
        long id;
        if ("true".equals(c.param("isthirdauth"))) {
            String key = "auth-" + c.param("authtype") + "-" + need(c.param("uid"));
            Long known = byLogin.get(key);
            id = known != null ? known : signUp(key, UUID.randomUUID().toString(), c).get("id").asLong();
            users.get(id).put("authType", c.intParam("authtype", -1));
        } else {
            Long known = byLogin.get(String.valueOf(c.param("username")).toLowerCase());
            if (known == null || !passwords.get(known).equals(c.param("password"))) {
                throw new Refusal(400, REFUSED, "wrong account or password");
            }
            id = known;
        }
        ObjectNode u = users.get(id);
        if (c.param("termscode") != null) u.put("termscode", c.param("termscode"));
        long now = System.currentTimeMillis();
        u.put("lastLoginDate", now);
        Set<String> days = loginDays.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        days.add(LocalDate.now(ZoneId.systemDefault()).toString());
        u.put("loginDays", days.size());
        Social.did(id, 1035);
        c.server.sessions.put(sid, id);
        return BackendServer.JSON.createObjectNode().put("user_id", String.valueOf(id))
                .put("session_timeout", String.valueOf(SESSION_TIMEOUT));
    }

    private static ObjectNode signUp(String login, String password, Call c) {
        if (login == null || login.trim().isEmpty()) throw new Refusal(400, REFUSED, "no account name");
        need(password);
        String key = login.trim().toLowerCase();
        ObjectNode u = BackendServer.JSON.createObjectNode();
        synchronized (byLogin) {
            if (byLogin.containsKey(key)) throw new Refusal(400, EXISTS, "account exists");
            long id = ids.incrementAndGet();
            u.put("id", id).put("loginName", login.trim()).put("name", login.trim()).put("registerDate", System.currentTimeMillis());
            if (login.contains("@")) u.put("email", login.trim());
            else if (!login.startsWith("auth-")) u.put("phoneNo", login.trim());
            u.put("sex", 0).put("status", 0).put("fromWhere", 1);
            if (c.param("language") != null) u.put("language", c.param("language"));
            if (c.param("termscode") != null) u.put("termscode", c.param("termscode"));
            users.put(id, u);
            passwords.put(id, password);
            byLogin.put(key, id);
        }
        return u;
    }

    /** Takes the profile fields the app sends for the session's user; a password in it is the new password. */
    private static ObjectNode save(Call c) {
        long id = c.requireUser();
        ObjectNode u = users.get(id);
        if (!c.body.isObject()) throw new Refusal(400, 0, "no user");
        for (Iterator<Map.Entry<String, JsonNode>> it = c.body.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            switch (e.getKey()) {
                case "id": case "loginName": case "registerDate": case "roles": case "status": case "lockTime":
                case "pointsObj": case "points": case "grade": case "attentionType": case "loginDays": case "vcode":
                    break;
                case "plainPassword":
                    if (e.getValue().isTextual() && !e.getValue().asText().isEmpty()) passwords.put(id, e.getValue().asText());
                    break;
                default:
                    if (!e.getValue().isNull()) u.set(e.getKey(), e.getValue());
            }
        }
        return u;
    }

    private static void checkCode(String code) {
        if (code == null || !code.matches("\\d{4}")) throw new Refusal(400, BAD_CODE, "wrong code");
    }

    private static long existing(String login) {
        Long id = login == null ? null : byLogin.get(login.trim().toLowerCase());
        if (id == null) throw new Refusal(400, REFUSED, "no such account");
        return id;
    }

    static String need(String value) {
        if (value == null || value.isEmpty()) throw new Refusal(400, 0, "missing field");
        return value;
    }

    /** A user's stored profile; refuses with REFUSED when there is none. */
    public static ObjectNode user(long id) {
        ObjectNode u = users.get(id);
        if (u == null) throw new Refusal(404, REFUSED, "no such user");
        return u;
    }

    static String password(long id) {
        return passwords.get(id);
    }

    /** The ids of all users, oldest first. */
    public static List<Long> ids() {
        List<Long> all = new ArrayList<>(users.keySet());
        Collections.sort(all);
        return all;
    }

    public static boolean exists(long id) {
        return users.containsKey(id);
    }

    /** The profile as the caller sees it: with points, grade and whether the caller follows. */
    public static ObjectNode view(ObjectNode stored, Long caller) {
        ObjectNode u = stored.deepCopy();
        u.remove("termscode");
        if (!u.has("roles")) u.putArray("roles");
        u.put("attentionType", caller == null ? 0 : Social.attentionType(caller, u.get("id").asLong()));
        Social.addPoints(u);
        return u;
    }

    /** The cameras that the user reported with termdev/, as posted. */
    public static List<JsonNode> devicesOf(long user) {
        List<JsonNode> mine = new ArrayList<>();
        for (JsonNode d : devices.values()) if (d.path("user").path("id").asLong() == user) mine.add(d);
        return mine;
    }

    /** A user as other records name it: id, name, login name, des, cover, sex and titles. */
    public static ObjectNode brief(long id) {
        ObjectNode u = users.get(id), b = BackendServer.JSON.createObjectNode().put("id", id);
        if (u == null) return b;
        b.put("name", u.path("name").asText()).put("loginName", u.path("loginName").asText())
                .put("coverPath", u.path("coverPath").asText("")).put("sex", u.path("sex").asInt());
        for (String f : new String[]{"des", "designation"}) {
            if (u.has(f)) b.set(f, u.get(f));
        }
        return b;
    }
}
