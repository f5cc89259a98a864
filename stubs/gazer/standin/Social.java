/*
 * Stand-in for the backend's follow, points, task and grade calls (part of BackendServer).
 * Follows are kept as the app posts them; counts, lists and each pair's attention type follow
 * from them. Points come from what users did here (shares, comments, log-in days, finished tasks,
 * profile fields), scored by the task rules: a small fixed table, served in the form the app's
 * AddRule reads (code, des, detailDes, maxNumber = most points a day, rule = points each time).
 * The experience rules that the level page shows (app and camera use: seconds for each gain, most
 * gains a day) are a fixed table as well (EXP_RULES), listed with the task rules by /grade/rules.
 * Levels come from a fixed table of experience bounds (LEVELS).
 */
package gazer.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public final class Social {
    /** The task rules: code, points each time, most points a day (one-time tasks: once), description. */
    static final Object[][] RULES = {
            {1028, 10, 30, "Share a clip or photo on the road"},
            {1029, 5, 15, "Share to a social network"},
            {1035, 5, 5, "Log in today"},
            {1036, 2, 10, "Comment on a share"},
            {1037, 5, 15, "Share a photo"},
            {2024, 20, 20, "Bind your phone"},
            {2025, 20, 20, "Upload your photo"},
            {2026, 10, 10, "Set your location"},
            {2027, 10, 10, "Write your signature"},
    };
    /** The experience rules: code, seconds of use for each gain (21 the app's, 22 the camera's), most gains a day, description. */
    static final Object[][] EXP_RULES = {
            {21, 600, 6, "Use the app"},
            {22, 7200, 0, "Use the camera"},
    };
    /** Experience at which each level ends: level n lasts below LEVELS[n-1]. */
    static final int[] LEVELS = {100, 300, 600, 1000, 1500, 2100, 2800, 3600, 4500};

    /** follower -> the users they follow */
    private static final Map<Long, Set<Long>> follows = new ConcurrentHashMap<>();
    /** user -> the days and task codes of what they did */
    private static final Map<Long, List<Object[]>> deeds = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> spent = new ConcurrentHashMap<>();

    private Social() {
    }

    static void register(BackendServer s) {
        s.route("*", "/api/v1/attention/add", c -> {
            follows.computeIfAbsent(c.requireUser(), k -> ConcurrentHashMap.newKeySet()).add(other(c));
            return null;
        });
        s.route("*", "/api/v1/attention/cancel", c -> {
            follows.computeIfAbsent(c.requireUser(), k -> ConcurrentHashMap.newKeySet()).remove(other(c));
            return null;
        });
        s.route("POST", "/api/v1/attention/count", c -> {
            long id = c.intParam("userId", 0);
            return BackendServer.JSON.createObjectNode().put("fans", fansOf(id).size())
                    .put("attention", follows.getOrDefault(id, Set.of()).size());
        });
        s.route("POST", "/api/v1/attention/follow", c -> people(c, new ArrayList<>(follows.getOrDefault((long) c.intParam("userId", 0), Set.of()))));
        s.route("POST", "/api/v1/attention/fans", c -> people(c, fansOf(c.intParam("userId", 0))));
        // users to follow: those most followed whom the user does not follow yet
        s.route("POST", "/api/v1/attention/referrer", c -> {
            long id = c.intParam("userId", 0);
            Set<Long> mine = follows.getOrDefault(id, Set.of());
            ArrayNode out = BackendServer.JSON.createArrayNode();
            follows.values().stream().flatMap(Set::stream).distinct().filter(u -> u != id && !mine.contains(u))
                    .sorted(Comparator.comparingInt((Long u) -> -fansOf(u).size())).limit(20)
                    .forEach(u -> out.add(Accounts.brief(u).put("attentionType", 0)));
            return out;
        });
        s.route("POST", "/api/v1/point/points", Social::points);
        s.route("GET", "/api/v1/point/top/{type}/{top}", c -> {
            boolean week = "curweek".equals(c.param("type"));
            ArrayNode out = BackendServer.JSON.createArrayNode();
            Accounts.ids().stream().sorted(Comparator.comparingInt((Long u) -> -(week ? week(u, 0) : earned(u))))
                    .limit(c.intParam("top", 10)).forEach(u -> {
                        ObjectNode p = pointsOf(u), user = Accounts.user(u);
                        p.putObject("user").put("id", u).put("name", user.path("name").asText())
                                .put("loginName", user.path("loginName").asText()).put("coverPath", user.path("coverPath").asText(""));
                        out.add(p);
                    });
            return out;
        });
        s.route("*", "/api/v1/grade/task/finish", c -> {
            did(c.requireUser(), c.intParam("code", 0));
            return null;
        });
        s.route("GET", "/api/v1/grade/task/list", c -> {
            long id = c.requireUser();
            ObjectNode out = BackendServer.JSON.createObjectNode().put("userId", id).put("gold", gold(id))
                    .put("loginDays", Accounts.user(id).path("loginDays").asInt());
            ArrayNode daily = out.putArray("task"), once = out.putArray("uniqueTask");
            for (Object[] r : RULES) {
                int code = (Integer) r[0];
                (code < 2000 ? daily : once).addObject().put("code", code).put("progress", progress(id, code, today()));
            }
            return out;
        });
        s.route("GET", "/api/v1/grade/rules/{type}", c -> rules(RULES, 1));
        // all the rules: the experience rules (type 0) beside the points rules
        s.route("GET", "/api/v1/grade/rules", c -> rules(RULES, 1).addAll(rules(EXP_RULES, 0)));
    }

    /** A table of rules in the form the app's AddRule reads. */
    private static ArrayNode rules(Object[][] table, int type) {
        ArrayNode out = BackendServer.JSON.createArrayNode();
        for (Object[] r : table) {
            ObjectNode rule = out.addObject().put("code", (Integer) r[0]).put("rule", (Integer) r[1]).put("maxNumber", (Integer) r[2])
                    .put("des", (String) r[3]).put("type", type);
            if (type == 1) rule.put("detailDes", r[3] + ": " + r[1] + " points each time, up to " + r[2] + ((Integer) r[0] < 2000 ? " a day" : ""));
        }
        return out;
    }

    private static long other(Call c) {
        long by = c.intParam("byAttentionId", 0);
        if (!Accounts.exists(by)) throw new Refusal(404, Accounts.REFUSED, "no such user");
        return by;
    }

    private static List<Long> fansOf(long id) {
        return follows.entrySet().stream().filter(e -> e.getValue().contains(id)).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private static boolean follows(long a, long b) {
        return follows.getOrDefault(a, Set.of()).contains(b);
    }

    /** How the caller stands to another user: 0 not following, 1 following, 2 following each other. */
    public static int attentionType(long caller, long other) {
        return !follows(caller, other) ? 0 : follows(other, caller) ? 2 : 1;
    }

    /** A page of users; on the caller's own lists the type counts the follows between the two (1 or 2). */
    private static ArrayNode people(Call c, List<Long> ids) {
        long owner = c.intParam("userId", 0);
        Long caller = c.userId();
        int size = c.intParam("page_size", 20), from = (c.intParam("page_num", 1) - 1) * size;
        ArrayNode out = BackendServer.JSON.createArrayNode();
        ids.stream().sorted().skip(Math.max(from, 0)).limit(size).forEach(u -> out.add(Accounts.brief(u).put("attentionType",
                caller == null ? 0 : caller == owner ? (follows(caller, u) ? 1 : 0) + (follows(u, caller) ? 1 : 0) : attentionType(caller, u))));
        return out;
    }

    private static Object points(Call c) {
        long id = c.requireUser();
        String token = c.param("svr_token");
        ObjectNode user = Accounts.user(id);
        if (token == null) {
            // the user's third-party sign-ins
            ArrayNode auth = BackendServer.JSON.createArrayNode();
            if (user.has("authType")) auth.add(user.get("authType").asInt());
            return auth;
        }
        if (!token.equals(Accounts.password(id)) && !user.path("loginName").asText().equals("auth-" + user.path("authType").asText() + "-" + token)) {
            throw new Refusal(400, Accounts.REFUSED, "wrong password");
        }
        return pointsOf(id);
    }

    /** Records that a user did the task with this code today. */
    public static void did(long user, int code) {
        deeds.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(new Object[]{today(), code});
    }

    private static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    private static Object[] rule(int code) {
        for (Object[] r : RULES) if ((Integer) r[0] == code) return r;
        return null;
    }

    /** Points a user got for one task on one day (one-time tasks: ever, from the profile). */
    private static int progress(long user, int code, LocalDate day) {
        Object[] r = rule(code);
        if (r == null) return 0;
        int each = (Integer) r[1], most = (Integer) r[2];
        if (code > 2000) {
            ObjectNode u = Accounts.user(user);
            String field = code == 2024 ? "temporaryContact" : code == 2025 ? "coverPath" : code == 2026 ? "location" : "des";
            return u.path(field).asText("").isEmpty() ? 0 : each;
        }
        long times = deeds.getOrDefault(user, List.of()).stream().filter(d -> d[0].equals(day) && (Integer) d[1] == code).count();
        return (int) Math.min(times * each, most);
    }

    /** All points a user got, day by day. */
    private static int between(long user, LocalDate from, LocalDate to) {
        Set<LocalDate> days = deeds.getOrDefault(user, List.of()).stream().map(d -> (LocalDate) d[0])
                .filter(d -> !d.isBefore(from) && !d.isAfter(to)).collect(Collectors.toSet());
        int sum = 0;
        for (LocalDate d : days) for (Object[] r : RULES) if ((Integer) r[0] < 2000) sum += progress(user, (Integer) r[0], d);
        return sum;
    }

    static int earned(long user) {
        int sum = between(user, LocalDate.MIN, LocalDate.MAX);
        for (Object[] r : RULES) if ((Integer) r[0] > 2000) sum += progress(user, (Integer) r[0], null);
        return sum;
    }

    /** Points of the week weeksAgo weeks before this one. */
    private static int week(long user, int weeksAgo) {
        LocalDate monday = today().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(weeksAgo);
        return between(user, monday, monday.plusDays(6));
    }

    /** The gold a user can spend: all points got, less what orders spent. */
    public static int gold(long user) {
        return earned(user) - spent.getOrDefault(user, 0);
    }

    /** Takes gold that an order spends; refuses when the user has too little. */
    public static synchronized void spend(long user, int gold) {
        if (gold(user) < gold) throw new Refusal(400, 0, "not enough gold");
        spent.merge(user, gold, Integer::sum);
    }

    private static ObjectNode pointsOf(long id) {
        int total = earned(id), thisWeek = week(id, 0);
        long ahead = Accounts.ids().stream().filter(u -> week(u, 0) > thisWeek).count();
        return BackendServer.JSON.createObjectNode().put("id", id).put("totalPoints", total).put("lastSyncPoints", total)
                .put("lastWeekPoints", week(id, 1)).put("curWeekPoints", thisWeek).put("curWeekSort", ahead + 1);
    }

    /** Puts the user's points and grade into a profile. */
    static void addPoints(ObjectNode u) {
        long id = u.get("id").asLong();
        ObjectNode p = pointsOf(id);
        u.set("pointsObj", p);
        u.put("points", p.get("totalPoints").asInt());
        int level = 1;
        while (level <= LEVELS.length && p.get("totalPoints").asInt() >= LEVELS[level - 1]) level++;
        u.putObject("grade").put("level", level).put("experience", p.get("totalPoints").asInt()).put("gold", gold(id))
                .put("totalGold", p.get("totalPoints").asInt()).put("weekGold", p.get("curWeekPoints").asInt())
                .put("weekGetExp", p.get("curWeekPoints").asInt()).put("weekUseGold", 0);
    }
}
