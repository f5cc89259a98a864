package com.bririrex.app.ui.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerControlsTest {

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void swipeDirectionFollowsTheAngle() {
        MotionEvent start = event(MotionEvent.ACTION_DOWN, 0, 0);
        // tan(30°) ≈ 0.577: dy 50 over dx 100 is horizontal, dy 60 is not
        assertTrue(SwipeUtils.isHorizontalSwipe(start, event(MotionEvent.ACTION_MOVE, 100, 50), 30));
        assertFalse(SwipeUtils.isHorizontalSwipe(start, event(MotionEvent.ACTION_MOVE, 100, 60), 30));
        assertTrue(SwipeUtils.isVerticalSwipe(start, event(MotionEvent.ACTION_MOVE, 50, 100), 30));
        assertFalse(SwipeUtils.isVerticalSwipe(start, event(MotionEvent.ACTION_MOVE, 60, 100), 30));
    }

    @Test
    public void osdHidesOnTheEleventhRefreshTick() {
        View osd = new View(RuntimeEnvironment.getApplication());
        osd.setVisibility(View.GONE);
        OsdController ctrl = new OsdController(null, osd);
        ctrl.showOsd();
        // ticks run at 0, 500, ... ms: ten ticks leave it shown, the eleventh (5000 ms) hides it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(ctrl.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(ctrl.isShowing());
        ctrl.unregisterHandler();
    }

    @Test
    public void overlayShownToStayDropsTheEarlierAutoHide() {
        PlayerOverlayController ctrl = new PlayerOverlayController(null, null, new View(RuntimeEnvironment.getApplication())) {
            @Override
            protected void bindView(View controlRoot) {
            }

            @Override
            public void applyVisibility(boolean visible) {
            }
        };
        ctrl.showDelayed(1000);
        ctrl.show(); // delay 0: stays up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue("the overlay hid on the earlier 1 s auto-hide", ctrl.isShowing());
    }
}
