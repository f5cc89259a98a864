/*
 * Stand-in for the backend's trip calls (part of BackendServer): tracks (MotionTrack) as the app
 * saves them, their list, detail, updates and deletion, the totals and daily scores over a time
 * span, and the ranks of a user among the users they follow (this week's average score, distance
 * and driving time), all computed from the tracks held. The grade rules (points a day for sharp
 * turns, hard acceleration and hard braking: types 4, 5, 6, as the app's track points mark them)
 * and the driving comments by score are small fixed tables (GRADES, COMMENTS).
 */
package gazer.standin;

import com.fasterxml.jackson.databind.JsonNode;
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
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

public final class Trips {
    /** type, points a day, description */
    static final Object[][] GRADES = {{4, -3, "Sharp turn"}, {5, -3, "Hard acceleration"}, {6, -3, "Hard braking"}};
    /** lowest score, comment */
    static final Object[][] COMMENTS = {{90, "Smooth and safe driving"}, {75, "Good driving, a few sudden moves"},
            {60, "Drive more gently"}, {0, "Many sudden moves: slow down"}};

    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, ObjectNode> tracks = new ConcurrentHashMap<>();
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private Trips() {
    }

    static void register(BackendServer s) {
        s.route("POST", "/api/v1/track/save", c -> {
            long user = c.requireUser();
            if (!c.body.isObject()) throw new Refusal(400, 0, "no track");
            return BackendServer.JSON.createObjectNode().put("trackId", add(user, (ObjectNode) c.body));
        });
        s.route("POST", "/api/v1/track/update/list", c -> {
            long user = c.requireUser();
            for (JsonNode t : c.body.path("motionTrackList")) {
                ObjectNode held = mine(user, t.path("id").asLong());
                t.fields().forEachRemaining(e -> {
                    if (!"id".equals(e.getKey()) && !"userId".equals(e.getKey())) held.set(e.getKey(), e.getValue());
                });
            }
            return null;
        });
        s.route("GET", "/api/v1/track/find/{id}", c -> {
            ObjectNode t = tracks.get(Long.parseLong(c.param("id")));
            if (t == null) throw new Refusal(404, Shares.GONE, "no such track");
            return t;
        });
        s.route("*", "/api/v1/track/list/info", c -> {
            long user = c.requireUser(), before = c.body.path("createTime").asLong();
            ArrayNode out = BackendServer.JSON.createArrayNode();
            of(user).stream().filter(t -> before <= 0 || t.get("createTime").asLong() < before)
                    .sorted(Comparator.comparingLong(t -> -t.get("createTime").asLong()))
                    .limit(Math.max(1, c.intParam("pageSize", 20))).forEach(out::add);
            return out;
        });
        s.route("*", "/api/v1/track/delete/{id}", c -> {
            tracks.remove(mine(c.requireUser(), Long.parseLong(c.param("id"))).get("id").asLong());
            return null;
        });
        s.route("POST", "/api/v1/track/delete/list", c -> {
            long user = c.requireUser();
            for (JsonNode id : c.body.path("trackIdList")) {
                ObjectNode t = tracks.get(id.asLong());
                if (t != null && t.get("userId").asLong() == user) tracks.remove(id.asLong());
            }
            return null;
        });
        s.route("GET", "/api/v1/track/query/grade", c -> {
            ArrayNode out = BackendServer.JSON.createArrayNode();
            for (Object[] g : GRADES) out.addObject().put("type", (Integer) g[0]).put("score", (Integer) g[1]).put("isUse", 0).put("des", (String) g[2]);
            return out;
        });
        s.route("POST", "/api/v1/track/total/info", Trips::totals);
        s.route("POST", "/api/v1/track/day/score", c -> {
            long user = c.requireUser();
            Map<LocalDate, List<ObjectNode>> byDay = new TreeMap<>(span(c, user).stream()
                    .collect(Collectors.groupingBy(t -> day(t.get("createTime").asLong()))));
            ObjectNode out = BackendServer.JSON.createObjectNode();
            ArrayNode data = out.putArray("data");
            byDay.forEach((d, ts) -> data.addObject().put("time", d.atStartOfDay(ZONE).toInstant().toEpochMilli()).put("score", score(ts)));
            return out;
        });
        s.route("GET", "/api/v1/track/rank", Trips::ranks);
    }

    /** Keeps a user's track (MotionTrack JSON) as track/save does; returns its id. */
    public static long add(long user, ObjectNode track) {
        long id = ids.incrementAndGet();
        track.put("id", id).put("userId", user);
        if (track.path("createTime").asLong() <= 0) track.put("createTime", System.currentTimeMillis());
        tracks.put(id, track);
        return id;
    }

