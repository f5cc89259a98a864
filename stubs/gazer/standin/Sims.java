/*
 * Stand-in for the backend's SIM data-plan calls (part of BackendServer): each card, by ICCID, with
 * its life state and plans. A card the stand-in hasn't met is a custom card (category 0) ready for
 * testing; activating it gives it the free plan. A plan bought takes effect once the billing
 * service reports it paid; no billing service reaches the stand-in (the app's billing stand-in
 * answers unpaid), so every order stays unpaid. Cards live in memory.
 * Fixed tables, small and in the parsers' form: the plans on sale (main plans, add-on packs), the
 * free plan, the monthly purchase limit and the points discount. No usage is reported to the
 * stand-in, so a card's used flow stays 0 (its usage history is this month's plans in effect, none used) and a card has
 * no SIM event messages.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Sims {
    /** Plans on sale: type (1 main, 2 add-on), package id, plan id, code, flow (MB), price, original price, months. */
    static final Object[][] PLANS = {{1, 1L, 101, "M1G", 1024, 30.0, 35.0, 1}, {1, 2L, 102, "M10G", 10240, 100.0, 120.0, 1},
            {2, 3L, 201, "A500M", 500, 10.0, 12.0, 1}, {2, 4L, 202, "A2G", 2048, 25.0, 30.0, 1}};
    static final int FREE_FLOW = 1024, FREE_MONTHS = 3, BUY_MONTHS_LIMIT = 12;
    static final double LIMIT_FLOW = 10240, POINTS_DISCOUNT_RATE = 0.01;
    static final long MONTH_MS = 30L * 24 * 3600 * 1000;

    private static final Map<String, ObjectNode> cards = new ConcurrentHashMap<>();
    private static final Map<String, List<ObjectNode>> plans = new ConcurrentHashMap<>();

    private Sims() {
    }

    static void register(BackendServer s) {
        s.route("*", "/api/v1/sim/firstAction/", c -> {
            ObjectNode card = card(c);
            return BackendServer.JSON.createObjectNode().put("status", card.get("status").asText())
                    .put("activated_date", card.path("activated_date").asLong()).put("deactivated_date", card.path("deactivated_date").asLong())
                    .put("half_deactivated_date", 0).put("flag", card.get("statusFlag").asInt()).put("category", 0)
                    .put("hasSimMsg", 0).put("expiryDate", expiry(c.param("iccid")));
        });
        s.route("*", "/api/v1/sim/checkStatus/", c -> {
            ObjectNode card = card(c);
            return BackendServer.JSON.createObjectNode().put("status", card.get("status").asText())
                    .put("activated_date", card.path("activated_date").asLong()).put("statusFlag", card.get("statusFlag").asInt())
                    .put("freeRatePlan", FREE_FLOW).put("freeMonths", FREE_MONTHS).put("freeDays", 0).put("ratePlanType", 1);
        });
        s.route("*", "/api/v1/sim/activation", c -> {
            ObjectNode card = card(c);
            String state = card.get("status").asText();
            if ("ACTIVATED_NAME".equals(state)) throw new Refusal(400, 0, "card already active");
            long now = System.currentTimeMillis();
            if (!card.has("activated_date")) addPlan(c.param("iccid"), 0, FREE_FLOW, 0, now, now + FREE_MONTHS * MONTH_MS);
            card.put("status", "ACTIVATED_NAME").put("statusFlag", 0).put("activated_date", now);
            return BackendServer.JSON.createObjectNode().put("status", "ACTIVATED_NAME").put("statusFlag", 0).put("date", now);
        });
        s.route("*", "/api/v1/sim/changeToDeactive", c -> {
            card(c).put("status", "DEACTIVATED_NAME").put("statusFlag", c.intParam("statusFlag", 3))
                    .put("deactivated_date", System.currentTimeMillis());
            return BackendServer.JSON.createObjectNode().put("error_code", 0);
        });
        s.route("*", "/api/v1/sim/queryFlow/", c -> {
            card(c);
            double total = 0;
            long now = System.currentTimeMillis();
            for (ObjectNode p : plansOf(c.param("iccid"))) {
                if (p.get("effectiveDate").asLong() <= now && now < p.get("expiryDate").asLong()) total += p.get("flow").asDouble();
            }
            return BackendServer.JSON.createObjectNode().put("totalFlow", total).put("usedFlow", 0).put("remainFlow", total)
                    .put("expiryDate", expiry(c.param("iccid"))).put("usedMonth", 0).put("planStatus", total > 0 ? 1 : 2);
        });
        s.route("*", "/api/v1/sim/queryPurchasedRatePlan", c -> {
            card(c);
            ObjectNode o = BackendServer.JSON.createObjectNode();
            ArrayNode using = o.putArray("usingPlans"), standby = o.putArray("standbyPlans");
            long now = System.currentTimeMillis();
            for (ObjectNode p : plansOf(c.param("iccid"))) {
                if (p.get("expiryDate").asLong() <= now) continue;
                (p.get("effectiveDate").asLong() <= now ? using : standby).add(p);
            }
            return o;
        });
        s.route("*", "/api/v1/sim/querySalesRatePlan", c -> {
            card(c);
            int type = c.intParam("ratePlanType", 1) == 4 ? 1 : c.intParam("ratePlanType", 1);
            ObjectNode o = BackendServer.JSON.createObjectNode().put("buyMonthsLimit", BUY_MONTHS_LIMIT);
            ArrayNode packages = o.putArray("ratePlans");
            for (Object[] p : PLANS) {
                if ((int) p[0] != type) continue;
                ObjectNode pack = packages.addObject().put("packageId", (long) p[1]);
                pack.putArray("renewals").addObject().put("id", (int) p[2]).put("ratePlanCode", (String) p[3])
                        .put("flow", (int) p[4]).put("price", (double) p[5]).put("originPrice", (double) p[6]).put("priority", 1)
                        .put("region", 0).put("duration", (int) p[7]).put("effectType", type == 1 ? 0 : 2).put("mergeFlow", 0);
            }
            return o;
        });
        s.route("*", "/api/v1/sim/queryDiscount", c -> BackendServer.JSON.createObjectNode().put("pointsDiscountRate", POINTS_DISCOUNT_RATE));
        s.route("*", "/api/v1/sim/queryLimitFlow", c -> BackendServer.JSON.createObjectNode().put("limitFlow", LIMIT_FLOW));
        s.route("*", "/api/v1/sim/createOrder", Sims::createOrder);
        s.route("*", "/api/v1/sim/orderEnsure", c -> {
            Accounts.need(c.param("tradeId"));
            return BackendServer.JSON.createObjectNode().put("auditStatus", 0); // unpaid
        });
        s.route("*", "/api/v1/sim/perMonthFlow", c -> {
            card(c);
            // one page: this month, with the plans in effect now (none used: no usage reaches the stand-in)
            ArrayNode months = BackendServer.JSON.createArrayNode();
            long now = System.currentTimeMillis();
            ObjectNode month = BackendServer.JSON.createObjectNode().put("month", new java.text.SimpleDateFormat("yyyy-MM").format(now))
                    .put("dateRange", new java.text.SimpleDateFormat("MM.01-MM.dd").format(now)).put("usageFlow", 0);
            ArrayNode inEffect = month.putArray("ratePlan");
            double total = 0;
            for (ObjectNode p : plansOf(c.param("iccid"))) {
                if (p.get("effectiveDate").asLong() > now || now >= p.get("expiryDate").asLong()) continue;
                inEffect.addObject().put("ratePlanType", p.get("type").asInt()).put("ratePlanFlow", p.get("flow").asDouble())
                        .put("ratePlanDate", p.get("effectiveDate").asLong());
                total += p.get("flow").asDouble();
            }
            if (c.intParam("page", 0) == 0 && total > 0) months.add(month.put("totalFlow", total));
            return months;
        });
    }

    /** The card the call names; one not met before is a new custom card ready for testing. */
    private static ObjectNode card(Call c) {
        String iccid = Accounts.need(c.param("iccid"));
        return cards.computeIfAbsent(iccid, k -> BackendServer.JSON.createObjectNode().put("iccid", k)
                .put("status", "TEST_READY_NAME").put("statusFlag", 0));
    }

    private static List<ObjectNode> plansOf(String iccid) {
        return plans.computeIfAbsent(iccid, k -> new CopyOnWriteArrayList<>());
    }

    private static void addPlan(String iccid, int type, double flow, double price, long from, long to) {
        plansOf(iccid).add(BackendServer.JSON.createObjectNode().put("type", type).put("flow", flow).put("price", price)
                .put("effectiveDate", from).put("expiryDate", to));
    }

    private static long expiry(String iccid) {
        long last = 0;
        for (ObjectNode p : plansOf(iccid)) last = Math.max(last, p.get("expiryDate").asLong());
        return last;
    }

    /** An order of a plan on sale for an active card; it waits for its payment. */
    private static Object createOrder(Call c) {
        ObjectNode card = card(c);
        if (!"ACTIVATED_NAME".equals(card.get("status").asText())) throw new Refusal(400, 0, "card not active");
        Object[] plan = null;
        for (Object[] p : PLANS) if (p[3].equals(c.param("ratePlanCode"))) plan = p;
        if (plan == null) throw new Refusal(400, 0, "no such plan");
        String tradeId = "T" + System.nanoTime();
        ObjectNode order = BackendServer.JSON.createObjectNode().put("tradeId", tradeId).put("totalFee", (double) plan[5]);
        return BackendServer.JSON.createObjectNode().put("error_code", 0).put("error_info", order.toString());
    }
}
