/*
 * Stand-in for the backend's road community calls (part of BackendServer): shares (Resfrag) as
 * the app posts them, the hot, category, followed and kept lists, likes, keeps, comments, reports,
 * view counts, a share's web page (/res/{id}) and the cameras shared near a place. Counts, the
 * caller's own likes and keeps, and the order of the hot list (likes, comments and views) follow
 * from what was posted. The categories are a small fixed table of the type ids the app's shares
 * carry (CATEGORIES). A deleted or unknown share answers 196609 (gone).
 */
package gazer.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;
import gazer.standin.BackendServer.Reply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Shares {
    public static final int GONE = 196609;
    /** The categories: the type ids of shares (0 plain, 2 violation report, 3 2K video). */
    static final Object[][] CATEGORIES = {{0, "Road"}, {2, "Reports"}, {3, "2K video"}};

    private static final AtomicLong ids = new AtomicLong(), commentIds = new AtomicLong();
    private static final Map<Long, ObjectNode> frags = new ConcurrentHashMap<>();
    private static final Map<Long, Set<Long>> likes = new ConcurrentHashMap<>(), keeps = new ConcurrentHashMap<>();
    /** user -> the frags they kept, latest last */
    private static final Map<Long, List<Long>> kept = new ConcurrentHashMap<>();
    private static final Map<Long, AtomicLong> views = new ConcurrentHashMap<>();
    private static final Map<Long, List<ObjectNode>> comments = new ConcurrentHashMap<>();
    /** The reports filed against shares (fragId, type, by), for the backend's staff. */
    private static final List<ObjectNode> reports = new CopyOnWriteArrayList<>();
    /** camera id -> the share state its owner set (cid, shareUrl, status, owner) */
    private static final Map<String, ObjectNode> cameras = new ConcurrentHashMap<>();

    private Shares() {
    }

    static void register(BackendServer s) {
        s.route("POST", "/api/v1/storage/res/fragment", Shares::post);
        s.route("GET", "/api/v1/storage/res/fragment/{id}", c -> view(frag(c), c.userId()));
        s.route("DELETE", "/api/v1/storage/res/fragment/{id}", c -> {
            ObjectNode f = frag(c);
            if (f.path("ownerId").asLong() != c.requireUser()) throw new Refusal(403, Accounts.REFUSED, "not yours");
            f.put("deleted", true);
            return null;
        });
        s.route("GET", "/api/v1/storage/res/fragment/{id}/exist", c -> {
            frag(c);
            return BackendServer.JSON.createObjectNode().put("exist", true);
        });
        s.route("GET", "/api/v1/storage/res/fragment/count/{user}", c -> {
            long user = Long.parseLong(c.param("user"));
            return BackendServer.JSON.createObjectNode().put("count_share", live().filter(f -> f.path("ownerId").asLong() == user).count())
                    .put("count_enshrise", kept.getOrDefault(user, List.of()).stream().filter(Shares::alive).count());
        });
        s.route("GET", "/api/v1/storage/res/fragment/addviewcount/{id}", c -> BackendServer.JSON.createObjectNode()
                .put("count", views.computeIfAbsent(frag(c).get("id").asLong(), k -> new AtomicLong()).incrementAndGet()));
        s.route("GET", "/api/v1/storage/res/fragment/report/{id}/{type}", c -> {
            reports.add(BackendServer.JSON.createObjectNode().put("fragId", frag(c).get("id").asLong())
                    .put("type", c.intParam("type", 0)).put("by", c.requireUser()));
            return null;
        });
        // everyone's shares, or those of the user_id sent (the road tab sends -1)
        s.route("POST", "/api/v1/storage/res/hot/fragments", c -> {
            long user = c.intParam("user_id", -1);
            return page(c, live().filter(f -> user < 0 || f.path("ownerId").asLong() == user).sorted(Comparator
                    .comparingLong((ObjectNode f) -> -heat(f.get("id").asLong())).thenComparingLong(f -> -f.get("id").asLong())));
        });
        s.route("POST", "/api/v1/storage/res/category", c -> {
            ArrayNode out = BackendServer.JSON.createArrayNode();
            for (Object[] k : CATEGORIES) out.addObject().put("id", (Integer) k[0]).put("name", (String) k[1]);
            return out;
        });
        s.route("POST", "/api/v1/storage/res/category/fragments", c -> page(c, newest(f -> f.path("typeId").asInt() == c.intParam("category_id", -1))));
        // the shares of a user and of the users they follow
        s.route("POST", "/api/v1/attention/share", c -> {
            long user = c.intParam("userId", -1);
            return page(c, newest(f -> f.path("ownerId").asLong() == user || Social.attentionType(user, f.path("ownerId").asLong()) > 0));
        });
        s.route("POST", "/api/v1/storage/res/enshrine/fragments", c -> {
            List<Long> mine = new ArrayList<>(kept.getOrDefault((long) c.intParam("user_id", -1), List.of()));
            java.util.Collections.reverse(mine);
            return page(c, mine.stream().filter(Shares::alive).map(frags::get));
        });
        s.route("POST", "/api/v1/storage/res/resfav", c -> mark(c, likes, null));
        s.route("DELETE", "/api/v1/storage/res/resfav/{id}", c -> unmark(c, likes, null));
        s.route("POST", "/api/v1/storage/res/enshrine", c -> mark(c, keeps, kept));
        s.route("DELETE", "/api/v1/storage/res/enshrine/{id}", c -> unmark(c, keeps, kept));
        s.route("POST", "/api/v1/storage/res/resfav/user", c -> {
            long id = c.intParam("fragId", -1);
            Long caller = c.userId();
            ArrayNode out = BackendServer.JSON.createArrayNode();
            pageOf(c, likes.getOrDefault(id, Set.of()).stream().sorted()).forEach(u -> out.add(
                    Accounts.brief(u).put("attentionType", caller == null ? 0 : Social.attentionType(caller, u))));
            return out;
        });
        s.route("POST", "/api/v1/storage/res/comment", c -> {
            long user = c.requireUser(), id = c.intParam("fragId", -1);
            if (!alive(id)) throw new Refusal(404, GONE, "no such share");
            ObjectNode comment = BackendServer.JSON.createObjectNode().put("id", commentIds.incrementAndGet()).put("fragId", id)
                    .put("comment", Accounts.need(c.param("comment"))).put("commitDate", System.currentTimeMillis());
            comment.set("user", Accounts.brief(user));
            JsonNode to = c.body.path("replyToUser").path("id");
            if (to.asLong() > 0) comment.set("replyToUser", Accounts.brief(to.asLong()));
            comments.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(comment);
            Social.did(user, 1036);
            return comment;
        });
        s.route("POST", "/api/v1/storage/res/fragment/{id}/comments", c -> {
            List<ObjectNode> all = new ArrayList<>(comments.getOrDefault(frag(c).get("id").asLong(), List.of()));
            java.util.Collections.reverse(all);
            ArrayNode out = BackendServer.JSON.createArrayNode();
            pageOf(c, all.stream()).forEach(out::add);
            return out;
        });
        s.route("GET", "/api/v1/storage/res/stroy/travelinfo/{id}", c -> {
            ObjectNode f = view(frag(c), c.userId());
            ArrayNode children = f.putArray("childStorys");
            newest(k -> k.path("parentStoryId").asLong() == f.get("id").asLong()).forEach(k -> children.add(view(k, c.userId())));
            return f;
        });
        s.route("GET", "/res/{id}", Shares::webPage);
        s.route("POST", "/api/v1/yaccount/camara/shareStatus", c -> {
            ObjectNode cam = ((ObjectNode) c.body.deepCopy()).put("owner", c.requireUser());
            cameras.put(Accounts.need(c.param("cid")), cam);
            return null;
        });
        s.route("POST", "/api/v1/yaccount/gps", Shares::cameras);
    }

    /** Comments by others on the live shares of this user, oldest first, with the share they are on. */
    public static List<ObjectNode[]> commentsTo(long owner) {
        List<ObjectNode[]> all = new ArrayList<>();
        for (ObjectNode f : frags.values()) {
            if (f.path("ownerId").asLong() != owner || !alive(f.get("id").asLong())) continue;
            for (ObjectNode c : comments.getOrDefault(f.get("id").asLong(), List.of())) {
                if (c.path("user").path("id").asLong() != owner) all.add(new ObjectNode[]{c, f});
            }
        }
        all.sort(java.util.Comparator.comparingLong(p -> p[0].get("id").asLong()));
        return all;
    }

    private static Object post(Call c) {
        long user = c.requireUser();
        if (!c.body.isObject()) throw new Refusal(400, 0, "no share");
        long id = ids.incrementAndGet();
        ObjectNode f = ((ObjectNode) c.body).put("id", id).put("ownerId", user).put("commitDate", System.currentTimeMillis())
                .put("remoteLink", "res/" + id);
        if (!f.has("status")) f.put("status", 1);
        Reports.take(f, user);
        frags.put(id, f);
        Social.did(user, 1028);
        if (f.path("contentType").asInt() == 0) Social.did(user, 1037);
        return BackendServer.JSON.createObjectNode().put("id", id).put("remoteLink", "res/" + id);
    }

    private static boolean alive(long id) {
        ObjectNode f = frags.get(id);
        return f != null && !f.path("deleted").asBoolean();
    }

    private static ObjectNode frag(Call c) {
        long id = Long.parseLong(c.param("id"));
        if (!alive(id)) throw new Refusal(404, GONE, "no such share");
        return frags.get(id);
    }

    private static Stream<ObjectNode> live() {
        return frags.values().stream().filter(f -> !f.path("deleted").asBoolean());
    }

    private static Stream<ObjectNode> newest(Predicate<ObjectNode> which) {
        return live().filter(which).sorted(Comparator.comparingLong(f -> -f.get("id").asLong()));
    }

    /** How much a share draws: likes and comments weigh more than views. */
    private static long heat(long id) {
        return 3L * likes.getOrDefault(id, Set.of()).size() + 2L * comments.getOrDefault(id, List.of()).size()
                + views.getOrDefault(id, new AtomicLong()).get();
    }

    /** A page of a list: the items after start_id when given, else page page_num (from 1) of page_size. */
    private static <T> Stream<T> pageOf(Call c, Stream<T> items) {
        int size = c.intParam("page_size", 10);
        int skip = Math.max(0, (c.intParam("page_num", 1) - 1) * size);
        return items.skip(skip).limit(size);
    }

    private static ArrayNode page(Call c, Stream<ObjectNode> list) {
        Long caller = c.userId();
        ArrayNode out = BackendServer.JSON.createArrayNode();
        String start = c.param("start_id");
        List<ObjectNode> all = list.collect(Collectors.toList());
        if (start != null) {
            int at = 0;
            while (at < all.size() && !all.get(at).get("id").asText().equals(start)) at++;
            all.stream().skip(at + 1L).limit(c.intParam("page_size", 10)).forEach(f -> out.add(view(f, caller)));
        } else {
            pageOf(c, all.stream()).forEach(f -> out.add(view(f, caller)));
        }
        return out;
    }

    /** A share as the caller sees it: its poster, counts and whether the caller liked or kept it. */
    static ObjectNode view(ObjectNode f, Long caller) {
        long id = f.get("id").asLong();
        ObjectNode v = f.deepCopy();
        v.remove("ownerId");
        v.remove("deleted");
        v.set("user", Accounts.brief(f.get("ownerId").asLong()));
        long seen = views.getOrDefault(id, new AtomicLong()).get();
        v.put("favCount", likes.getOrDefault(id, Set.of()).size()).put("enshrineCount", keeps.getOrDefault(id, Set.of()).size())
                .put("commentCount", comments.getOrDefault(id, List.of()).size()).put("viewedCount", seen).put("showViewedCount", seen)
                .put("favByMe", caller != null && likes.getOrDefault(id, Set.of()).contains(caller))
                .put("enshrineByMe", caller != null && keeps.getOrDefault(id, Set.of()).contains(caller));
        return v;
    }

    private static Object mark(Call c, Map<Long, Set<Long>> marks, Map<Long, List<Long>> byUser) {
        long user = c.requireUser(), id = c.intParam("fragId", -1);
        if (!alive(id)) throw new Refusal(404, GONE, "no such share");
        if (marks.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(user) && byUser != null) {
            byUser.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(id);
        }
        return BackendServer.JSON.createObjectNode().put("id", id).put("fragId", id).put("count", marks.get(id).size());
    }

    private static Object unmark(Call c, Map<Long, Set<Long>> marks, Map<Long, List<Long>> byUser) {
        long user = c.requireUser(), id = Long.parseLong(c.param("id"));
        marks.getOrDefault(id, ConcurrentHashMap.newKeySet()).remove(user);
        if (byUser != null) byUser.getOrDefault(user, new ArrayList<>()).remove(id);
        return null;
    }

    /** A share's web page, the link that the app hands on when it shares. */
    private static Object webPage(Call c) {
        ObjectNode f = frag(c);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(f.path("title").asText())).append("</title></head><body><h1>").append(esc(f.path("title").asText()))
                .append("</h1><p>").append(esc(f.path("des").asText())).append("</p>");
        for (JsonNode o : f.path("resobjs")) {
            String src = esc(o.path("remotePath").asText());
            html.append(o.path("type").asInt() == 2 ? "<video controls src=\"" + src + "\"></video>" : "<img src=\"" + src + "\">");
        }
        return new Reply(200, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8))
                .header("Content-Type", "text/html;charset=utf-8");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Cameras shared by their owners within the box, each where its owner last shared from (the
     * car that carries it), at most num.
     */
    private static Object cameras(Call c) {
        double lat0 = Double.parseDouble(c.param("latitude_start")), lat1 = Double.parseDouble(c.param("latitude_end"));
        double lng0 = Double.parseDouble(c.param("longitude_start")), lng1 = Double.parseDouble(c.param("longitude_end"));
        ArrayNode out = BackendServer.JSON.createArrayNode();
        for (ObjectNode cam : cameras.values()) {
            if (cam.path("status").asInt() == 0 || out.size() >= c.intParam("num", 20)) continue;
            long owner = cam.get("owner").asLong();
            ObjectNode last = newest(f -> f.path("ownerId").asLong() == owner && f.path("latitude").asDouble() != 0).findFirst().orElse(null);
            if (last == null) continue;
            double lat = last.get("latitude").asDouble(), lng = last.get("longitude").asDouble();
            if (lat < Math.min(lat0, lat1) || lat > Math.max(lat0, lat1) || lng < Math.min(lng0, lng1) || lng > Math.max(lng0, lng1)) continue;
            ObjectNode user = Accounts.user(owner);
            out.addObject().put("cid", cam.get("cid").asText()).put("isOnline", true).put("liveAddress", cam.path("shareUrl").asText())
                    .put("latitude", lat).put("longitude", lng).put("name", user.path("name").asText()).put("userId", owner)
                    .put("coverPath", user.path("coverPath").asText(""));
        }
        return out;
    }
}
