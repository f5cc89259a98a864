package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.fennera.gazer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.TimeZone;

/** In the China edition, one-key reporting is switched on from the advanced settings: its set-up enables the camera's SIM card first. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyReportJobTest {
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void zone() {
        TimeZone.setDefault(ZONE);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    @LazyApplication(LazyApplication.LazyLoad.ON) // the app starts in China's time zone
    public void oneKeyReportingOpensItsSetUpWhichEnablesTheSimCard() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        CameraSteps.startCamera();
        ServiceJobs.startLoggedIn("13800138000"); // signed up by phone, as in the China edition
        MainActivity main = CameraSteps.addCamera();
        CameraSteps.connect(main);
        Device camera = SdkCore.getInstance().deviceMgr.getDevList().get(0);

        ServiceJobs.tapMineRow(R.id.setting_table_row);
        SlideSettingActivity settings = Robolectric.buildActivity(SlideSettingActivity.class, opened(SlideSettingActivity.class)).setup().get();
        ((ListView) settings.findViewById(R.id.setting_entry_list)).performItemClick(null, 1, 1); // advanced
        shadowOf(Looper.getMainLooper()).idle();
        View report = settings.findViewById(R.id.onekey_report_switch);
        idleUntil(report::isShown);
        StartedApp.tap(report);
        OneKeyReportSettingActivity setUp = Robolectric.buildActivity(OneKeyReportSettingActivity.class,
                opened(OneKeyReportSettingActivity.class)).setup().get();
        StartedApp.tap(setUp.findViewById(R.id.ll_sim_activate_area));
        idleUntil(() -> !camera.simCardParamInfo.isNeedSimEnableTip() && !setUp.findViewById(R.id.ll_sim_activate_area).isShown());
        StartedApp.readable(setUp.findViewById(R.id.tv_step_text)); // Next, on the theme colour
    }
}
