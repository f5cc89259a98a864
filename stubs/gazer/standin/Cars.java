/*
 * Stand-in for the backend's car-owner calls (part of BackendServer): each user's cars, the areas,
 * provinces and cities where violations can be looked up, the car brand and series file, the owner
 * details that paying a violation needs, violation orders and coupons. Cars, owners, orders and
 * coupons live in memory per user; coupons come from the gold shop, which nothing here reaches.
 * Fixed tables, small and in the parsers' form: the supported plate areas, three provinces with
 * their cities and the engine and frame number lengths that each city's lookup needs, four car
 * brands with their series, the offer rule 5 (up to 5 yuan off each violation's service fee) and
 * the owner details an order needs (name and phone). An order is paid only through the billing
 * service, whose stand-in answers unpaid. The brand file is the tar.gz that TrafficManager unpacks
 * (brand_table.csv, series_table.csv in GBK, one solid-colour logo a brand), stored without
 * compression: the app takes a file under 200 KB for a broken download. Violations come from the
 * traffic authority, which the stand-in doesn't reach: a test adds one with addViolation(plate,
 * json); otherwise a car has none.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;
import gazer.standin.BackendServer.Reply;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public final class Cars {
    /** Refusals of car/add that the app's screen names. */
    public static final int FRAME_ERROR = 258, ENGINE_ERROR = 259, UNSUPPORTED = 260;
    /** Provinces: id, name, sort letter, plate prefix; then their cities: id, name, engine and frame number lengths. */
    static final Object[][] PROVINCES = {
            {1, "北京", "B", "京", new Object[][]{{101, "北京", 6, 0}}},
            {2, "广东", "G", "粤", new Object[][]{{201, "广州", 6, 17}, {202, "深圳", 0, 6}}},
            {3, "上海", "S", "沪", new Object[][]{{301, "上海", 6, 0}}}};
    /** Supported plate areas: prefix, letters (null: all). */
    static final String[][] AREAS = {{"京", null}, {"粤", "ABS"}, {"沪", null}};
    /** Brands: id, name, sort letter, logo colour; series: id, name, brand id. */
    static final Object[][] BRANDS = {{1, "Aurora", "A", 0x3060c0}, {2, "Bison", "B", 0xc03030},
            {3, "Comet", "C", 0x30a050}, {4, "Delta", "D", 0xd0a020}};
    static final Object[][] SERIES = {{11, "Aurora One", 1}, {12, "Aurora Two", 1}, {21, "Bison Van", 2},
            {31, "Comet City", 3}, {41, "Delta Sport", 4}};

    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, List<ObjectNode>> cars = new ConcurrentHashMap<>();
    private static final Map<String, List<JsonNode>> violations = new ConcurrentHashMap<>();
    private static final Map<Long, ObjectNode> owners = new ConcurrentHashMap<>();
    private static final Map<Long, List<ObjectNode>> orders = new ConcurrentHashMap<>();
    private static final Map<Long, List<ObjectNode>> coupons = new ConcurrentHashMap<>();
    private static byte[] brandFile;

    private Cars() {
    }

    static void register(BackendServer s) {
        s.route("*", "/api/v1/traffic/province", c -> ok(provinces()));
        s.route("*", "/api/v1/traffic/city", c -> ok(cities(c.intParam("provinceId", 0))));
        s.route("*", "/api/v1/traffic/querySupportArea", c -> supportArea());
        s.route("*", "/api/v1/traffic/all/car/info", c -> BackendServer.JSON.createObjectNode()
                .put("md5", DashcamServer.md5(brandFile())).put("url", "http://127.0.0.1:" + s.port() + "/files/car_brand_series.tar.gz"));
        s.route("GET", "/files/car_brand_series.tar.gz", c -> new Reply(200, brandFile()).header("Content-Type", "application/gzip"));
        s.route("*", "/api/v1/traffic/detail", c -> {
            ArrayNode all = BackendServer.JSON.createArrayNode();
            for (ObjectNode car : carsOf(c.requireUser())) all.add(withViolations(car));
            return all;
        });
        s.route("*", "/api/v1/traffic/car/add", Cars::addCar);
        s.route("*", "/api/v1/traffic/car/delete", c -> {
            long id = Long.parseLong(Accounts.need(c.param("carinfoId")));
            if (!carsOf(c.requireUser()).removeIf(car -> car.get("id").asLong() == id)) throw new Refusal(404, 196609, "no such car");
            return null;
        });
        s.route("*", "/api/v1/traffic/car/handle", c -> {
            List<JsonNode> all = violations.getOrDefault(Accounts.need(c.param("plate")), List.of());
            int size = c.intParam("pageSize", 10), from = (Math.max(c.intParam("pageNum", 1), 1) - 1) * size;
            return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
        });
        // the offer on violations' service fees: 5001 takes off up to rule fen a violation
        s.route("GET", "/api/v1/traffic/rules/{id}", c -> {
            if (!"5".equals(c.param("id"))) throw new Refusal(404, 196609, "no such rule");
            return BackendServer.JSON.createObjectNode().put("id", 5).put("code", 5001).put("rule", 500).put("isUse", 1);
        });
        s.route("*", "/api/v1/traffic/carOwner/info", c -> owner(car(c.requireUser(), c.param("carinfoId"))));
        s.route("*", "/api/v1/traffic/carOwner/need", c -> {
            ObjectNode need = BackendServer.JSON.createObjectNode();
            need.set("data", owner(car(c.requireUser(), c.param("carInfoId"))));
            need.putObject("rule").put("ownerName", 1).put("ownerPhone", 1).put("drivingLicensePath", 0)
                    .put("drivingSecondLicensePath", 0).put("majorViolationPath", 0).put("majorSecondViolationPath", 0);
            return need;
        });
        s.route("*", "/api/v1/traffic/carOwner/add", c -> {
            ObjectNode car = car(c.requireUser(), c.body.path("carInfo").path("id").asText(null));
            ObjectNode owner = ((ObjectNode) c.body).deepCopy();
            owner.set("carInfo", BackendServer.JSON.createObjectNode().put("id", car.get("id").asLong()).put("plate", car.get("plate").asText()));
            if (!owner.hasNonNull("id")) owner.put("id", ids.incrementAndGet());
            owners.put(car.get("id").asLong(), owner);
            return null;
        });
        s.route("*", "/api/v1/traffic/create/order", Cars::createOrders);
        s.route("*", "/api/v1/traffic/order/detail", c -> {
            List<String> wanted = List.of(Accounts.need(c.param("orderId")).split(","));
            ArrayNode found = BackendServer.JSON.createArrayNode();
            for (ObjectNode o : ordersOf(c.requireUser())) if (wanted.contains(o.get("orderId").asText())) found.add(o);
            return found;
        });
        s.route("*", "/api/v1/traffic/order/detail/byVioId", c -> {
            for (ObjectNode o : ordersOf(c.requireUser())) {
                if (o.path("orderDetails").path("id").asText().equals(c.param("vioId"))) return o;
            }
            throw new Refusal(404, 196609, "no such order");
        });
        s.route("*", "/api/v1/traffic/order/list", c -> {
            List<ObjectNode> all = new java.util.ArrayList<>(ordersOf(c.requireUser()));
            java.util.Collections.reverse(all);
            int size = c.intParam("pageSize", 10), from = (Math.max(c.intParam("pageNum", 1), 1) - 1) * size;
            return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
        });
        s.route("*", "/api/v1/traffic/order/delete", c -> {
            String id = Accounts.need(c.param("orderId"));
            if (!ordersOf(c.requireUser()).removeIf(o -> o.get("orderId").asText().equals(id) && o.get("status").asInt() != 1)) {
                throw new Refusal(400, 196609, "no such order, or one being handled");
            }
            return null;
        });
        s.route("*", "/api/v1/traffic/apply/refund", c -> {
            order(c.requireUser(), c.param("orderId")).put("status", 3);
            return null;
        });
        s.route("*", "/api/v1/grade/coupon", c -> {
            List<ObjectNode> all = coupons.getOrDefault(c.requireUser(), List.of());
            int size = c.intParam("pageSize", 10), from = (Math.max(c.intParam("pageNum", 1), 1) - 1) * size;
            return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
        });
        s.route("GET", "/api/v1/grade/coupon/status/{id}", c -> {
            for (ObjectNode coupon : coupons.getOrDefault(c.requireUser(), List.of())) {
                if (coupon.get("id").asText().equals(c.param("id"))) return coupon.put("usedStatus", 1);
            }
            throw new Refusal(404, 196609, "no such coupon");
        });
    }

    /** The user's car with this id; refuses when there is none. */
    private static ObjectNode car(long user, String id) {
        for (ObjectNode car : carsOf(user)) if (car.get("id").asText().equals(id)) return car;
        throw new Refusal(404, 196609, "no such car");
    }

    /** The car's owner details, or empty ones that name the car. */
    private static ObjectNode owner(ObjectNode car) {
        ObjectNode owner = owners.get(car.get("id").asLong());
        if (owner != null) return owner;
        ObjectNode empty = BackendServer.JSON.createObjectNode();
        empty.putObject("carInfo").put("id", car.get("id").asLong()).put("plate", car.get("plate").asText());
        return empty;
    }

    /** One order a violation: its fine, less the offer of rule 5 when asked for. Refuses without the owner's name and phone. */
    private static Object createOrders(Call c) {
        long user = c.requireUser();
        JsonNode owner = c.body.path("carOwnerInfo");
        if (owner.path("ownerName").asText("").isEmpty() || owner.path("ownerPhone").asText("").isEmpty()) {
            throw new Refusal(400, 0, "owner name and phone needed");
        }
        ObjectNode car = car(user, owner.path("carInfo").path("id").asText(null));
        ArrayNode made = BackendServer.JSON.createArrayNode();
        for (String thirdId : Accounts.need(c.param("violation")).split(",")) {
            JsonNode v = null;
            for (JsonNode one : violations.getOrDefault(car.get("plate").asText(), List.of())) {
                if (one.path("thirdId").asText().equals(thirdId)) v = one;
            }
            if (v == null) throw new Refusal(404, 196609, "no such violation " + thirdId);
            long n = ids.incrementAndGet();
            int favourable = c.intParam("ruleId", 0) == 5 ? (int) Math.min(v.path("dbf").asDouble() * 100, 500) : 0;
            ObjectNode o = BackendServer.JSON.createObjectNode().put("id", n).put("orderId", "V" + n).put("payOrderId", "P" + n)
                    .put("plate", car.get("plate").asText()).put("createTime", System.currentTimeMillis()).put("status", 0)
                    .put("amount", (int) Math.ceil(v.path("jkze").asDouble())).put("favourable", favourable)
                    .put("favourableStatus", favourable > 0 ? 1 : 0).put("canRefund", 0);
            ((ObjectNode) v).put("id", n); // the violation now has its order
            o.set("orderDetails", v);
            ordersOf(user).add(o);
            made.add(o);
        }
        return made;
    }

    private static ObjectNode order(long user, String orderId) {
        for (ObjectNode o : ordersOf(user)) if (o.get("orderId").asText().equals(orderId)) return o;
        throw new Refusal(404, 196609, "no such order");
    }

    private static List<ObjectNode> ordersOf(long user) {
        return orders.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
    }

    /** The answer form of the province and city calls. */
    private static ObjectNode ok(ArrayNode data) {
        ObjectNode o = BackendServer.JSON.createObjectNode().put("status", "OK");
        o.set("data", data);
        return o;
    }

    private static ArrayNode provinces() {
        ArrayNode all = BackendServer.JSON.createArrayNode();
        for (Object[] p : PROVINCES) {
            all.addObject().put("id", (int) p[0]).put("province", (String) p[1]).put("prepro", (String) p[2]).put("probreif", (String) p[3]);
        }
        return all;
    }

    private static ArrayNode cities(int provinceId) {
        ArrayNode all = BackendServer.JSON.createArrayNode();
        for (Object[] p : PROVINCES) {
            if ((int) p[0] != provinceId) continue;
            for (Object[] city : (Object[][]) p[4]) {
                all.addObject().put("id", (int) city[0]).put("provinceid", provinceId).put("cityname", (String) city[1])
                        .put("enginenumlen", (int) city[2]).put("framenumlen", (int) city[3]);
            }
        }
        return all;
    }

    private static Object[] city(int id) {
        for (Object[] p : PROVINCES) {
            for (Object[] city : (Object[][]) p[4]) if ((int) city[0] == id) return city;
        }
        return null;
    }

    private static ObjectNode supportArea() {
        ObjectNode o = BackendServer.JSON.createObjectNode();
        ArrayNode common = o.putArray("commonCar"), newCar = o.putArray("newCar");
        for (String[] a : AREAS) {
            ObjectNode area = common.addObject().put("isAll", a[1] == null ? 1 : 0).put("name", a[0]).put("prefix", a[0]);
            ArrayNode letters = area.putArray("citys");
            if (a[1] != null) for (char l : a[1].toCharArray()) letters.add(String.valueOf(l));
            newCar.addObject().put("isAll", area.get("isAll").asInt()).put("name", a[0]).put("prefix", a[0]);
        }
        return o;
    }

    /** Whether the plate's prefix and letter are in a supported area. */
    private static boolean supported(String plate) {
        if (plate == null || plate.length() < 2) return false;
        for (String[] a : AREAS) {
            if (plate.startsWith(a[0])) return a[1] == null || a[1].indexOf(plate.charAt(1)) >= 0;
        }
        return false;
    }

    /**
     * Adds a car, or updates the user's car with the same id or plate. Refuses an unsupported
     * plate, and an engine or frame number shorter than a lookup city needs.
     */
    private static Object addCar(Call c) {
        long user = c.requireUser();
        if (!c.body.isObject()) throw new Refusal(400, 0, "no car");
        ObjectNode car = ((ObjectNode) c.body).deepCopy();
        String plate = Accounts.need(car.path("plate").asText(null)).toUpperCase();
        if (!supported(plate)) throw new Refusal(400, UNSUPPORTED, "plate not supported");
        String engine = car.path("engineNum").asText(""), frame = car.path("frameNum").asText("");
        for (String code : car.path("violationCitys").asText("").split(",")) {
            Object[] city = code.contains("-") ? city(Integer.parseInt(code.split("-")[0])) : null;
            if (city == null) continue;
            if (frame.length() < (int) city[3]) throw new Refusal(400, FRAME_ERROR, "frame number too short for " + city[1]);
            if (engine.length() < (int) city[2]) throw new Refusal(400, ENGINE_ERROR, "engine number too short for " + city[1]);
        }
        car.put("plate", plate).put("status", 0).put("msg", "");
        car.remove("trafficInfo");
        List<ObjectNode> mine = carsOf(user);
        synchronized (mine) {
            ObjectNode old = null;
            for (ObjectNode o : mine) {
                if (o.get("id").asLong() == car.path("id").asLong(-1) || o.get("plate").asText().equals(plate)) old = o;
            }
            car.put("id", old != null ? old.get("id").asLong() : ids.incrementAndGet());
            if (old != null) mine.remove(old);
            mine.add(car);
        }
        return withViolations(car);
    }

    private static ObjectNode withViolations(ObjectNode car) {
        ObjectNode o = car.deepCopy();
        o.putArray("trafficInfo").addAll(violations.getOrDefault(car.get("plate").asText(), List.of()));
        return o;
    }

    static List<ObjectNode> carsOf(long user) {
        return cars.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
    }

    /** A violation of the car with this plate, as the traffic authority would report it (ViolationInfo's form, no order yet). */
    public static void addViolation(String plate, ObjectNode violation) {
        violations.computeIfAbsent(plate, k -> new CopyOnWriteArrayList<>()).add(violation);
    }

    private static synchronized byte[] brandFile() throws IOException {
        if (brandFile != null) return brandFile;
        Charset gbk = Charset.forName("GBK");
        StringBuilder brands = new StringBuilder("id,name,preName,coverPath\n"), series = new StringBuilder("id,name,brandId,brandName\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(out) {
            {
                def.setLevel(Deflater.NO_COMPRESSION);
            }
        })) {
            String dir = "demo_car_brand_series/";
            for (String d : new String[]{dir, dir + "brand_pictures/", dir + "brand_pictures/large/"}) {
                tar.putArchiveEntry(new TarArchiveEntry(d));
                tar.closeArchiveEntry();
            }
            for (Object[] b : BRANDS) {
                String logo = b[1].toString().toLowerCase() + ".bmp";
                brands.append(b[0]).append(',').append(b[1]).append(',').append(b[2]).append(',').append(logo).append('\n');
                BufferedImage img = new BufferedImage(140, 140, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = img.createGraphics();
                g.setColor(new Color((int) b[3]));
                g.fillRect(0, 0, 140, 140);
                g.dispose();
                ByteArrayOutputStream bmp = new ByteArrayOutputStream();
                ImageIO.write(img, "bmp", bmp);
                put(tar, dir + "brand_pictures/large/" + logo, bmp.toByteArray());
            }
            for (Object[] sr : SERIES) {
                series.append(sr[0]).append(',').append(sr[1]).append(',').append(sr[2]).append(",-\n");
            }
            put(tar, dir + "brand_table.csv", brands.toString().getBytes(gbk));
            put(tar, dir + "series_table.csv", series.toString().getBytes(gbk));
        }
        brandFile = out.toByteArray();
        return brandFile;
    }

    /** One file into a tar archive (the trips' archives use it too). */
    static void put(TarArchiveOutputStream tar, String name, byte[] data) throws IOException {
        TarArchiveEntry e = new TarArchiveEntry(name);
        e.setSize(data.length);
        tar.putArchiveEntry(e);
        tar.write(data);
        tar.closeArchiveEntry();
    }
}
