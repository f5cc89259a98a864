package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.fennera.gazer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.concurrent.Executors;

/** The settings and feedback jobs, from the Mine tab: the storage reserve is changed and kept; feedback is sent with its log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFeedbackJobTest {
    @Before
    public void start() throws Exception {
        ServiceJobs.startLoggedIn("settings@mail.com");
    }

    /** The phone's storage: 16 GB, half of it free (blocks of 4 KB); Settings opened from the Mine tab at its storage page. */
    private static SlideSettingActivity storageSettings() throws Exception {
        org.robolectric.shadows.ShadowStatFs.registerStats(com.bririrex.app.sdk.network.StoreManager.dataRoot, 4194304, 2097152, 2097152);
        ServiceJobs.tapMineRow(R.id.setting_table_row);
        SlideSettingActivity settings = Robolectric.buildActivity(SlideSettingActivity.class, opened(SlideSettingActivity.class)).setup().get();
        ((ListView) settings.findViewById(R.id.setting_entry_list)).performItemClick(null, 3, 3); // storage
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void theStorageReserveIsChangedAndKept() throws Exception {
        SlideSettingActivity settings = storageSettings();
        EditText reserve = (EditText) settings.findViewById(R.id.storage_need_et);
        android.support.v4.app.Fragment page = settings.getSupportFragmentManager().getFragments().get(0);

        reserve.setText("20"); // under the 50 MB least
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn));
        TextView hint = (TextView) settings.findViewById(R.id.doorsill_hint);
        assertEquals(settings.getString(R.string.storage_exp_doorsill_undersize_error, 50), hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());

        reserve.setText("300");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn));
        idleUntil(() -> settings.getString(R.string.comm_msg_save_success).equals(ServiceJobs.toast()));
        assertEquals(settings.getString(R.string.comm_msg_save_success), ServiceJobs.toast());
        assertEquals(300, SdkCore.getInstance().dataMgr.dao.queryAll().get(0).appStorageSize); // kept in the app's database
    }

    @Test
    public void aReserveLongerThanANumberHoldsIsRefusedWithoutACrash() throws Exception {
        SlideSettingActivity settings = storageSettings();
        EditText reserve = (EditText) settings.findViewById(R.id.storage_need_et);
        android.support.v4.app.Fragment page = settings.getSupportFragmentManager().getFragments().get(0);
        long kept = SdkCore.getInstance().dataMgr.config.appStorageSize;

        reserve.setText("99999999999999999999"); // twenty nines: more than a long holds
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn)));
        assertFalse(settings.isFinishing());
        assertEquals(kept, SdkCore.getInstance().dataMgr.config.appStorageSize);
    }

    @Test
    public void feedbackIsSentWithItsLog() throws Exception {
        ServiceJobs.tapMineRow(R.id.help_table_row);
        ProblemHelpActivity help = Robolectric.buildActivity(ProblemHelpActivity.class, opened(ProblemHelpActivity.class)).setup().get();
        StartedApp.tap(help.findViewById(R.id.feedback_table_row));
        SlideFeedbackActivity feedback = Robolectric.buildActivity(SlideFeedbackActivity.class, opened(SlideFeedbackActivity.class)).setup().get();
        EmojiconEditText text = (EmojiconEditText) feedback.findViewById(R.id.content_edit_area_edit);

        StartedApp.readable(feedback.findViewById(R.id.commit_btn));
        text.setText("   ");
        StartedApp.readable(feedback.findViewById(R.id.commit_btn));
        StartedApp.tap(feedback.findViewById(R.id.commit_btn));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(feedback.getString(R.string.comm_msg_input_cannot_blank), ServiceJobs.toast());
        assertFalse(feedback.isFinishing());

        text.setText("The app stops when I open the album");
        StartedApp.tap(feedback.findViewById(R.id.commit_btn));
        idleUntil(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.user_feedback_ok), ServiceJobs.toast());

        List<Feedback> sent = Executors.newSingleThreadExecutor().submit(
                () -> SdkCore.getInstance().feedbackService.listFeedbacks(1, 10)).get();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).feedbackDes.startsWith("The app stops when I open the album\n"));
        assertNotNull(sent.get(0).logName);
    }
}
