/*
 * Stand-in for the backend's boot-screen ad (part of BackendServer): the ad that the app asks for
 * at start (config/get/bootscreen), keeps and shows on its next start's splash, its image and the
 * page that it links to. Fixed table: one image ad (resType 0) for every camera model, shown for
 * SHOW_TIME seconds, running for 30 days from the stand-in's start; its image is a plain
 * placeholder (one solid colour) made here as a PNG, its page a short HTML text.
 */
package gazer.standin;

import gazer.standin.BackendServer.Reply;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class BootScreen {
    /** Seconds on screen, image size, colour and the page's text. */
    static final int SHOW_TIME = 3, WIDTH = 360, HEIGHT = 640, COLOUR = 0x2E7D32;
    static final String PAGE = "<html><head><title>Drive safe</title></head><body><h1>Drive safe</h1>"
            + "<p>Keep your dashcam's card formatted each month.</p></body></html>";
    static final long START = System.currentTimeMillis(), END = START + 30L * 24 * 3600 * 1000;

    private BootScreen() {
    }

    static void register(BackendServer s) {
        String base = "http://127.0.0.1:" + s.port() + "/ad/";
        byte[] image = image();
        s.route("POST", "/api/v1/config/get/bootscreen", c -> BackendServer.JSON.createObjectNode().put("showTime", SHOW_TIME)
                .put("startTime", START).put("endTime", END).put("adLink", base + "bootscreen.html")
                .put("adImage", base + "bootscreen.png").put("resType", 0));
        s.route("GET", "/ad/bootscreen.png", c -> new Reply(200, image).header("Content-Type", "image/png"));
        s.route("GET", "/ad/bootscreen.html", c -> new Reply(200, PAGE.getBytes(StandardCharsets.UTF_8))
                .header("Content-Type", "text/html;charset=UTF-8"));
    }

    private static byte[] image() {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(COLOUR));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }
}
