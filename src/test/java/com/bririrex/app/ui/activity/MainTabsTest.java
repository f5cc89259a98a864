package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The main screen as the start opens it: its tab strip and the Mine tab's rows say what they are. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Test
    public void tabsAndMineRowsShowWordsAndOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = StartedApp.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // the clip that the main screen's H.265 probe plays, which the start copies out
        app.getAssets().open("h265.mp4").close();

        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.main_tabs)).getChildAt(0);
        int titled = 0;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i) instanceof ViewGroup) { // the center share item is its icon alone
                TextView title = (TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1);
                assertEquals(pager.getAdapter().getPageTitle(i), title.getText().toString());
                titled++;
            }
        }
        assertTrue(titled >= pager.getAdapter().getCount() - 1);

        StartedApp.tap(tabs.getChildAt(pager.getAdapter().getCount() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView settings = (TextView) a.findViewById(R.id.setting_table_row);
        assertEquals(app.getString(R.string.activity_title_setting), settings.getText().toString());
        assertTrue(settings.isShown());
        StartedApp.tap(settings);
        Intent opened = shadowOf(app).getNextStartedActivity();
        while (opened != null && !SlideSettingActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(SlideSettingActivity.class.getName(), opened.getComponent().getClassName());
    }
}
