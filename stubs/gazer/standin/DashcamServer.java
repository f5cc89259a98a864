/*
 * Stand-in for the Wi-Fi dashcam that the app pairs with (the camera can't be had here): a small
 * HTTP server on 127.0.0.1 at the port that the app's setting gazer.device.port names (80 when
 * unset; the app also fetches files, snapshots and firmware from port 80 of gazer.device.host).
 * It answers as the app's device layer speaks to a camera: device info at "/?query_devinfo",
 * commands as POST /vcam/cmd.cgi?cmd=NAME with a JSON body, replies {"errcode":0,...}; the
 * recordings, thumbnails (<name>_T.jpg) and snapshots (A_<time>.jpg) of its card by GET (with
 * Range), firmware by multipart POST /UploadFile. The live stream is served at
 * http://host:8554/camera (gazer.device.livePort). What the app writes (settings, password,
 * router, clock, records, snapshots, firmware) is kept in memory and read back. The card's clips
 * are made with ffmpeg at start, in the folder gazer.dashcam.dir (a temp folder when unset).
 * Its trips, the GPS and G-sensor files of a route that it drove, are kept by DashcamTrips.
 * The camera's password is in PASSWORD (user "admin"). Start it alone with
 *   mvn -B -q compile exec:java -Dexec.mainClass=gazer.standin.DashcamServer
 * AppStart starts it in the app's JVM.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class DashcamServer {
    static final ObjectMapper JSON = new ObjectMapper();
    public static final String USER = "admin", PASSWORD = "gazer2024";
    /** Refusals as the device layer reads them (DeviceManager, RemoteOptor). */
    static final int BAD_SESSION = 1996488773, BAD_PASSWORD = 1996488784, REFUSED = -1;
    static final long CARD_KB = 32L * 1000 * 1000;
    /** How fast files leave the camera over its Wi-Fi, bytes a second. */
    static final int WIFI_RATE = 512 * 1024;

    /** One file on the card: a recording or a snapshot. */
    static final class CardFile {
        final String name;
        final long start, end; // epoch seconds
        final int matchval;
        final File file;

        CardFile(String name, long start, long end, int matchval, File file) {
            this.name = name;
            this.start = start;
            this.end = end;
            this.matchval = matchval;
            this.file = file;
        }
    }

    private static DashcamServer instance;

    private final HttpServer http, live;
    private final File card;
    /** Identity the camera reports. */
    final String uuid = "GZR" + Long.toHexString(new Random().nextLong() & 0xffffffffffL).toUpperCase(), model = "BelteTix M5",
            vendor = "vYou Technology";
    /** The SIM card in the camera, as API_GetCamSimState reports it: a custom card (category 0) not yet activated. */
    final ObjectNode sim = JSON.createObjectNode().put("supportsimcard", 1).put("plugstatus", 1).put("category", 0)
            .put("simccid", String.format("8986%016d", new Random().nextLong() & 0x1fffffffffffffL)).put("state", "TEST_READY_NAME")
            .put("date", "0").put("assistantflag", 0).put("simnetwork", 0);
    /** The firmware version: the one an installed firmware's header names (version=...). */
    String version = "V1.0.0.2";
    String nickname = "Gazer cam", password = PASSWORD, playmode = "live", wifiName = "vyou_Gazer";
    /** In playback, the moment (epoch seconds) that the stream plays from. */
    long playtime;
    /** Sessions handed out; true once the password was checked. */
    final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    /** The settings that API_GeneralQuery reads and API_GeneralSave writes. */
    final Map<String, Object> settings = new ConcurrentHashMap<>();
    final List<CardFile> files = new ArrayList<>();
    /** The trips that its GPS logger and G-sensor wrote on the card. */
    final DashcamTrips trips;
    /** Camera messages that API_GetMailboxData hands out once each. */
    final List<ObjectNode> mailbox = new ArrayList<>();
    final List<ObjectNode> logons = new ArrayList<>();
    /** What the camera reports to the cloud, newest first: status changes and events (see eventFlow). */
    final List<ObjectNode> eventFlow = new ArrayList<>();
    ObjectNode router = JSON.createObjectNode(), stream = JSON.createObjectNode(), clock = JSON.createObjectNode();
    /** The firmware announced by API_UpdFileMd5, and the one installed. */
    ObjectNode firmwareExpected;
    String firmwareMd5;
    long bootTime = System.currentTimeMillis(), recordingSince = bootTime / 1000;
    /** When APP_ParkingEventListClear last emptied the parking event list. */
    long parkingClearedAt;

    private DashcamServer(int port, int livePort, File card) throws Exception {
        this.card = card;
        String[][] defaults = {
                {"image_quality", "high"}, {"video_download_mode", "single"},
                {"tar_download_mode", "na"}, {"video_codec", "h264"}, {"record_resolution", "1920x1080"},
                {"mic_switch", "on"}, {"osd_switch", "on"}, {"osd_speedswitch", "off"}, {"start_sound_switch", "on"},
                {"ldc_switch", "off"}, {"button_match", "off"}, {"parking_mode_switch", "off"},
                {"timelapse_rec_switch", "off"}, {"quick_report", "off"}, {"vertical_mirror", "off"},
                {"horizontal_mirror", "off"}, {"bat_gwakeup_switch", "off"}, {"power_guard_value", "mid"},
                {"parking_status", "off"}, {"wifi_relationship", "na"}, {"wifi_location", "na"}};
        for (String[] d : defaults) settings.put(d[0], d[1]);
        Object[][] ints = {{"anti_fog", 0}, {"gsensor_mode", 2}, {"parking_power_mgr", 0}, {"record_split_time", 1},
                {"delay_poweroff_time", 10}, {"display_mode", 0}, {"ifcan_set_eventTime", 1},
                {"event_before_time", 10}, {"event_after_time", 10}, {"osd_speedUnit", 0},
                {"gpsrefresh", 1}, {"gsensorrefresh", 1}};
        for (Object[] d : ints) settings.put((String) d[0], d[1]);
        stream.put("bs_pixel", "1280x720").put("bs_frmrate", 30).put("bs_bitrat", 2048).put("aud_pt", "aac")
                .put("aud_samplerate", 16000).put("stream_type", 1).put("frmrate", 30);
        status(1, bootTime);
        card.mkdirs();
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        for (int i = 3; i >= 1; i--) addClip(now - i * 600L, 30, 0);
        trips = new DashcamTrips(card);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        live = HttpServer.create(new InetSocketAddress("127.0.0.1", livePort), 0);
        live.createContext("/camera", this::liveStream);
        live.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the camera once on 127.0.0.1 at gazer.device.port (80), its live stream at gazer.device.livePort (8554). */
    public static synchronized DashcamServer start() throws Exception {
        if (instance == null) {
            String dir = System.getProperty("gazer.dashcam.dir");
            File card = dir != null ? new File(dir) : Files.createTempDirectory("gazer-dashcam").toFile();
            DashcamServer s = new DashcamServer(Integer.getInteger("gazer.device.port", 80),
                    Integer.getInteger("gazer.device.livePort", 8554), card);
            s.http.start();
            s.live.start();
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        DashcamServer s = start();
        System.out.println("dashcam stand-in on http://127.0.0.1:" + s.http.getAddress().getPort() + " (user " + USER
                + ", password " + s.password + "), live stream http://127.0.0.1:" + s.live.getAddress().getPort()
                + "/camera, card " + s.card);
    }

    // ---------------------------------------------------------------- cloud reports

    /** A status the camera enters: 0 offline, 1 normal, 2 standby, 3 parking. */
    synchronized void status(int status, long time) {
        eventFlow.add(0, JSON.createObjectNode().put("recordType", 1).put("curStatus", status).put("time", time));
    }

    /** The status the camera is in now: the newest status change. */
    synchronized int currentStatus() {
        for (ObjectNode e : eventFlow) if (e.path("recordType").asInt() == 1) return e.path("curStatus").asInt();
        return 0;
    }

    /** An event: 0 powered off, 1 collision while parked, 2 remote link, 3/4 parking/standby set remotely, 5 heat. */
    synchronized void event(int type, long time) {
        eventFlow.add(0, JSON.createObjectNode().put("recordType", 2).put("eventType", type).put("time", time));
    }

    /** The status changes and events that the camera with this uuid reported, newest first (empty for another camera). */
    public static synchronized ArrayNode eventFlow(String uuid) {
        ArrayNode out = JSON.createArrayNode();
        if (instance != null && instance.uuid.equals(uuid)) {
            synchronized (instance) {
                out.addAll(instance.eventFlow);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- card

    /** Records a clip of the given length starting at start (epoch seconds) with ffmpeg, thumbnail beside it. */
    synchronized CardFile addClip(long start, int seconds, int matchval) throws IOException, InterruptedException {
        String name = "N_" + time(start * 1000) + "_" + seconds + ".MP4";
        File f = new File(card, name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=640x360:rate=25", "-c:v", "libx264",
                "-b:v", "2M", "-g", "25", "-pix_fmt", "yuv420p", "-movflags", "+faststart", f.getPath());
        ffmpeg("-i", f.getPath(), "-frames:v", "1", new File(card, name.replace(".MP4", "_T.jpg")).getPath());
        CardFile c = new CardFile(name, start, start + seconds, matchval, f);
        files.add(c);
        return c;
    }

    private static void ffmpeg(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("ffmpeg: " + out);
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
    }

    /** A snapshot of the moment, as the camera's sensor would take it: a JPEG with the time on it. */
    synchronized File snapshot(String name) throws IOException {
        File f = new File(card, name);
        if (!f.exists()) {
            BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Random r = new Random(name.hashCode());
            for (int y = 0; y < 360; y += 20) {
                for (int x = 0; x < 640; x += 20) {
                    g.setColor(new Color(r.nextInt(0xffffff)));
                    g.fillRect(x, y, 20, 20);
                }
            }
            g.setColor(Color.WHITE);
            g.drawString(name, 20, 340);
            g.dispose();
            ImageIO.write(img, "jpg", f);
        }
        return f;
    }

    private synchronized long usedKb() {
        long bytes = 0;
        File[] all = card.listFiles();
        if (all != null) for (File f : all) bytes += f.length();
        return bytes / 1024;
    }

    private synchronized void post(String msgid, ObjectNode data) {
        mailbox.add(JSON.createObjectNode().put("msgid", msgid).put("data", data.toString()));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("/".equals(path) && "query_devinfo".equals(query)) {
                json(ex, ok().put("model", model).put("mfr", vendor).put("p2p_uuid", uuid).put("type", 0));
            } else if ("/vcam/cmd.cgi".equals(path) && query != null && query.startsWith("cmd=")) {
                json(ex, command(query.substring(4), session(ex), body));
            } else if ("/UploadFile".equals(path) && "POST".equals(ex.getRequestMethod())) {
                upload(ex, body);
            } else {
                serve(ex, path.substring(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = cookie == null ? null : Pattern.compile("SessionID=([^;\\s]*)").matcher(cookie);
        return m != null && m.find() ? m.group(1) : "";
    }

    static ObjectNode ok() {
        return JSON.createObjectNode().put("errcode", 0);
    }

    static ObjectNode refuse(int code) {
        return JSON.createObjectNode().put("errcode", code);
    }

    /** Commands that need a session but not yet the password (the app sends them while adding a camera). */
    static final Set<String> BEFORE_LOGIN = Set.of("API_RequestCertificate", "API_GetBaseInfo", "API_SyncDate", "API_Logout");

    synchronized ObjectNode command(String cmd, String session, byte[] raw) throws Exception {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        JsonNode in = text.startsWith("{") ? JSON.readTree(text) : JSON.createObjectNode();
        if ("API_RequestSessionID".equals(cmd)) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, false);
            return ok().put("acSessionId", id);
        }
        if (!sessions.containsKey(session)) return refuse(BAD_SESSION);
        if (!sessions.get(session) && !BEFORE_LOGIN.contains(cmd)) return refuse(BAD_SESSION);
        switch (cmd) {
            case "API_RequestCertificate":
                if (!USER.equals(in.path("user").asText()) || !password.equals(in.path("password").asText())) {
                    return refuse(BAD_PASSWORD);
                }
                sessions.put(session, true);
                return ok();
            case "API_Logout":
                sessions.remove(session);
                return ok();
            case "API_AuthModify":
                return authModify(in, text);
            case "API_SyncDate":
                clock = (ObjectNode) in;
                return ok();
            case "API_GetBaseInfo":
                return ok().put("uuid", uuid).put("nickname", nickname).put("model", model).put("version", version)
                        .put("sn", uuid.substring(3)).put("cid", uuid).put("btnver", 0)
                        .put("sdcapacity", CARD_KB).put("sdspare", CARD_KB - usedKb()).put("sdbrand", "na")
                        .put("totalruntime", (System.currentTimeMillis() - bootTime) / 1000);
            case "API_GetStorageInfo":
                return ok().put("sdcapacity", CARD_KB).put("sdspare", CARD_KB - usedKb()).put("n_num", files.size())
                        .put("g_num", 0).put("playback_size", usedKb());
            case "API_MmcFormat":
                for (CardFile f : files) f.file.delete();
                files.clear();
                return ok();
            case "APP_AvCapReq":
            case "API_PlayModeQuery":
                return (ObjectNode) ok().put("playmode", playmode).setAll(stream);
            case "APP_PlaybackLiveSwitch":
                playmode = "playback".equals(in.path("switch").asText()) ? "playback" : "live";
                playtime = in.path("playtime").asLong();
                return ok();
            case "APP_AvCapSet":
                stream.put("stream_type", in.path("stream_type").asInt()).put("frmrate", in.path("frmrate").asInt());
                return ok();
            case "API_GeneralQuery":
                return query(in);
            case "API_GeneralSave": {
                Object parking = settings.get("parking_mode_switch");
                for (JsonNode p : in.path("int_params")) settings.put(p.path("key").asText(), p.path("value").asInt());
                for (JsonNode p : in.path("string_params")) settings.put(p.path("key").asText(), p.path("value").asText());
                if (!settings.get("parking_mode_switch").equals(parking)) {
                    status("on".equals(settings.get("parking_mode_switch")) ? 3 : 1, System.currentTimeMillis());
                }
                return ok();
            }
            case "API_RecordOpt":
                return record("on".equals(in.path("record_status").asText()));
            case "APP_PlaybackListReq":
                return playbackList();
            case "API_TrackList":
                return trips.trackList();
            case "API_GpsFileListReq":
                return trips.fileList(".git");
            case "API_GsensorFileListReq":
                return trips.fileList(".gst");
            case "API_SetLogonInfo":
                logons.add((ObjectNode) in);
                return ok();
            case "API_GetLogonRecord": {
                ArrayNode info = JSON.createArrayNode();
                for (int i = Math.max(0, logons.size() - in.path("num").asInt(6)); i < logons.size(); i++) info.add(logons.get(i));
                ObjectNode out = ok();
                out.set("info", info);
                return out;
            }
            case "API_SetRouterAuth": {
                // the camera joins the router (any named network with a WPA-length password), keeps it once joined, then says how it went
                String name = in.path("name").asText(), passwd = in.path("passwd").asText();
                boolean joined = !name.isEmpty() && passwd.length() >= 8;
                if (joined) router = JSON.createObjectNode().put("name", name).put("passwd", passwd);
                post("MSG_SetRouterAuth", JSON.createObjectNode().put("ret", joined ? 0 : 1));
                return ok();
            }
            case "API_GetRouterStatus":
                return ok().put("isauth_valid", router.has("name") ? 1 : 0);
            case "API_UpdFileMd5":
                firmwareExpected = JSON.createObjectNode().put("filename", in.path("filename").asText()).put("md5", in.path("md5").asText());
                return ok();
            case "API_SuperDownload":
                settings.put("super_download", in.path("switch").asText());
                return ok();
            case "API_GetMailboxData": {
                ArrayNode msg = JSON.createArrayNode();
                msg.addAll(mailbox);
                mailbox.clear();
                ObjectNode out = ok();
                out.set("msg", msg);
                return out;
            }
            case "API_GetTestdate":
                return ok().put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(bootTime)));
            case "API_GetCamSimState":
                return (ObjectNode) ok().setAll(sim);
            case "API_GetCamWifiCapacity":
                return ok().put("wifi", "na");
            case "API_GetWifiNetWorkInfo": {
                ObjectNode out = ok();
                out.set("own", JSON.createObjectNode().put("relationship", String.valueOf(settings.get("wifi_relationship"))));
                out.set("other", JSON.createArrayNode());
                return out;
            }
            case "APP_ParkingEventListReq": {
                // the collisions while parked since the list was last cleared, each with the picture taken then (no GPS fix: 0, 0)
                ArrayNode list = JSON.createArrayNode();
                for (ObjectNode e : eventFlow) {
                    long t = e.path("time").asLong();
                    if (e.path("eventType").asInt(-1) != 1 || t <= parkingClearedAt) continue;
                    list.add(JSON.createObjectNode().put("type", 13).put("time", time(t)).put("name", "A_" + time(t) + ".jpg")
                            .put("latitude", 0.0).put("longitude", 0.0));
                }
                ObjectNode out = ok();
                out.set("event", list);
                return out;
            }
            case "APP_ParkingEventListClear":
                parkingClearedAt = System.currentTimeMillis();
                return ok();
            case "APP_EventListReq": {
                // the card's files, each an event for the app to fetch: a clip (with its times) or a picture
                ArrayNode list = JSON.createArrayNode();
                for (CardFile f : files) {
                    list.add(f.end > f.start ? JSON.createObjectNode().put("bvideoname", f.name).put("bstarttime", f.start)
                            .put("bendtime", f.end).put("bvideosize", f.file.length())
                            : JSON.createObjectNode().put("imgname", f.name).put("imgsize", f.file.length()));
                }
                ObjectNode out = ok().put("num", list.size());
                out.set("event", list);
                return out;
            }
            case "API_GetGpsStarAlmanac":
                return ok().put("GpsStarAlmanac", "NA");
            case "API_ButtonMatch":
                // pairing a remote button, for a camera that has one (button_match "on"): the seconds it waits for a press
                return "on".equals(settings.get("button_match")) ? ok().put("waittime", 30) : refuse(REFUSED);
            case "API_TrackInfoQuery":
                // the trip since power-on; with no GPS fix the camera has measured no distance, so no speed
                return ok().put("avg_speed", 0).put("total_time", (System.currentTimeMillis() - bootTime) / 1000).put("total_mileage", 0);
            case "API_GpsGsensorRefresh":
                return ok().put("gpsrefresh", (Integer) settings.get("gpsrefresh")).put("gsensorrefresh", (Integer) settings.get("gsensorrefresh"));
            case "API_Get_ConnectAccStatus":
                // the car's ignition (ACC) powers the camera except while it is parked
                return ok().put("connetc_acc_status", currentStatus() == 3 ? "off" : "on");
            case "API_GetModuleState":
                // no 4G or other module fitted
                return ok();
            case "API_GetRearCamConnectInfo":
                // no rear camera port: nothing to report
                return ok();
            case "API_Reboot":
                event(0, System.currentTimeMillis());
                bootTime = System.currentTimeMillis();
                status(1, bootTime);
                return ok();
            case "API_RestartWifi":
                return ok();
            default:
                System.err.println("dashcam stand-in: unknown command " + cmd + " " + text);
                return refuse(REFUSED);
        }
    }

    /** The camera's Wi-Fi name and password (the password the app logs in with): {username, password}, or one of them as text. */
    private ObjectNode authModify(JsonNode in, String text) {
        String pwd = in.has("password") ? in.path("password").asText() : in.isEmpty() ? text : password;
        if (pwd.length() < 8) return refuse(REFUSED);
        if (in.has("username") && !in.path("username").asText().isEmpty()) wifiName = in.path("username").asText();
        password = pwd;
        return ok();
    }

    private ObjectNode query(JsonNode in) {
        ObjectNode out = ok();
        for (JsonNode k : in.path("keys")) {
            String key = k.path("key").asText();
            if ("system_run_time".equals(key)) {
                out.put(key, (System.currentTimeMillis() - bootTime) / 1000);
            } else if ("record_status".equals(key)) {
                out.put(key, recordingSince >= 0 ? "on" : "off");
            } else if (settings.get(key) instanceof Integer) {
                out.put(key, (Integer) settings.get(key));
            } else if (settings.containsKey(key)) {
                out.put(key, String.valueOf(settings.get(key)));
            }
        }
        return out;
    }

    private ObjectNode record(boolean on) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        if (on && recordingSince < 0) {
            recordingSince = now;
        } else if (!on && recordingSince >= 0) {
            int seconds = (int) Math.max(2, Math.min(10, now - recordingSince));
            CardFile c = addClip(now - seconds, seconds, 0);
            recordingSince = -1;
            post("MSG_PlaybackListUpdate", JSON.createObjectNode().put("action", "add").put("name", c.name)
                    .put("starttime", String.valueOf(c.start)).put("endtime", String.valueOf(c.end)).put("matchval", 0));
        }
        post("MSG_RecordStatusChanged", JSON.createObjectNode().put("record_status", on ? "on" : "off"));
        return ok();
    }

    private ObjectNode playbackList() {
        ArrayNode list = JSON.createArrayNode();
        for (CardFile f : files) {
            if (f.end <= f.start) continue;
            list.add(JSON.createObjectNode().put("name", f.name).put("starttime", String.valueOf(f.start))
                    .put("endtime", String.valueOf(f.end)).put("matchval", f.matchval));
        }
        ObjectNode out = ok().put("num", list.size());
        out.set("file", list);
        return out;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * The firmware upload (multipart): taken only when it is the file, with the MD5, that
     * API_UpdFileMd5 announced; the camera then installs it (firmwareMd5) and reports the version
     * its header names.
     */
    private void upload(HttpExchange ex, byte[] body) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) {
            send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        byte[] sep = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = new String(sep, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher n = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!n.find()) continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
            synchronized (this) {
                if (firmwareExpected != null && md5(data).equalsIgnoreCase(firmwareExpected.path("md5").asText())) {
                    firmwareMd5 = md5(data);
                    Matcher v = Pattern.compile("(?m)^version=(\\S+)").matcher(content);
                    if (v.find()) version = v.group(1);
                    firmwareExpected = null;
                    send(ex, 200, "application/json", ok().toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        send(ex, 400, "application/json", refuse(REFUSED).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET of a file on the card; a snapshot name (A_/B_ and the time) takes the picture first. */
    private void serve(HttpExchange ex, String name) throws IOException {
        File f = new File(card, new File(name).getName());
        if (name.matches("[AB]_\\d{14}\\.jpg") && !f.exists()) {
            f = snapshot(name);
            synchronized (this) {
                long t = System.currentTimeMillis() / 1000;
                files.add(new CardFile(name, t, t, 0, f));
            }
        }
        if (name.isEmpty() || !f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = name.toLowerCase().endsWith(".jpg") ? "image/jpeg" : "video/mp4";
        long length = f.length(), from = 0, to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        boolean partial = m != null && m.find();
        if (partial) {
            if (!m.group(1).isEmpty()) from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().add("Content-Range", "bytes */" + length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : to - from + 1);
        if (head) {
            ex.close();
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[WIFI_RATE / 10];
            long left = to - from + 1;
            for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
                os.write(buf, 0, n);
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The live stream: what the camera records now (its newest clip), or in playback the clip that
     * holds the play time from there on, sent as an MPEG-TS stream with no end known.
     */
    private void liveStream(HttpExchange ex) throws IOException {
        CardFile last = null;
        long from = 0;
        synchronized (this) {
            for (CardFile f : files) if (f.name.endsWith(".MP4")) last = f;
            for (CardFile f : files) {
                if ("playback".equals(playmode) && f.name.endsWith(".MP4") && f.start <= playtime && playtime < f.end) {
                    last = f;
                    from = playtime - f.start;
                }
            }
        }
        if (last == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        File ts = File.createTempFile("live", ".ts"); // one a call: calls come side by side
        try {
            ffmpeg("-ss", String.valueOf(from), "-i", last.file.getPath(), "-c", "copy", "-f", "mpegts", ts.getPath());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : 0);
        try (OutputStream os = ex.getResponseBody()) {
            if (!"HEAD".equals(ex.getRequestMethod())) Files.copy(ts.toPath(), os);
        } finally {
            ts.delete();
        }
    }

    private static void json(HttpExchange ex, ObjectNode out) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (body.length > 0) os.write(body);
        }
    }
}
