package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.fennera.gazer.R;

import gazer.standin.Repairs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Executors;

/** The repair job: from help in the Mine tab, a repair of one of the user's cameras is applied for; once the service centre accepts it, the camera is sent with its logistics; once it comes back, a second repair is applied for. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device: the legacy mode makes each line 41 px high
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
            d.startTime = cam[0].equals("cam-2") ? System.currentTimeMillis() - 2 * 365L * 24 * 3600 * 1000 : 0; // the rear one: out of guarantee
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

    /** Agrees to the terms on the card of the camera with this name and applies for its repair with this reason; the card then shows it pending. */
    private static void apply(RepairActivity repairs, String name, String reason) throws Exception {
        View card = card(repairs, name);
        View apply = card.findViewById(R.id.btn_apply_repair);
        assertFalse(apply.isEnabled()); // until the terms are agreed to
        StartedApp.readable((TextView) apply);
        StartedApp.tap(card.findViewById(R.id.cb_agree_repair));
        StartedApp.readable((TextView) apply);
        StartedApp.tap(apply);
        Intent applyIntent = opened(ApplyRepairActivity.class);
        ApplyRepairActivity form = Robolectric.buildActivity(ApplyRepairActivity.class, applyIntent).setup().get();
        ((EditText) form.findViewById(R.id.et_name)).setText("Wang Fang");
        ((EditText) form.findViewById(R.id.et_phone)).setText("13900139000");
        ((EmojiconEditText) form.findViewById(R.id.et_repair_reason)).setText(reason);
        StartedApp.readable((TextView) form.findViewById(R.id.btn_submit_repair));
        StartedApp.tap(form.findViewById(R.id.btn_submit_repair));
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_channel_error).getVisibility()); // no purchase channel yet
        StartedApp.tap(form.findViewById(R.id.rbtn_physical_store));
        assertEquals(View.GONE, form.findViewById(R.id.tv_channel_error).getVisibility());
        StartedApp.tap(form.findViewById(R.id.btn_submit_repair));
        idleUntil(form::isFinishing);
        assertEquals(form.getString(R.string.submit_apply_repair_success), ServiceJobs.toast());
        shadowOf(repairs).receiveResult(applyIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idleUntil(() -> reason.equals(((TextView) card(repairs, name).findViewById(R.id.tv_repair_description)).getText().toString()));
        assertEquals(repairs.getString(R.string.repair_pending), status(repairs, name));
        assertEquals(View.INVISIBLE, card(repairs, name).findViewById(R.id.btn_apply_repair).getVisibility());
    }

    private static String status(RepairActivity repairs, String name) throws Exception {
        return ((TextView) card(repairs, name).findViewById(R.id.tv_repair_status)).getText().toString();
    }

    /** The repair screen, opened from the help page's repair row. */
    private static RepairActivity open(ProblemHelpActivity help) throws Exception {
        StartedApp.tap(help.findViewById(R.id.repair_table_row));
        RepairActivity repairs = Robolectric.buildActivity(RepairActivity.class, opened(RepairActivity.class)).setup().get();
        ViewPager pager = (ViewPager) repairs.findViewById(R.id.repair_view_pager);
        idleUntil(() -> pager.getAdapter().getCount() == 2);
        return repairs;
    }

    @Test
    public void aRepairIsAppliedForSentAndReturnedThenAppliedForAgain() throws Exception {
        ServiceJobs.tapMineRow(R.id.help_table_row);
        ProblemHelpActivity help = Robolectric.buildActivity(ProblemHelpActivity.class, opened(ProblemHelpActivity.class)).setup().get();
        RepairActivity repairs = open(help);
        assertEquals(repairs.getString(R.string.your_repair_card_format).replace("{0}", "2"),
                ((TextView) repairs.findViewById(R.id.tv_total_repair)).getText().toString());
        StartedApp.readable((TextView) card(repairs, "Rear camera").findViewById(R.id.tv_guarantee));
        apply(repairs, "Front camera", "The screen stays black");
        String code = ((TextView) card(repairs, "Front camera").findViewById(R.id.tv_odd_number)).getText().toString();
        assertTrue(code.startsWith("RP"));

        Repairs.accept(code); // the service centre asks for the camera
        repairs = open(help);
        assertEquals(repairs.getString(R.string.repair_supplement), status(repairs, "Front camera"));
        StartedApp.tap(card(repairs, "Front camera").findViewById(R.id.btn_apply_repair));
        Intent sendIntent = opened(LogisticDeviceActivity.class);
        LogisticDeviceActivity send = Robolectric.buildActivity(LogisticDeviceActivity.class, sendIntent).setup().get();
        GridView parts = (GridView) send.findViewById(R.id.gv_accessories);
        idleUntil(() -> parts.getChildCount() == 3);
        assertTrue(parts.getChildAt(0).isShown());
        parts.performItemClick(parts.getChildAt(0), 0, 0); // the camera body
        ((EditText) send.findViewById(R.id.et_logistic_company)).setText("SF Express");
        ((EditText) send.findViewById(R.id.et_logistic_order_number)).setText("SF1234567890");
        ((EditText) send.findViewById(R.id.et_delivery_name)).setText("Wang Fang");
        ((EditText) send.findViewById(R.id.et_delivery_phone)).setText("13900139000");
        ((EditText) send.findViewById(R.id.et_delivery_address)).setText("2 River Road, Guangzhou");
        ScrollView form = (ScrollView) send.findViewById(R.id.logistic_device_layout);
        form.scrollTo(0, form.getChildAt(0).getHeight()); // down to the confirm button
        shadowOf(Looper.getMainLooper()).idle();
        StartedApp.readable((TextView) send.findViewById(R.id.btn_confirm_logistic));
        StartedApp.tap(send.findViewById(R.id.btn_confirm_logistic));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, form.getVisibility());
        assertEquals("SF Express\uff0cSF1234567890", ((TextView) send.findViewById(R.id.tv_logistic_company_and_number)).getText().toString());
        StartedApp.readable((TextView) send.findViewById(R.id.btn_confirm));
        StartedApp.tap(send.findViewById(R.id.btn_confirm));
        idleUntil(send::isFinishing);
        shadowOf(repairs).receiveResult(sendIntent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        RepairActivity sent = repairs;
        idleUntil(() -> sent.getString(R.string.repair_receive).equals(status(sent, "Front camera")));

        Repairs.receive(code); // the service centre has the camera, repairs it and sends it back
        Repairs.sendBack(code, "SF Express", "SF0987654321");
        repairs = open(help);
        assertEquals(repairs.getString(R.string.repair_completed), status(repairs, "Front camera"));
        assertEquals("SF0987654321", ((TextView) card(repairs, "Front camera").findViewById(R.id.tv_logistic_number)).getText().toString());
        apply(repairs, "Front camera", "The lens is cracked");
        assertFalse(code.equals(((TextView) card(repairs, "Front camera").findViewById(R.id.tv_odd_number)).getText().toString()));
    }
}
