package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.usermgr.LocalApiServer;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A car's violation history opens a violation's details. The traffic office's answer (the car's
 * violations) comes from the local API server until the backend stand-in serves traffic/car/handle.
 */
@RunWith(RobolectricTestRunner.class)
public class ViolationJobsTest {
    @Test
    public void aViolationOfTheHistoryOpensItsDetails() throws Exception {
        LocalApiServer server = LocalApiServer.start();
        assertNotNull(ServerUrls.accountLoginUrl);
        server.answer("/api/v1/traffic/car/handle", 200, "[{\"id\":3,\"violationTime\":\"2026-12-01 08:00\","
                + "\"violationLocation\":\"Ring Road, exit 4\",\"violationBehavior\":\"Speeding\",\"fine\":200,\"violationPoints\":3,\"jkze\":200}]");
        StartedApp.start();
        CarInfo car = new CarInfo();
        car.plate = "B12345";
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
}
