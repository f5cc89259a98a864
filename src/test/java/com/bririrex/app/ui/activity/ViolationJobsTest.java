package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fennera.gazer.R;

import gazer.standin.BackendServer;
import gazer.standin.Cars;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * A car's violation history opens a violation's details (the car is the user's, saved on the
 * backend stand-in; its violation is the traffic authority's part, added to the stand-in), and a
 * violation report of another car is sent from the album and listed back.
 */
@RunWith(RobolectricTestRunner.class)
public class ViolationJobsTest {
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void zone() {
        TimeZone.setDefault(ZONE);
    }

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
        StartedApp.readable((TextView) detail.findViewById(R.id.violatin_reason_title));
    }

    /**
     * In the China edition (a Chinese user's phone: zh_CN, China's time zone), a video of the
     * album is reported from its player's more menu, by a user whose account the backend holds.
     */
    @Test
    @Config(qualifiers = "zh-rCN", shadows = MediaJobsTest.DeviceSurfaceView.class)
    @LazyApplication(LazyApplication.LazyLoad.ON) // the app starts in the time zone set below, as on a phone in China
    public void aViolationReportIsSentAndListedUnderMyShares() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        PhoneHost.mountStorage();
        Intent start = StartedApp.start();
        User user = new User();
        user.loginName = "reporter@mail.com";
        user.plainPassword = "secret1";
        assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> SdkCore.getInstance().userMgr.registerUser(user)).get());
        // the phone is in Shenzhen; the album holds a clip of the camera
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5431);
        here.setLongitude(114.0579);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        File clip = MediaJobsTest.video(new File(StoreManager.videoDir), "20261218080000_10.mp4", 10);

        // Album → the clip → more → report
        MediaJobsTest.moreMenu(MediaJobsTest.playFromAlbum(start, clip), R.id.more_menu_report_layout);
        // not logged in: the log-in screen first
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class, ServiceJobs.opened(LogonActivity.class)).setup().get();
        ((EditText) logon.findViewById(R.id.logon_account)).setText("reporter@mail.com");
        ((EditText) logon.findViewById(R.id.logon_password)).setText("secret1");
        StartedApp.tap(logon.findViewById(R.id.logon_commit));
        ReportEditActivity report = Robolectric.buildActivity(ReportEditActivity.class, ServiceJobs.opened(ReportEditActivity.class)).setup().get();
        StartedApp.readable((TextView) report.findViewById(R.id.car_number_head));
        StartedApp.readable((TextView) report.findViewById(R.id.car_number_edit)); // its hint on the small car's plate
        StartedApp.tap(report.findViewById(R.id.car_type_big_layout));
        StartedApp.readable((TextView) report.findViewById(R.id.car_number_edit)); // and on the large car's
        StartedApp.tap(report.findViewById(R.id.car_type_small_layout));

        // the place: where the phone is
        StartedApp.tap(report.findViewById(R.id.report_traffic_site_ly));
        Intent placeIntent = ServiceJobs.opened(LocationChooseActivity.class);
        LocationChooseActivity place = Robolectric.buildActivity(LocationChooseActivity.class, placeIntent).setup().get();
        ListView places = (ListView) place.findViewById(R.id.addr_listview);
        ServiceJobs.idleUntil(() -> places.getAdapter().getCount() > 0);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        shadowOf(report).receiveResult(placeIntent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        TextView address = (TextView) report.findViewById(R.id.address);
        ServiceJobs.idleUntil(() -> address.getText().toString().contains("Shenzhen"));

        // the reason, from the city's reasons on the reason screen
        ServiceJobs.scrollTo(report.findViewById(R.id.report_reason_layout));
        StartedApp.tap(report.findViewById(R.id.report_reason_layout));
        Intent reasonIntent = ServiceJobs.opened(OnRoadReportActivity.class);
        OnRoadReportActivity reasons = Robolectric.buildActivity(OnRoadReportActivity.class, reasonIntent).setup().get();
        ListView list = (ListView) reasons.findViewById(R.id.listView);
        ServiceJobs.idleUntil(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        StartedApp.tap(reasons.getSupportActionBar().getCustomView());
        shadowOf(report).receiveResult(reasonIntent, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());

        // the plate's head, from the picker: 8 cells a row, so the fourth row's Guangdong is there to tap
        ServiceJobs.scrollTo(report.findViewById(R.id.car_number_head));
        StartedApp.tap(report.findViewById(R.id.car_number_head));
        shadowOf(Looper.getMainLooper()).idle();
        GridView heads = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.short_name_gridview);
        assertEquals(31, heads.getChildCount());
        assertEquals(heads.getChildAt(0).getTop(), heads.getChildAt(7).getTop());
        assertTrue(heads.getChildAt(8).getTop() > heads.getChildAt(7).getBottom());
        StartedApp.readable((TextView) heads.getChildAt(25).findViewById(R.id.letter_text));
        StartedApp.tap(heads.getChildAt(25));
        assertEquals("粤B", ((TextView) report.findViewById(R.id.car_number_head)).getText().toString());
        StartedApp.readable((TextView) ((View) heads.getParent()).findViewById(R.id.select_text));

        ((EditText) report.findViewById(R.id.report_contact_name)).setText("Li");
        ((EditText) report.findViewById(R.id.report_contact_phone)).setText("13800138000");
        Thread.sleep(1000); // the time a user takes: the upload ignores a tap within a second of the screen's start
        assertTrue(shadowOf(report).clickMenuItem(R.id.send_menu));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(report.getString(R.string.traffic_report_car_number_hint), ServiceJobs.toast());
        assertFalse(report.isFinishing());
        ((EditText) report.findViewById(R.id.car_number_edit)).setText("B12345");
        assertTrue(shadowOf(report).clickMenuItem(R.id.send_menu));
        ServiceJobs.idleUntil(report::isFinishing);
        assertTrue(report.isFinishing());

        // listed back among the user's shares, with the report the stand-in numbered
        MineShareActivity mine = Robolectric.buildActivity(MineShareActivity.class, ScreensOpenTest.screen(MineShareActivity.class)
                .putExtra("extra_user", (Parcelable) SdkCore.getInstance().userMgr.getCurrentUser())).setup().get();
        ListView shares = (ListView) ((PullToRefreshBase<?>) mine.findViewById(R.id.listView)).getRefreshableView();
        ServiceJobs.idleUntil(() -> shares.getAdapter().getCount() > 1);
        shares.performItemClick(null, 1, 0);
        Intent detail = ServiceJobs.opened(OnroadDetailActivityVideo.class);
        assertFalse(Robolectric.buildActivity(OnroadDetailActivityVideo.class, detail).setup().get().isFinishing());
        Resfrag sent = detail.getParcelableExtra("extra_resfrag");
        assertEquals("Running a red light", sent.trafficEvt.wzdes);
        assertEquals("Li", sent.trafficEvt.userName);
        assertEquals("粤B B12345", sent.trafficEvt.carInfo.plate);
        assertFalse(sent.trafficEvt.serialNum.isEmpty());
        assertEquals(4, sent.resobjs.size());
    }
}
