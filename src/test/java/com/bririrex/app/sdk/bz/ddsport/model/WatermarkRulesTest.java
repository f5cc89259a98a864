package com.bririrex.app.sdk.bz.ddsport.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Watermark template rules: layout scaling to the video, speed sections, template validity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatermarkRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void layoutScalesFromTheTemplateScreenToTheVideo() {
        WSpeedInfo landscape = new WSpeedInfo();
        // a 4K video on a 1920x1080 template doubles every frame
        landscape.initData(3840, 2160, true, "100#50#300#120");
        assertEquals(200, landscape.leftMargin);
        assertEquals(100, landscape.topMargin);
        assertEquals(600, landscape.viewWidth);
        assertEquals(240, landscape.viewHeight);
        assertEquals(20, landscape.SPACEWITH);

        WSpeedInfo portrait = new WSpeedInfo();
        // portrait uses the 1080x1920 template whichever way the video sizes are given
        portrait.initData(1920, 1080, false, "100#50#300#120");
        assertEquals(1080, portrait.screenW);
        assertEquals(1920, portrait.screenH);
        assertEquals(100, portrait.leftMargin);
    }

    @Test
    public void animatedSpeedSectionsStartAtMinus100() {
        assertArrayEquals(new String[]{"-100", "10", "20"}, AbsBaseWater.getSpliteSpeed("10#20", true));
        assertArrayEquals(new String[]{"10", "20"}, AbsBaseWater.getSpliteSpeed("10#20", false));
    }

    @Test
    public void logoIsValidOnlyWhenItsIconFileIsThere() throws Exception {
        WatermarkModel model = new WatermarkModel();
        model.localUrl = tmp.getRoot().getPath();
        WLogoInfo logo = model.logoInfo;
        logo.setWatermarkModel(model);
        assertTrue(logo.isValid()); // no icon frame, nothing to check

        logo.iconFrame = "0#0#10#10";
        logo.iconName = "logo.png";
        assertFalse(logo.isValid());
        tmp.newFile("logo.png");
        assertTrue(logo.isValid());
    }
}
