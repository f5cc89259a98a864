package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fennera.gazer.R;

import gazer.standin.BackendServer;
import gazer.standin.Cars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

/**
 * A car's violation history opens a violation's details. The car is the user's, saved on the
 * backend stand-in; its violation is the traffic authority's part, added to the stand-in.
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
}
