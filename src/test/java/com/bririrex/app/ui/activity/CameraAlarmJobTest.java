package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bririrex.app.ui.widget.dialog.CameraAlarmDialog;
import com.fennera.gazer.R;
import com.fennera.gazer.getui.VPushIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/** Parking alarms that the push server sent before the app was opened: the main screen's alarm dialog, and its "more" to the alarm list. */
@RunWith(RobolectricTestRunner.class)
public class CameraAlarmJobTest {
    private static void pushAlarm(int id, String content) {
        String extend = "{\\\"latitude\\\":2232.5,\\\"longitude\\\":11404.2,\\\"time\\\":1700000000000}";
        Robolectric.buildService(VPushIntentService.class).create().get().onReceiveMessageData(RuntimeEnvironment.getApplication(),
                new GTTransmitMessage(("{\"msgId\":" + id + ",\"msgType\":4,\"msgTheme\":\"Parking alarm\",\"msgContent\":\"" + content
                        + "\",\"extend\":\"" + extend + "\"}").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void alarmDialogOpensTheListOfBoth() throws Exception {
        pushAlarm(1, "Bumped at the front");
        pushAlarm(2, "Bumped at the back");
        Robolectric.buildActivity(MainActivity.class, StartedApp.start()).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CameraAlarmDialog && ShadowDialog.getLatestDialog().isShowing());
        CameraAlarmDialog dialog = (CameraAlarmDialog) ShadowDialog.getLatestDialog();
        StartedApp.tap(dialog.findViewById(R.id.scan_more));

        PushMsgShowActivity list = Robolectric.buildActivity(PushMsgShowActivity.class, opened(PushMsgShowActivity.class)).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.comm_list);
        idleUntil(() -> rows.getAdapter().getCount() == 2);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().contains("Bumped at the back"));
        assertTrue(rows.getAdapter().getItem(1).toString().contains("Bumped at the front"));
    }
}
