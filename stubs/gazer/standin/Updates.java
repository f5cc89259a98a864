/*
 * Stand-in for the backend's update server (part of BackendServer): the version list
 * /update/fw_version.xml that the app's update manager reads, one <model name="..."> entry a
 * firmware, and the firmware files beside it at /update/<file name> (GET, with Range). Fixed
 * table: one newer firmware for the dashcam stand-in's model, BelteTix M5 V1.0.0.3, as a full
 * image and as a part package for a camera already at V1.0.0.2 (the stand-in camera's version).
 * The files are small images made here: a header naming the model and version, which the camera
 * stand-in reads on install, then filler. The list gives each file's size (KB) and the part
 * package's MD5 (part_md5), computed from those bytes; the full image's MD5 is left out, as the
 * app reads that element under a name its first commit hides, so the app announces no MD5 for a
 * full image and a camera refuses it: a camera below V1.0.0.2 can't take this firmware.
 */
package gazer.standin;

import gazer.standin.BackendServer.Reply;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Updates {
    /** The firmware on offer: model, version, the version its part package starts from. */
    static final String MODEL = "BelteTix M5", VERSION = "V1.0.0.3", PART_FROM = "V1.0.0.2";
    static final String FULL = "BelteTix_M5_" + VERSION + ".bin", PART = "BelteTix_M5_" + PART_FROM + "-" + VERSION + ".bin";
    static final Map<String, byte[]> FILES = Map.of(FULL, image("", 8192), PART, image("base=" + PART_FROM + "\n", 2048));

    private Updates() {
    }

    /** A firmware file: its header (model, version, what else is given) and filler up to size bytes. */
    static byte[] image(String more, int size) {
        byte[] head = ("model=" + MODEL + "\nversion=" + VERSION + "\n" + more).getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) out[i] = i < head.length ? head[i] : (byte) (i * 31);
        return out;
    }

    static void register(BackendServer s) {
        s.route("GET", "/update/fw_version.xml", c -> {
            byte[] full = FILES.get(FULL), part = FILES.get(PART);
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fw_version>\n  <model name=\"" + MODEL + "\">\n"
                    + "    <version>" + VERSION + "</version>\n    <file_name>" + FULL + "</file_name>\n"
                    + "    <size>" + kb(full) + "</size>\n    <part_version>" + PART_FROM + "</part_version>\n"
                    + "    <part_file_name>" + PART + "</part_file_name>\n    <part_md5>" + DashcamServer.md5(part) + "</part_md5>\n"
                    + "    <part_size>" + kb(part) + "</part_size>\n    <des>Stability fixes.</des>\n  </model>\n</fw_version>\n";
            return new Reply(200, xml.getBytes(StandardCharsets.UTF_8)).header("Content-Type", "text/xml;charset=UTF-8");
        });
        s.route("GET", "/update/{name}", c -> {
            byte[] data = FILES.get(c.param("name"));
            if (data == null) throw new BackendServer.Refusal(404, 404, "no such file");
            String range = c.header("Range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (m == null || !m.find()) return new Reply(200, data).header("Content-Type", "application/octet-stream");
            int from = Integer.parseInt(m.group(1)), to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            byte[] slice = Arrays.copyOfRange(data, Math.min(from, data.length), Math.max(from, to + 1));
            return new Reply(206, slice).header("Content-Type", "application/octet-stream")
                    .header("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        });
    }

    /** The size in KB as the list gives it (the app takes a KB as 1000 bytes). */
    static long kb(byte[] data) {
        return (data.length + 999) / 1000;
    }
}
