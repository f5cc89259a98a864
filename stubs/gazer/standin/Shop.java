/*
 * Stand-in for the backend's gold-shop calls (part of BackendServer): the goods, each user's
 * receiver addresses and goods orders. An exchange (item/save/order with status 2) spends the
 * user's gold (Social.gold: points got, less what orders spent) and makes an unfinished order;
 * sending it again with a receiver address (status 3) completes it. Addresses and orders live in
 * memory per user. The goods are a small fixed table in GoodsInfo's form; ShopPage offers them on
 * the gold shop's web page.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class Shop {
    /** Goods: id, code, name, gold, left in stock. */
    static final Object[][] GOODS = {{1, "G001", "Phone holder", 2, 100}, {2, "G002", "Car charger", 3, 50},
            {3, "G003", "64 GB memory card", 50, 20}};
    /** How long an exchanged order may wait for its address. */
    static final long VALID_MS = 30L * 24 * 3600 * 1000;

    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, List<ObjectNode>> addresses = new ConcurrentHashMap<>();
    private static final Map<Long, List<ObjectNode>> orders = new ConcurrentHashMap<>();

    private Shop() {
    }

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/item/query/prize", c -> {
            ArrayNode all = BackendServer.JSON.createArrayNode();
            for (Object[] g : GOODS) all.add(goods(g));
            return all;
        });
        s.route("GET", "/api/v1/item/detail/info/{id}", c -> goods(goodsRow(c.intParam("id", 0))));
        s.route("*", "/api/v1/item/receiver/address", c -> page(of(addresses, c.requireUser()), c));
        s.route("*", "/api/v1/item/update/address", Shop::saveAddress);
        s.route("GET", "/api/v1/item/delete/address/{id}", c -> {
            if (!of(addresses, c.requireUser()).removeIf(a -> a.get("id").asText().equals(c.param("id")))) {
                throw new Refusal(404, 196609, "no such address");
            }
            return null;
        });
        s.route("*", "/api/v1/item/order/list", c -> {
            List<ObjectNode> mine = new ArrayList<>();
            for (ObjectNode o : of(orders, c.requireUser())) {
                if (c.intParam("type", -1) < 0 || o.get("type").asInt() == c.intParam("type", -1)) mine.add(o);
            }
            Collections.reverse(mine);
            return page(mine, c);
        });
        s.route("*", "/api/v1/item/save/order", Shop::saveOrder);
    }

    private static Object[] goodsRow(int id) {
        for (Object[] g : GOODS) if ((int) g[0] == id) return g;
        throw new Refusal(404, 196609, "no such goods");
    }

    private static ObjectNode goods(Object[] g) {
        return BackendServer.JSON.createObjectNode().put("id", (int) g[0]).put("code", (String) g[1]).put("name", (String) g[2])
                .put("price", "{\"gold\":" + g[3] + ",\"rmb\":0}").put("surplus", (int) g[4]).put("type", 0);
    }

    private static List<ObjectNode> of(Map<Long, List<ObjectNode>> all, long user) {
        return all.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
    }

    private static List<ObjectNode> page(List<ObjectNode> all, Call c) {
        int size = c.intParam("pageSize", 20), from = (Math.max(c.intParam("pageNum", 1), 1) - 1) * size;
        return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
    }

    /** Adds (id 0) or changes an address; a default address makes the others not default. */
    private static Object saveAddress(Call c) {
        long user = c.requireUser();
        if (!c.body.isObject()) throw new Refusal(400, 0, "no address");
        ObjectNode addr = ((ObjectNode) c.body).deepCopy();
        for (String f : new String[]{"recipient", "location", "phoneNo"}) Accounts.need(addr.path(f).asText(null));
        List<ObjectNode> mine = of(addresses, user);
        synchronized (mine) {
            long id = addr.path("id").asLong();
            if (id > 0 && !mine.removeIf(a -> a.get("id").asLong() == id)) throw new Refusal(404, 196609, "no such address");
            if (id <= 0) addr.put("id", ids.incrementAndGet());
            if (addr.path("isDefaultLoc").asInt() == 1 || mine.isEmpty()) {
                for (ObjectNode a : mine) a.put("isDefaultLoc", 0);
                addr.put("isDefaultLoc", 1);
            }
            mine.add(addr);
        }
        return addr;
    }

    /** Status 2: an exchange of the goods named, paid in gold. Status 3: the user's unfinished order, completed with its address. */
    private static Object saveOrder(Call c) {
        long user = c.requireUser();
        JsonNode body = c.body;
        if (body.path("status").asInt() == 3) {
            for (ObjectNode o : of(orders, user)) {
                if (o.get("id").asLong() != body.path("id").asLong()) continue;
                if (o.get("status").asInt() == 3) throw new Refusal(400, 0, "order already completed");
                if (o.get("endTime").asLong() < System.currentTimeMillis()) throw new Refusal(400, 0, "order expired");
                JsonNode addr = body.path("receiverAddr");
                for (String f : new String[]{"recipient", "location", "phoneNo"}) Accounts.need(addr.path(f).asText(null));
                o.set("receiverAddr", addr);
                if (body.hasNonNull("remark")) o.set("remark", body.get("remark"));
                return o.put("status", 3);
            }
            throw new Refusal(404, 196609, "no such order");
        }
        return exchange(user, body.path("goldItem"), body.path("type").asInt());
    }

    /** An exchange of the goods named in goldItem ([{"id":N}, ...]), paid in the user's gold: the new unfinished order. */
    static ObjectNode exchange(long user, JsonNode goldItem, int type) {
        ArrayNode items = BackendServer.JSON.createArrayNode();
        int gold = 0;
        for (JsonNode wanted : goldItem) {
            Object[] g = goodsRow(wanted.path("id").asInt());
            items.add(goods(g));
            gold += (int) g[3];
        }
        if (items.isEmpty()) throw new Refusal(400, 0, "no goods");
        Social.spend(user, gold);
        long id = ids.incrementAndGet(), now = System.currentTimeMillis();
        ObjectNode o = BackendServer.JSON.createObjectNode().put("id", id).put("userId", user).put("type", type)
                .put("code", String.format("GO%08d", id)).put("createTime", now).put("startTime", now).put("endTime", now + VALID_MS)
                .put("status", 2);
        o.set("goldItem", items);
        of(orders, user).add(o);
        return o;
    }
}
