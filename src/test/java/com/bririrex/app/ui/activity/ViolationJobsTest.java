package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fennera.gazer.R;

import gazer.standin.BackendServer;
import gazer.standin.Cars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * A car's violation history opens a violation's details (the car is the user's, saved on the
 * backend stand-in; its violation is the traffic authority's part, added to the stand-in), and a
 * violation report of another car is sent and listed back.
 */
@RunWith(RobolectricTestRunner.class)
public class ViolationJobsTest {
    @Test
    public void aViolationOfTheHistoryOpensItsDetails() throws Exception {
        ServiceJobs.startLoggedIn("violations@mail.com");
        CarInfo car = new CarInfo();
        car.plate = "京B12345";
        assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> SdkCore.getInstance().trafficMgr.saveCarInfo(car)).get());
        Cars.addViolation("京B12345", (ObjectNode) BackendServer.JSON.readTree("{\"violationTime\":\"2026-12-01 08:00\","
                + "\"violationLocation\":\"Ring Road, exit 4\",\"violationBehavior\":\"Speeding\",\"fine\":200,\"violationPoints\":3,\"jkze\":200}"));
        // as the car's page (CarInfoDetailNewActivity) opens the history
        Activity history = Robolectric.buildActivity(CarInfoDetailActivity.class,
                ScreensOpenTest.screen(CarInfoDetailActivity.class).putExtra("bundle_data_info", (Parcelable) car)).setup().get();
        ListView list = (ListView) ((PullToRefreshBase<?>) history.findViewById(R.id.carinfo_pull_refresh_list)).getRefreshableView();
        AccountJobsTest.idleUntil(() -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);

        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(ViolationDetailActivity.class.getName(), opened.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(ViolationDetailActivity.class, opened).setup().get();
        assertFalse(detail.isFinishing());
        assertEquals("Ring Road, exit 4", ((TextView) detail.findViewById(R.id.violatin_add_tv)).getText().toString());
        assertEquals("Speeding", ((TextView) detail.findViewById(R.id.violatin_reason_tv)).getText().toString());
    }

    @Test
    public void aViolationReportIsSentAndListedUnderMyShares() throws Exception {
        ServiceJobs.startLoggedIn("reporter@mail.com");
        // the chosen clip and its three pictures, as the clip picker (SharingExposureSelectActivity) leaves them
        File clip = MediaJobsTest.video(new File(StoreManager.videoDir), "20261218080000_10.mp4", 10);
        String[] pictures = {ReportEditActivity.trafficEvtImagePath1, ReportEditActivity.trafficEvtImagePath2, ReportEditActivity.trafficEvtImagePath3};
        for (int i = 0; i < 3; i++) VideoOperateService.extractFrame(clip.getPath(), pictures[i], "160x120", 2 + 3 * i);
        // the first picture is the camera's photo of the moment, taken in Shenzhen
        MapUtils.writeExifGps(RuntimeEnvironment.getApplication(), pictures[0], new JpegGpsInfo("2232.58600", "11403.47400", System.currentTimeMillis()));
        ReportEditActivity report = Robolectric.buildActivity(ReportEditActivity.class, ScreensOpenTest.screen(ReportEditActivity.class)
                .putExtra("extra_src_video_path", clip.getPath()).putExtra("extra_video_duration", 10000L)
                .putExtra("extra_video_resolution", "160x120").putExtra("extra_src_image_path1", pictures[0])
                .putExtra("extra_src_image_path2", pictures[1]).putExtra("extra_src_image_path3", pictures[2])).setup().get();
        TextView address = (TextView) report.findViewById(R.id.address);
        ServiceJobs.idleUntil(() -> address.getText().toString().contains("Shenzhen"));

        // the reason, from the city's reasons on the reason screen
        report.findViewById(R.id.report_reason_layout).performClick();
        Intent reasonIntent = ServiceJobs.opened(OnRoadReportActivity.class);
        OnRoadReportActivity reasons = Robolectric.buildActivity(OnRoadReportActivity.class, reasonIntent).setup().get();
        ListView list = (ListView) reasons.findViewById(R.id.listView);
        ServiceJobs.idleUntil(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        reasons.getSupportActionBar().getCustomView().performClick();
        shadowOf(report).receiveResult(reasonIntent, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());

        ((EditText) report.findViewById(R.id.car_number_edit)).setText("B12345");
        ((EditText) report.findViewById(R.id.report_contact_name)).setText("Li");
        ((EditText) report.findViewById(R.id.report_contact_phone)).setText("13800138000");
        Thread.sleep(1000); // the time a user takes: the upload ignores a tap within a second of the screen's start
        assertTrue(shadowOf(report).clickMenuItem(R.id.send_menu));
        ServiceJobs.idleUntil(report::isFinishing);
        assertTrue(report.isFinishing());

        // listed back among the user's shares, with the report the stand-in numbered
        MineShareActivity mine = Robolectric.buildActivity(MineShareActivity.class, ScreensOpenTest.screen(MineShareActivity.class)
                .putExtra("extra_user", (Parcelable) SdkCore.getInstance().userMgr.getCurrentUser())).setup().get();
        ListView shares = (ListView) ((PullToRefreshBase<?>) mine.findViewById(R.id.listView)).getRefreshableView();
        ServiceJobs.idleUntil(() -> shares.getAdapter().getCount() > 1);
        shares.performItemClick(null, 1, 0);
        Resfrag sent = ServiceJobs.opened(OnroadDetailActivityVideo.class).getParcelableExtra("extra_resfrag");
        assertEquals("Running a red light", sent.trafficEvt.wzdes);
        assertEquals("Li", sent.trafficEvt.userName);
        assertTrue(sent.trafficEvt.carInfo.plate.endsWith(" B12345"));
        assertFalse(sent.trafficEvt.serialNum.isEmpty());
        assertEquals(4, sent.resobjs.size());
    }
}
