package com.bririrex.app.sdk.utils.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaMetadataRetriever;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Locale;

/**
 * VideoLib's cut and convert commands, run through the vvediojni stand-in (ffmpeg) on a
 * 4-second test video with sound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoLibTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File source;

    @BeforeClass
    public static void makeVideo() throws Exception {
        source = tmp.newFile("src.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=4",
                "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-shortest", source.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
    }

    private String out(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void splitVideoWritesTheShorterPiece() {
        VideoLib lib = VideoLib.getInstance();
        assertEquals(4, lib.getDuraion(source.getPath()));
        String piece = out("piece.mp4");
        assertEquals(0, lib.splitVideo(1f, 2f, source.getPath(), piece));
        assertEquals(2, lib.getDuraion(piece));
        assertTrue(lib.isContainAudio(piece));
    }

    @Test
    public void splitVideoOnACommaDecimalLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(0, VideoLib.getInstance().splitVideo(0.5f, 2.5f, source.getPath(), out("piece_de.mp4")));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void delVideoJoinsHeadAndTail() {
        VideoLib.updateTemPath(tmp.getRoot().getPath() + "/");
        String cut = out("cut.mp4");
        // keeps 0-1 s and 3-4 s
        assertEquals(0, VideoLib.getInstance().delVideo(1f, 3f, source.getPath(), cut));
        assertEquals(2, VideoLib.getInstance().getDuraion(cut));
        assertFalse(new File(tmp.getRoot(), "tmp_conf.txt").exists());
    }

    @Test
    public void muteVideoDropsTheSoundTrack() {
        String muted = out("muted.mp4");
        assertEquals(0, VideoLib.getInstance().muteVideo(source.getPath(), muted));
        assertFalse(VideoLib.getInstance().isContainAudio(muted));
        assertEquals(4, VideoLib.getInstance().getDuraion(muted));
    }

    @Test
    public void failedCommandsGiveTheirErrorCodes() {
        VideoLib lib = VideoLib.getInstance();
        assertEquals(VideoLib.ERR_JNI_ERR_CONVERT, lib.splitVideo(0f, 1f, out("missing.mp4"), out("x.mp4")));
        assertEquals(VideoLib.ERR_JNI_NO_INPUT, lib.optVideo("vv -y " + out("x.mp4")));
        assertEquals(VideoLib.ERR_JNI_NO_OUTPUT, lib.optVideo("vv -i " + source.getPath()));
        assertTrue(lib.isStoppedConvert());
    }

    @Test(timeout = 20000)
    public void stopConvertEndsARunningCommand() throws Exception {
        final VideoLib lib = VideoLib.getInstance();
        final int[] ret = {1};
        Thread t = new Thread(() -> ret[0] = lib.optVideo("vv -re -f lavfi -i testsrc=duration=30 -f mp4 -y " + out("long.mp4")));
        t.start();
        while (lib.isStoppedConvert() && t.isAlive()) Thread.sleep(20);
        lib.stopSync(2);
        t.join();
        assertEquals(VideoLib.ERR_JNI_STOP_CONVERT, ret[0]);
    }

    @Test
    public void convertKeepsAPortraitVideoPortrait() throws Exception {
        File portrait = tmp.newFile("portrait.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=1:size=1080x1920:rate=25",
                "-c:v", "libx264", "-preset", "ultrafast", portrait.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        // what the phone's media framework reads from the file
        ShadowMediaMetadataRetriever.addMetadata(portrait.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
        ShadowMediaMetadataRetriever.addMetadata(portrait.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");
        ShadowMediaMetadataRetriever.addMetadata(portrait.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        String converted = out("portrait_out.mp4");
        assertEquals(0, VideoConverter.getInstance().convertVideo(portrait.getPath(), converted, false, null));
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", converted).start();
        String size = new String(probe.getInputStream().readAllBytes()).trim();
        assertEquals(0, probe.waitFor());
        assertEquals("1080,1920", size);
    }
}
