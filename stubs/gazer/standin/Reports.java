/*
 * Stand-in for the backend's violation report calls (part of BackendServer). A report reaches it
 * as a share (storage/res/fragment, Shares) that carries a trafficEvt: the event gets its id,
 * serial number, date and reporter here, and is kept. The report reasons of a city
 * (traffic/wfrule/{city code, +4096 with parking offences}) are a small fixed table (REASONS) in
 * the form the app's TrafficRule reads; the road names offered for an address (traffic/addr) are
 * those of the reports held in that city that contain it, then the address itself (if any).
 * Events, the events in a box and each device's automatic report switch follow from what was sent.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Reports {
    /** The cities with report reasons (Baidu city codes: Shenzhen, Guangzhou, Nanjing, Shenyang, Beijing, Shanghai). */
    static final int[] CITIES = {340, 257, 315, 58, 131, 289};
    /** reason type (also its weight), description, reward, rewards a month, whether it is a parking offence */
    static final Object[][] REASONS = {
            {9, "Running a red light", 50, 10, false},
            {8, "Driving in the wrong direction", 50, 10, false},
            {7, "Illegal lane change across a solid line", 20, 10, false},
            {6, "Not yielding to pedestrians", 20, 10, false},
            {5, "Using the emergency lane", 20, 10, false},
            {4, "Illegal U-turn", 10, 10, false},
            {3, "Illegal parking", 10, 10, true},
            {1, "Other", 0, 0, false},
    };

    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, ObjectNode> events = new ConcurrentHashMap<>();
    private static final Map<String, Integer> switches = new ConcurrentHashMap<>();
    /** report id -> the cover of the share that carried it */
    private static final Map<Long, String> covers = new ConcurrentHashMap<>();

    private Reports() {
    }

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/traffic/wfrule/{code}", c -> {
            int code = Integer.parseInt(c.param("code")), city = code >= 4096 ? code - 4096 : code;
            ArrayNode out = BackendServer.JSON.createArrayNode();
            for (int known : CITIES) {
                if (known != city) continue;
                for (Object[] r : REASONS) {
                    if ((Boolean) r[4] && code < 4096) continue;
                    out.addObject().put("type", (Integer) r[0]).put("cityCode", city).put("wzCode", String.valueOf(r[0]))
                            .put("wzDes", (String) r[1]).put("rewardValue", (Integer) r[2]).put("rewardNum", (Integer) r[3]);
                }
            }
            return out;
        });
        s.route("POST", "/api/v1/traffic/addr", c -> {
            // the app sends the street or district of its geocoder's answer, empty when that has neither
            String addr = c.param("addr") == null ? "" : c.param("addr");
            int area = c.intParam("cityCode", -1);
            Set<String> names = new LinkedHashSet<>();
            events.values().stream().filter(e -> e.path("areaCode").asInt() == area && e.path("location").asText().contains(addr))
                    .forEach(e -> names.add(e.path("location").asText()));
            if (!addr.isEmpty()) names.add(addr);
            ArrayNode out = BackendServer.JSON.createArrayNode();
            names.forEach(out::add);
            return out;
        });
        s.route("GET", "/api/v1/traffic/evt/{id}", c -> {
            ObjectNode e = events.get(Long.parseLong(c.param("id")));
            if (e == null) throw new Refusal(404, Shares.GONE, "no such report");
            return e;
        });
        s.route("POST", "/api/v1/traffic/gps", Reports::near);
        s.route("GET", "/api/v1/traffic/autoswitch/{uuid}", c -> BackendServer.JSON.createObjectNode()
                .put("isopen", switches.getOrDefault(c.param("uuid"), 0)));
        s.route("*", "/api/v1/traffic/autoswitch", c -> {
            c.requireUser();
            switches.put(Accounts.need(c.param("uuid")), c.intParam("isopen", 0));
            return null;
        });
    }

    /** Takes the report that a share carries: numbers it, dates it and names its reporter. */
    static void take(ObjectNode frag, long user) {
        if (!frag.path("trafficEvt").isObject()) return;
        ObjectNode e = (ObjectNode) frag.get("trafficEvt");
        long id = ids.incrementAndGet(), now = System.currentTimeMillis();
        e.put("id", id).put("commitDate", now).put("status", 1)
                .put("serialNum", new SimpleDateFormat("yyyyMMdd").format(new Date(now)) + String.format("%06d", id));
        e.set("submitUser", Accounts.brief(user));
        covers.put(id, frag.path("coverPath").asText(""));
        events.put(id, e);
    }

    /** The reports within a box, newest first, at most num. */
    private static Object near(Call c) {
        double lat0 = Double.parseDouble(c.param("latitude_start")), lat1 = Double.parseDouble(c.param("latitude_end"));
        double lng0 = Double.parseDouble(c.param("longitude_start")), lng1 = Double.parseDouble(c.param("longitude_end"));
        ArrayNode out = BackendServer.JSON.createArrayNode();
        events.values().stream().filter(e -> {
            double lat = e.path("latitude").asDouble(), lng = e.path("longitude").asDouble();
            return lat >= Math.min(lat0, lat1) && lat <= Math.max(lat0, lat1) && lng >= Math.min(lng0, lng1) && lng <= Math.max(lng0, lng1);
        }).sorted((a, b) -> Long.compare(b.get("id").asLong(), a.get("id").asLong())).limit(c.intParam("num", 50)).forEach(e -> {
            ObjectNode l = out.addObject().put("id", e.get("id").asLong()).put("status", e.path("status").asInt())
                    .put("wgType", e.path("type").asInt()).put("areaCode", e.path("areaCode").asInt()).put("wzdes", e.path("wzdes").asText())
                    .put("commitDate", e.get("commitDate").asLong()).put("latitude", e.path("latitude").asDouble())
                    .put("longitude", e.path("longitude").asDouble()).put("gpsType", e.path("gpsType").asInt())
                    .put("location", e.path("location").asText()).put("serialNum", e.get("serialNum").asText())
                    .put("plate", e.path("carInfo").path("plate").asText());
            l.put("coverImg", covers.getOrDefault(e.get("id").asLong(), ""));
        });
        return out;
    }
}
