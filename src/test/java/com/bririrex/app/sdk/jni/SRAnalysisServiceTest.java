package com.bririrex.app.sdk.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririrex.app.sdk.jni.model.input.SR_S_INPUT_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_RES_INFO;
import com.bririrex.app.sdk.jni.sranalysis.SRAnalysisService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

/** Analysis of a device SR file ($GSENSOR lines in mg, time in ms from the file start). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SRAnalysisServiceTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** One sample every 100 ms from t0 (ms) for ms milliseconds with lateral x and longitudinal y. */
    private static void drive(StringBuilder sb, int t0, int ms, int x, int y) {
        for (int t = t0; t < t0 + ms; t += 100) {
            sb.append("$GSENSOR,").append(x).append(',').append(y).append(",1000,").append(t).append('\n');
        }
    }

    private String writeSrFile() throws Exception {
        StringBuilder sb = new StringBuilder();
        drive(sb, 0, 10000, 0, 0);          // before the video starts
        drive(sb, 10000, 1000, 0, 0);
        drive(sb, 11000, 2000, 300, 0);     // 2 s to the right: a turn
        drive(sb, 13000, 1000, 0, 0);
        drive(sb, 14000, 800, -300, 0);     // 0.8 s to the left: a lane change
        drive(sb, 14800, 1000, 0, 400);     // 1 s forward push: speeding up
        drive(sb, 15800, 200, 0, -400);     // too short to count
        drive(sb, 16000, 1000, 0, 0);
        File f = new File(dir.getRoot(), "20240101120000_60.gsx");
        FileWriter w = new FileWriter(f);
        w.write(sb.toString());
        w.close();
        return dir.getRoot().getPath() + "/";
    }

    @Test
    public void framesAndEventsFromVideoStart() throws Exception {
        SR_S_INPUT_INFO in = new SR_S_INPUT_INFO();
        in.videoName = "VID_20240101120010_F.mp4";
        in.srFilePath = writeSrFile();
        in.dataRate = 10;
        in.dataSavePath = new File(dir.getRoot(), "out.txt").getPath();

        SR_S_FEATURE_INFO info = SRAnalysisService.SRAnalysisAllFeature(in);

        assertEquals(70, info.length);                  // 10.0 s .. 16.9 s at 10 frames/s
        assertEquals(0.3f, info.gx[15], 1e-4);
        assertEquals(16.7f, info.bend[15], 0.1f);       // atan(0.3 / 1.0)
        SR_S_RES_INFO turn = info.turnBuf.infoList.get(0);
        assertEquals(3, turn.type);
        assertEquals(10, turn.start);
        assertEquals(20, turn.length);
        assertEquals(time("20240101120011"), turn.startTime, 0.5);
        assertEquals(8, info.changeLaneBuf.infoList.get(0).type);
        assertEquals(1, info.accXBuf.infoList.size());
        assertEquals(1, info.accXBuf.infoList.get(0).type);
        assertEquals(70, countLines(in.dataSavePath));
    }

    @Test
    public void videoOutsideTheDataHasNone() throws Exception {
        String path = writeSrFile();
        assertEquals(1, SRAnalysisService.SRHasIntersectSRDataFile("20240101120059_F.mp4", path));
        assertEquals(0, SRAnalysisService.SRHasIntersectSRDataFile("20240101120100_F.mp4", path));
        assertEquals(0, SRAnalysisService.SRHasIntersectSRDataFile("nodate.mp4", path));
        SR_S_INPUT_INFO in = new SR_S_INPUT_INFO();
        in.videoName = "20240101130000.mp4";
        in.srFilePath = path;
        assertNull(SRAnalysisService.SRAnalysisAllFeature(in));
    }

    private static double time(String t) throws Exception {
        return new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse(t).getTime();
    }

    private static int countLines(String path) throws Exception {
        return java.nio.file.Files.readAllLines(new File(path).toPath()).size();
    }
}
