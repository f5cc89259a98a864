/*
 * Stand-in for the backend's upload tokens and for the cloud store they open (part of
 * BackendServer): GET storage/qiniuuptoken hands out signed tokens in Qiniu's form
 * (key:sign:policy, the policy naming the bucket "other" or "video" and a deadline); a Qiniu form
 * upload (multipart POST to "/", as the Qiniu SDK sends it to the upload host that the setting
 * gazer.outside.host names) is checked against its token and kept in memory; the file is served
 * back under /cdn/{bucket}/{key}, where the app's download prefixes (CLOUDS_URL, VIDEO_URL) put it.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;
import gazer.standin.BackendServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class Storage {
    private static final byte[] secret = new SecureRandom().generateSeed(16);
    /** "bucket/key" -> the file's bytes */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private Storage() {
    }

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/storage/qiniuuptoken", c -> {
            c.requireUser();
            long deadline = System.currentTimeMillis() / 1000 + 3600;
            return BackendServer.JSON.createObjectNode().put("other_uptoken", token("other", deadline))
                    .put("video_uptoken", token("video", deadline));
        });
        s.route("POST", "/", Storage::upload);
        s.route("GET", "/cdn/{bucket}/{key*}", c -> {
            byte[] data = files.get(c.param("bucket") + "/" + c.param("key"));
            if (data == null) throw new Refusal(404, Shares.GONE, "no such file");
            String type = URLConnection.guessContentTypeFromName(c.param("key"));
            return new Reply(200, data).header("Content-Type", type == null ? "application/octet-stream" : type);
        });
    }

    private static String token(String bucket, long deadline) throws Exception {
        String policy = b64(("{\"scope\":\"" + bucket + "\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
        return "standin:" + sign(policy) + ":" + policy;
    }

    private static String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        return b64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    /** A Qiniu form upload: fields token, key, file and x:... ; answers key, hash and, for an image, its average colour. */
    private static Object upload(Call c) throws Exception {
        Map<String, byte[]> form = multipart(c);
        String token = new String(form.getOrDefault("token", new byte[0]), StandardCharsets.UTF_8);
        String[] parts = token.split(":");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[2]).getBytes(), parts[1].getBytes())) {
            return qiniuError(401, "bad token");
        }
        ObjectNode policy = (ObjectNode) BackendServer.JSON.readTree(Base64.getUrlDecoder().decode(parts[2]));
        if (policy.path("deadline").asLong() < System.currentTimeMillis() / 1000) return qiniuError(401, "expired token");
        byte[] data = form.get("file");
        if (data == null) return qiniuError(400, "no file");
        String hash = b64(MessageDigest.getInstance("SHA-1").digest(data));
        String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : hash;
        files.put(policy.path("scope").asText().split(":")[0] + "/" + key, data);
        ObjectNode answer = BackendServer.JSON.createObjectNode().put("key", key).put("hash", hash);
        String rgb = averageColour(data);
        if (rgb != null) answer.putObject("imageAve").put("RGB", rgb);
        return new Reply(200, BackendServer.JSON.writeValueAsBytes(answer)).header("X-Reqid", hash);
    }

    private static Reply qiniuError(int status, String error) throws Exception {
        return new Reply(status, BackendServer.JSON.writeValueAsBytes(BackendServer.JSON.createObjectNode().put("error", error)))
                .header("X-Reqid", Long.toHexString(System.nanoTime()));
    }

    /** The average colour of an image as 0xRRGGBB, or null when the bytes are no image. */
    private static String averageColour(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) return null;
            long r = 0, g = 0, b = 0, n = 0;
            int step = Math.max(1, Math.max(image.getWidth(), image.getHeight()) / 64);
            for (int y = 0; y < image.getHeight(); y += step) {
                for (int x = 0; x < image.getWidth(); x += step, n++) {
                    int p = image.getRGB(x, y);
                    r += (p >> 16) & 255;
                    g += (p >> 8) & 255;
                    b += p & 255;
                }
            }
            return String.format("0x%02x%02x%02x", r / n, g / n, b / n);
        } catch (Exception e) {
            return null;
        }
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(Call c) {
        Map<String, byte[]> form = new HashMap<>();
        int at = c.contentType.indexOf("boundary=");
        if (at < 0) return form;
        byte[] boundary = ("--" + c.contentType.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] raw = c.raw;
        int start = indexOf(raw, boundary, 0);
        while (start >= 0) {
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(raw, boundary, start + boundary.length);
            if (headEnd < 0 || next < 0) break;
            String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"");
            if (name >= 0) {
                form.put(head.substring(name + 6, head.indexOf('"', name + 6)), Arrays.copyOfRange(raw, headEnd + 4, next - 2));
            }
            start = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
