package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.repairmgr.model.Repair;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fennera.gazer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceFormsTest {

    /** The order address form refuses, in order, an empty name and then a phone that is not a mobile number. */
    @Test
    public void addressFormChecksNameThenPhone() throws Exception {
        StartedApp.start();
        LocEditActivity a = Robolectric.buildActivity(LocEditActivity.class,
                new Intent().putExtra("addr_mode", 0)).setup().get();
        TextView save = (TextView) a.findViewById(R.id.header_function);
        StartedApp.tap(save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.order_receiver_name_toast), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.receiver_name_edit)).setText("Li");
        ((EditText) a.findViewById(R.id.contact_phone_edit)).setText("12345");
        StartedApp.tap(save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.account_phone_error), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    /** The main screen's track entry opens the journey list in share mode: no totals header, no paging. */
    @Test
    public void tracksScreenIsJourneyListWithoutHeader() throws Exception {
        StartedApp.start();
        TracksActivity a = Robolectric.buildActivity(TracksActivity.class).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.list_view);
        assertEquals(0, ((ListView) list.getRefreshableView()).getHeaderViewsCount());
    }

    /** The repair form needs a name of two characters and a phone of eleven; a short name shows its limit, a short phone is a wrong number. */
    @Test
    public void repairFormShowsLengthLimits() throws Exception {
        StartedApp.start();
        Intent in = new Intent().putExtra("applyRepairPosition", 0).putExtra("applyRepair", new Repair());
        ApplyRepairActivity a = Robolectric.buildActivity(ApplyRepairActivity.class, in).setup().get();
        ((EditText) a.findViewById(R.id.et_name)).setText("A");
        ((EditText) a.findViewById(R.id.et_phone)).setText("1380013");
        StartedApp.tap(a.findViewById(R.id.btn_submit_repair));
        TextView nameError = (TextView) a.findViewById(R.id.tv_name_error);
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals(java.text.MessageFormat.format(a.getString(R.string.char_less_limit_format), 2), nameError.getText().toString());
        // An empty phone shows the eleven-character limit; a short one is a wrong number.
        assertEquals(a.getString(R.string.input_phone_error), ((TextView) a.findViewById(R.id.tv_phone_error)).getText().toString());
    }

    private static String clickToast(View button) {
        StartedApp.tap(button);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The car info form refuses a missing plate, a plate under five characters, then a frame number under seventeen. */
    @Test
    public void carInfoFormChecksPlateThenFrameNumber() throws Exception {
        StartedApp.start();
        AddCarInfoActivity a = Robolectric.buildActivity(AddCarInfoActivity.class).setup().get();
        View save = a.findViewById(R.id.save_query_layout);
        ((TextView) a.findViewById(R.id.car_number_head)).setText("A");
        assertEquals(a.getString(R.string.traffic_report_car_number_hint), clickToast(save));
        ((EditText) a.findViewById(R.id.car_number_edit)).setText("B123");
        assertEquals(a.getString(R.string.car_owner_traffic_plate_tip), clickToast(save));
        ((EditText) a.findViewById(R.id.car_number_edit)).setText("B1234");
        ((EditText) a.findViewById(R.id.vehicle_number_edit)).setText("LSV1234567890123");
        assertEquals(a.getString(R.string.car_owner_traffic_frame_tip), clickToast(save));
    }

    /** The violation report refuses to confirm without a reason; with one it returns the reason's code, heaviest reason first. */
    @Test
    public void reportNeedsReasonAndReturnsIt() throws Exception {
        StartedApp.start();
        OnRoadReportActivity a = Robolectric.buildActivity(OnRoadReportActivity.class,
                new Intent().putExtra("key_story_id", 1L)).setup().get();
        StartedApp.tap(a.getSupportActionBar().getCustomView()); // the confirm button of its action bar
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.onroad_msg_report_reason), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        ListView list = (ListView) a.findViewById(R.id.listView);
        View first = list.getAdapter().getView(0, null, list);
        OnRoadReportActivity.ReportReason top = ((OnRoadReportActivity.ReasonViewHolder) first.getTag()).reason;
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertTrue(((OnRoadReportActivity.ReasonViewHolder) row.getTag()).reason.weight <= top.weight);
        }
        list.performItemClick(first, 0, 0);
        StartedApp.tap(a.getSupportActionBar().getCustomView()); // the result is set as the report of story 1 is sent (RoadJobsTest: it is filed)
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(top.typeCode, shadowOf(a).getResultIntent().getIntExtra("key_reason_code", -1));
    }
}
