package com.bririrex.app.ui.handlerview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.fennera.gazer.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandlerViewsTest {

    private static int iconFor(LevelUpHandler handler, int level) throws Exception {
        handler.setLevel(level);
        Field f = LevelUpHandler.class.getDeclaredField("levelIcon");
        f.setAccessible(true);
        return shadowOf(((ImageView) f.get(handler)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void levelIconFallsBackToLevelOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LevelUpHandler handler = new LevelUpHandler(activity);
        assertEquals(R.drawable.icon_big_level10, iconFor(handler, 10));
        assertEquals(R.drawable.icon_big_level1, iconFor(handler, 11));
        assertEquals(R.drawable.icon_big_level1, iconFor(handler, 0));
    }
}