    private static ObjectNode mine(long user, long id) {
        ObjectNode t = tracks.get(id);
        if (t == null || t.get("userId").asLong() != user) throw new Refusal(404, Shares.GONE, "no such track");
        return t;
    }

    private static List<ObjectNode> of(long user) {
        return tracks.values().stream().filter(t -> t.get("userId").asLong() == user).collect(Collectors.toList());
    }

    private static LocalDate day(long millis) {
        return java.time.Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate();
    }

    /** The caller's tracks between startTime and endTime (either below 0: no bound). */
    private static List<ObjectNode> span(Call c, long user) {
        long from = c.body.path("startTime").asLong(-1), to = c.body.path("endTime").asLong(-1);
        return of(user).stream().filter(t -> (from < 0 || t.get("createTime").asLong() >= from)
                && (to < 0 || t.get("createTime").asLong() <= to)).collect(Collectors.toList());
    }

    /** The score of some tracks: their scores weighted by distance (plain average when no distance). */
    private static int score(List<ObjectNode> ts) {
        long miles = sum(ts, t -> t.path("totalMileage").asLong());
        if (ts.isEmpty()) return 0;
        if (miles == 0) return (int) Math.round(ts.stream().mapToInt(t -> t.path("score").asInt()).average().orElse(0));
        return (int) Math.round((double) sum(ts, t -> t.path("score").asLong() * t.path("totalMileage").asLong()) / miles);
    }

    private static long sum(List<ObjectNode> ts, ToLongFunction<ObjectNode> f) {
        return ts.stream().mapToLong(f).sum();
    }

    private static Object totals(Call c) {
        long user = c.requireUser();
        List<ObjectNode> ts = span(c, user);
        int score = score(ts);
        String comment = "";
        for (Object[] k : COMMENTS) {
            if (!ts.isEmpty() && score >= (Integer) k[0]) {
                comment = (String) k[1];
                break;
            }
        }
        return BackendServer.JSON.createObjectNode()
                .put("startTime", ts.stream().mapToLong(t -> t.get("createTime").asLong()).min().orElse(System.currentTimeMillis()))
                .put("endTime", ts.stream().mapToLong(t -> t.get("createTime").asLong()).max().orElse(System.currentTimeMillis()))
                .put("totalTime", sum(ts, t -> t.path("totalTime").asLong())).put("totalMileage", sum(ts, t -> t.path("totalMileage").asLong()))
                .put("totalAccelerationNum", sum(ts, t -> t.path("accelerationNum").asLong()))
                .put("totalBrakesNum", sum(ts, t -> t.path("brakesNum").asLong())).put("totalTurnNum", sum(ts, t -> t.path("turnNum").asLong()))
                .put("driveScore", score).put("sensorStatus", 1).put("driveComment", comment);
    }

    /** This week's ranks of the caller and the users they follow; "code" is true when they follow no one. */
    private static Object ranks(Call c) {
        long me = c.requireUser();
        List<Long> group = new ArrayList<>();
        group.add(me);
        for (long u : Accounts.ids()) if (u != me && Social.attentionType(me, u) > 0) group.add(u);
        long monday = LocalDate.now(ZONE).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZONE).toInstant().toEpochMilli();
        Map<Long, List<ObjectNode>> week = new TreeMap<>();
        for (long u : group) week.put(u, of(u).stream().filter(t -> t.get("createTime").asLong() >= monday).collect(Collectors.toList()));
        ObjectNode out = BackendServer.JSON.createObjectNode().put("code", group.size() == 1);
        rank(out.putArray("scoreRank"), week, "score", Trips::score);
        rank(out.putArray("mileageRank"), week, "mileage", ts -> sum(ts, t -> t.path("totalMileage").asLong()));
        rank(out.putArray("timeRank"), week, "time", ts -> sum(ts, t -> t.path("totalTime").asLong()));
        return out;
    }

    private static void rank(ArrayNode into, Map<Long, List<ObjectNode>> week, String field, java.util.function.ToLongFunction<List<ObjectNode>> value) {
        List<Long> users = week.keySet().stream().filter(u -> !week.get(u).isEmpty())
                .sorted(Comparator.comparingLong((Long u) -> -value.applyAsLong(week.get(u)))).collect(Collectors.toList());
        int place = 0;
        for (long u : users) {
            ObjectNode user = Accounts.brief(u).put("loginName", Accounts.user(u).path("loginName").asText());
            ObjectNode r = into.addObject().put(field, value.applyAsLong(week.get(u))).put("rank", ++place);
            r.set("user", user);
        }
    }
}
