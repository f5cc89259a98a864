/*
 * Stand-in for the backend's road-community message calls (part of BackendServer): a user's
 * messages are the comments that others made on the user's shares (Shares keeps them), newest
 * first, with the count of those not yet read; clearing the count (msg/resfrag/del) marks them
 * read. The read marks live in memory.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messages {
    /** user -> the id of the last message read */
    private static final Map<Long, Long> readUpTo = new ConcurrentHashMap<>();

    private Messages() {
    }

    static void register(BackendServer s) {
        s.route("POST", "/api/v1/storage/res/msg/resfrag", c -> {
            long user = c.requireUser();
            long before = c.param("start_id") == null ? Long.MAX_VALUE : Long.parseLong(c.param("start_id"));
            List<ObjectNode[]> all = Shares.commentsTo(user);
            ArrayNode out = BackendServer.JSON.createArrayNode();
            int size = c.intParam("page_size", 20), skip = (Math.max(c.intParam("page_num", 1), 1) - 1) * size;
            for (int i = all.size() - 1; i >= 0 && out.size() < size; i--) {
                ObjectNode comment = all.get(i)[0], frag = all.get(i)[1];
                if (comment.get("id").asLong() >= before || skip-- > 0) continue;
                ObjectNode m = out.addObject().put("id", comment.get("id").asLong()).put("msg", comment.path("comment").asText())
                        .put("fragId", frag.get("id").asLong()).put("fragTitle", frag.path("title").asText())
                        .put("ownerUserId", user).put("commitDate", comment.path("commitDate").asLong());
                m.set("occurUser", comment.get("user"));
            }
            return out;
        });
        s.route("GET", "/api/v1/storage/res/msg/resfrag/count", c -> {
            long user = c.requireUser(), read = readUpTo.getOrDefault(user, 0L);
            return BackendServer.JSON.createObjectNode().put("count",
                    Shares.commentsTo(user).stream().filter(p -> p[0].get("id").asLong() > read).count());
        });
        s.route("GET", "/api/v1/storage/res/msg/resfrag/del", c -> {
            long user = c.requireUser();
            List<ObjectNode[]> all = Shares.commentsTo(user);
            if (!all.isEmpty()) readUpTo.put(user, all.get(all.size() - 1)[0].get("id").asLong());
            return null;
        });
    }
}
