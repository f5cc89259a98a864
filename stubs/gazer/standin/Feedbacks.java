/*
 * Stand-in for the backend's feedback calls (part of BackendServer): each user's feedback and the
 * messages under it, and the upload of the log that comes with a feedback. The log goes to the
 * cloud's object storage (Aliyun OSS), which can't be reached here: the app's OSS endpoint setting
 * (ServerApiConfig.OSS_*_ENDPOINT, from gazer.outside.host) points it at this server, which hands
 * out a short-lived upload credential (storage/uptoken) and keeps what is put. Feedback, messages
 * and uploaded objects live in memory. The service staff who answer feedback are not here, so no
 * new reply ever arrives.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;
import gazer.standin.BackendServer.Reply;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class Feedbacks {
    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, List<ObjectNode>> feedbacks = new ConcurrentHashMap<>();
    private static final Map<Long, List<ObjectNode>> messages = new ConcurrentHashMap<>();
    /** Objects put in object storage: bucket/key to bytes. */
    private static final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private Feedbacks() {
    }

    static void register(BackendServer s) {
        s.route("POST", "/api/v1/feedback", c -> {
            long user = c.requireUser();
            if (!c.body.isObject() || Accounts.need(c.body.path("feedbackDes").asText(null)).trim().isEmpty()) {
                throw new Refusal(400, 0, "no feedback");
            }
            ObjectNode f = ((ObjectNode) c.body).deepCopy().put("id", ids.incrementAndGet()).put("msgCount", 0);
            f.set("user", Accounts.brief(user));
            of(feedbacks, user).add(f);
            return BackendServer.JSON.createObjectNode().put("id", f.get("id").asLong());
        });
        s.route("POST", "/api/v1/feedback/all", c -> {
            List<ObjectNode> mine = new ArrayList<>(of(feedbacks, c.requireUser()));
            java.util.Collections.reverse(mine);
            int size = c.intParam("page_size", 20), from = (Math.max(c.intParam("page_num", 1), 1) - 1) * size;
            return mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()));
        });
        s.route("GET", "/api/v1/feedback/msg/new", c -> {
            c.requireUser();
            return BackendServer.JSON.createArrayNode(); // replies come from the service staff
        });
        s.route("POST", "/api/v1/feedback/msg", c -> {
            long user = c.requireUser();
            ObjectNode f = feedback(user, c.body.path("feedbackId").asText());
            ObjectNode m = ((ObjectNode) c.body).deepCopy().put("id", ids.incrementAndGet()).put("commitDate", System.currentTimeMillis());
            m.set("user", Accounts.brief(user));
            of(messages, f.get("id").asLong()).add(m);
            f.put("msgCount", f.get("msgCount").asLong() + 1);
            return BackendServer.JSON.createObjectNode().put("id", m.get("id").asLong());
        });
        s.route("DELETE", "/api/v1/feedback/msg", c -> {
            long user = c.requireUser();
            for (ObjectNode f : of(feedbacks, user)) of(messages, f.get("id").asLong()).removeIf(m -> m.get("id").asText().equals(c.param("id")));
            return null;
        });
        s.route("GET", "/api/v1/feedback/{id}", c -> feedback(c.requireUser(), c.param("id")));
        s.route("POST", "/api/v1/feedback/{id}/msgs", c -> {
            List<ObjectNode> all = of(messages, feedback(c.requireUser(), c.param("id")).get("id").asLong());
            int size = c.intParam("page_size", 20), from = (Math.max(c.intParam("page_num", 1), 1) - 1) * size;
            return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
        });
        // an upload credential for the object storage, for the session's user
        s.route("POST", "/api/v1/storage/uptoken", c -> {
            c.requireUser();
            return BackendServer.JSON.createObjectNode().put("AccessKeyId", "ak-" + c.userId())
                    .put("AccessKeySecret", UUID.randomUUID().toString()).put("SecurityToken", UUID.randomUUID().toString())
                    .put("Expiration", Instant.now().plusSeconds(3600).toString());
        });
        // object storage: a feedback's log, put at <bucket>/log/yyyy/MM/dd/<user>/<zip>
        s.route("PUT", "/{bucket}/{type}/{y}/{m}/{d}/{user}/{file}", Feedbacks::put);
    }

    private static Object put(Call c) {
        if (c.header("Authorization") == null) throw new Refusal(403, 0, "no credential");
        objects.put(c.path.substring(1), c.raw);
        return new Reply(200, new byte[0]).header("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(c.raw)) + "\"")
                .header("x-oss-request-id", UUID.randomUUID().toString());
    }

    private static ObjectNode feedback(long user, String id) {
        for (ObjectNode f : of(feedbacks, user)) if (f.get("id").asText().equals(id)) return f;
        throw new Refusal(404, 196609, "no such feedback");
    }

    private static List<ObjectNode> of(Map<Long, List<ObjectNode>> all, long key) {
        return all.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }
}
