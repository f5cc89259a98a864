/*
 * Stand-in for the backend's after-sales calls (part of BackendServer): the user's cameras, as the
 * app reported them with termdev/, each with its latest repair application; applying, a camera's
 * application history, the return address and logistics of a repair, and the accessories.
 * Applications live in memory per user. An application waits at
 * status 1 (pending) until the service centre, which the stand-in doesn't have, takes it up: a test
 * acts for it with accept (2, the user is to send the camera), receive (6, in repair) and sendBack
 * (7, completed, with the return waybill); sending the camera with its logistics makes it status 4
 * (received). Fixed tables: one year of
 * guarantee from the camera's first test, the service centre's address, one list of accessories
 * for every model (code 1700: the camera itself).
 */
package gazer.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class Repairs {
    /** error_code of an application for a camera whose last one is still open. */
    public static final int STILL_OPEN = 1;
    static final long GUARANTEE_MS = 365L * 24 * 3600 * 1000;
    static final String[] CENTRE = {"After-sales service", "02000000000", "1 Service Road, Guangzhou"};
    static final Object[][] ACCESSORIES = {{1700, "Camera body"}, {1701, "Car charger"}, {1702, "Mount"}};

    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, List<ObjectNode>> applications = new ConcurrentHashMap<>();

    private Repairs() {
    }

    static void register(BackendServer s) {
        s.route("*", "/api/v2/quality/list", c -> {
            long user = c.requireUser();
            Map<String, JsonNode> cams = new LinkedHashMap<>();
            for (JsonNode d : Accounts.devicesOf(user)) cams.put(d.path("uuid").asText(), d);
            ArrayNode all = BackendServer.JSON.createArrayNode();
            for (JsonNode d : cams.values()) {
                String model = d.path("product").path("innerName").asText("");
                long tested = d.path("testDate").asLong(0);
                ObjectNode r = all.addObject().put("uuid", d.path("uuid").asText())
                        .put("name", d.path("name").asText(model)).put("model", model)
                        .put("isGuaranteed", tested <= 0 || System.currentTimeMillis() - tested < GUARANTEE_MS ? 1 : 0);
                ObjectNode last = latest(user, d.path("uuid").asText());
                if (last != null) r.set("quality", quality(last));
            }
            return all;
        });
        s.route("*", "/api/v2/quality/save", Repairs::apply);
        s.route("*", "/api/v2/quality/devHistoryList", c -> {
            List<ObjectNode> mine = new ArrayList<>();
            for (ObjectNode a : of(c.requireUser())) if (a.get("uuid").asText().equals(c.param("uuid"))) mine.add(0, a);
            int size = c.intParam("pageSize", 10), from = (Math.max(c.intParam("pageNum", 1), 1) - 1) * size;
            return mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()));
        });
        s.route("GET", "/api/v2/quality/queryDetail/{id}", c -> {
            ObjectNode a = application(c.requireUser(), c.param("id"));
            ObjectNode d = BackendServer.JSON.createObjectNode().put("code", a.get("code").asText());
            d.putObject("address").put("username", CENTRE[0]).put("phone", CENTRE[1]).put("address", CENTRE[2]);
            return d;
        });
        s.route("*", "/api/v2/quality/accessories", c -> {
            ArrayNode all = BackendServer.JSON.createArrayNode();
            for (Object[] a : ACCESSORIES) all.addObject().put("code", (int) a[0]).put("name", (String) a[1]);
            return all;
        });
        s.route("*", "/api/v2/quality/saveAddress", c -> {
            ObjectNode a = application(c.requireUser(), c.param("id"));
            for (String f : new String[]{"logisticsCompany", "logisticsCode", "username", "phone", "address"}) {
                a.put(f, Accounts.need(c.param(f)));
            }
            if (c.param("partInfo") != null) a.put("partInfo", c.param("partInfo"));
            return a.put("status", 4).put("time", System.currentTimeMillis());
        });
    }

    /** One application a camera named; refuses a camera that isn't the user's, or whose last application is still open. */
    private static Object apply(Call c) {
        long user = c.requireUser();
        for (String f : new String[]{"realname", "phone"}) Accounts.need(c.param(f));
        JsonNode devices = c.body.path("qualityDevice");
        if (devices.size() == 0) throw new Refusal(400, 0, "no camera named");
        List<ObjectNode> made = new ArrayList<>();
        for (JsonNode dev : devices) {
            String uuid = dev.path("uuid").asText();
            boolean mine = false;
            for (JsonNode d : Accounts.devicesOf(user)) mine |= d.path("uuid").asText().equals(uuid);
            if (!mine) throw new Refusal(400, 0, "not the user's camera");
            ObjectNode last = latest(user, uuid);
            if (last != null && last.get("status").asInt() != 3 && last.get("status").asInt() != 5 && last.get("status").asInt() < 7) {
                throw new Refusal(400, STILL_OPEN, "an application of this camera is open");
            }
            long id = ids.incrementAndGet(), now = System.currentTimeMillis();
            ObjectNode a = BackendServer.JSON.createObjectNode().put("id", id).put("uuid", uuid).put("status", 1)
                    .put("code", String.format("RP%08d", id)).put("des", dev.path("faultDes").asText(""))
                    .put("faultDes", dev.path("faultDes").asText("")).put("time", now).put("applyTime", now)
                    .put("devSource", c.body.path("devSource").asLong()).put("buyCode", c.body.path("buyCode").asText(""))
                    .put("realname", c.param("realname")).put("phone", c.param("phone"));
            ArrayNode imgs = a.putArray("faultImg");
            for (JsonNode img : dev.path("faultImg")) imgs.addObject().put("img", img.asText());
            made.add(a);
        }
        of(user).addAll(made);
        return BackendServer.JSON.createObjectNode();
    }

    /** The service centre takes up the application with this code: the user is to send the camera. */
    public static void accept(String code) {
        centre(code, 1, 2);
    }

    /** The service centre has the camera that the user sent: its repair is in progress. */
    public static void receive(String code) {
        centre(code, 4, 6);
    }

    /** The service centre sends the repaired camera back with this courier and waybill. */
    public static void sendBack(String code, String company, String waybill) {
        synchronized (BackendServer.RECORDS) {
            centre(code, 6, 7).put("logisticsCompany", company).put("logisticsCode", waybill);
        }
    }

    /** Moves the application with this code on from status from to status to, as the service centre does. */
    private static ObjectNode centre(String code, int from, int to) {
        synchronized (BackendServer.RECORDS) {
            for (List<ObjectNode> mine : applications.values()) {
                for (ObjectNode a : mine) {
                    if (!a.get("code").asText().equals(code)) continue;
                    if (a.get("status").asInt() != from) throw new IllegalStateException(code + " is at status " + a.get("status").asInt());
                    return a.put("status", to).put("time", System.currentTimeMillis());
                }
            }
        }
        throw new IllegalArgumentException("no application " + code);
    }

    private static ObjectNode quality(ObjectNode a) {
        ObjectNode q = BackendServer.JSON.createObjectNode();
        for (String f : new String[]{"id", "status", "code", "des", "reason", "time", "logisticsCompany", "logisticsCode"}) {
            if (a.has(f)) q.set(f, a.get(f));
        }
        return q;
    }

    private static ObjectNode latest(long user, String uuid) {
        ObjectNode last = null;
        for (ObjectNode a : of(user)) if (a.get("uuid").asText().equals(uuid)) last = a;
        return last;
    }

    private static ObjectNode application(long user, String id) {
        for (ObjectNode a : of(user)) if (a.get("id").asText().equals(id)) return a;
        throw new Refusal(404, 196609, "no such application");
    }

    private static List<ObjectNode> of(long user) {
        return applications.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
    }
}
