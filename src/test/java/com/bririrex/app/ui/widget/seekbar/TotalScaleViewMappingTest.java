package com.bririrex.app.ui.widget.seekbar;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The playback scale lays the recordings side by side in pixels (1 px gap between them): a time
 * maps into its recording's range and back, and a time between two recordings snaps to the end
 * of the earlier one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TotalScaleViewMappingTest {

    @Test
    public void timesMapIntoTheirRecordingAndGapsSnapToThePreviousEnd() {
        TotalScaleView view = new TotalScaleView(RuntimeEnvironment.getApplication(), null);
        PlaybackFileInfo first = new PlaybackFileInfo("a", 0, 100, 100, 1);
        PlaybackFileInfo second = new PlaybackFileInfo("b", 200, 300, 100, 1);
        view.setDataSource(Arrays.asList(first, second));
        view.layout(0, 0, 201, 40);
        view.draw(new Canvas(Bitmap.createBitmap(201, 40, Bitmap.Config.ARGB_8888)));

        assertEquals(0, first.rangeStart);
        assertEquals(100, first.rangeEnd);
        assertEquals(101, second.rangeStart);
        assertEquals(151, view.timeToPosition(250));
        assertEquals(250, view.positionToTime(151));
        assertEquals(first.rangeEnd, view.timeToPosition(150));
        assertEquals(second.endTime, view.positionToTime(300));
    }
}
