package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Executors;

/** The repair job: from help in the Mine tab, a repair of one of the user's cameras is applied for, then listed as pending. */
@RunWith(RobolectricTestRunner.class)
public class RepairJobTest {
    @Before
    public void start() throws Exception {
        ServiceJobs.startLoggedIn("fixer@mail.com");
        for (String[] cam : new String[][]{{"cam-1", "Front camera", "G1"}, {"cam-2", "Rear camera", "G2"}}) {
            Device d = new Device();
            d.devUuid = cam[0];
            d.deviceName = cam[1];
            d.model = cam[2];
            assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> SdkCore.getInstance().userMgr.uploadDevice(d)).get());
        }
    }

    /** The card of the camera with this name in the repair screen's pager. */
    private static View card(RepairActivity repairs, String name) throws Exception {
        ViewPager pager = (ViewPager) repairs.findViewById(R.id.repair_view_pager);
        View[] found = new View[1];
        idleUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (name.equals(((TextView) page.findViewById(R.id.tv_model)).getText().toString())) found[0] = page;
            }
            return found[0] != null;
        });
        assertNotNull(name, found[0]);
        return found[0];
    }

    @Test
    public void aRepairIsAppliedForAndListedAsPending() throws Exception {
        ServiceJobs.tapMineRow(R.id.help_table_row);
        ProblemHelpActivity help = Robolectric.buildActivity(ProblemHelpActivity.class, opened(ProblemHelpActivity.class)).setup().get();
        help.findViewById(R.id.repair_table_row).performClick();
        ActivityController<RepairActivity> screen = Robolectric.buildActivity(RepairActivity.class, opened(RepairActivity.class)).setup();
        RepairActivity repairs = screen.get();
        ViewPager pager = (ViewPager) repairs.findViewById(R.id.repair_view_pager);
        idleUntil(() -> pager.getAdapter().getCount() == 2);
        assertEquals(repairs.getString(R.string.your_repair_card_format).replace("{0}", "2"),
                ((TextView) repairs.findViewById(R.id.tv_total_repair)).getText().toString());

        View front = card(repairs, "Front camera");
        View apply = front.findViewById(R.id.btn_apply_repair);
        assertFalse(apply.isEnabled()); // until the terms are agreed to
        ((CheckBox) front.findViewById(R.id.cb_agree_repair)).setChecked(true);
        apply.performClick();
        Intent applyIntent = opened(ApplyRepairActivity.class);
        ApplyRepairActivity form = Robolectric.buildActivity(ApplyRepairActivity.class, applyIntent).setup().get();
        ((EditText) form.findViewById(R.id.et_name)).setText("Wang Fang");
        ((EditText) form.findViewById(R.id.et_phone)).setText("13900139000");
        ((EmojiconEditText) form.findViewById(R.id.et_repair_reason)).setText("The screen stays black");
        form.findViewById(R.id.btn_submit_repair).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_channel_error).getVisibility()); // no purchase channel yet
        ((RadioButton) form.findViewById(R.id.rbtn_physical_store)).setChecked(true);
        assertEquals(View.GONE, form.findViewById(R.id.tv_channel_error).getVisibility());
        form.findViewById(R.id.btn_submit_repair).performClick();
        idleUntil(form::isFinishing);
        assertEquals(form.getString(R.string.submit_apply_repair_success), ServiceJobs.toast());
        shadowOf(repairs).receiveResult(applyIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        idleUntil(() -> repairs.getString(R.string.repair_pending).equals(
                ((TextView) card(repairs, "Front camera").findViewById(R.id.tv_repair_status)).getText().toString()));
        View listed = card(repairs, "Front camera");
        assertEquals(repairs.getString(R.string.repair_pending), ((TextView) listed.findViewById(R.id.tv_repair_status)).getText().toString());
        assertEquals("The screen stays black", ((TextView) listed.findViewById(R.id.tv_repair_description)).getText().toString());
        assertTrue(((TextView) listed.findViewById(R.id.tv_odd_number)).getText().toString().startsWith("RP"));
        assertEquals(View.INVISIBLE, listed.findViewById(R.id.btn_apply_repair).getVisibility());
    }
}
