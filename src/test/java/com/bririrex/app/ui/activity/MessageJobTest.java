package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.fennera.gazer.R;
import com.fennera.gazer.getui.VPushIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/** The message job: messages from the push server are counted in the Mine tab's badge, listed, and one opened. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {
    @Before
    public void start() throws Exception {
        ServiceJobs.startLoggedIn("reader@mail.com");
    }

    /** A message from the push server, handed to the app's push service as the push SDK does. */
    private static void push(String payload) {
        Robolectric.buildService(VPushIntentService.class).create().get()
                .onReceiveMessageData(RuntimeEnvironment.getApplication(), new GTTransmitMessage(payload.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void messagesAreCountedListedAndOpened() throws Exception {
        ActivityController<MainActivity> main = ServiceJobs.mineTab();
        TextView badge = (TextView) main.get().findViewById(R.id.tv_msg_new_num);

        push("{\"msgId\":1,\"msgType\":3,\"msgTheme\":\"Road works\",\"msgContent\":\"Ring road closed tonight\"}");
        push("{\"msgId\":2,\"msgType\":3,\"msgTheme\":\"New firmware\",\"msgContent\":\"Version 2 is out\"}");
        push(""); // an empty message is dropped
        idleUntil(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
        assertEquals("2", badge.getText().toString());

        ServiceJobs.scrollTo(main.get().findViewById(R.id.ll_mine_msg));
        StartedApp.tap(main.get().findViewById(R.id.ll_mine_msg));
        PushMulitMsgNewShowActivity list = Robolectric.buildActivity(PushMulitMsgNewShowActivity.class,
                opened(PushMulitMsgNewShowActivity.class)).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.comm_list);
        idleUntil(() -> rows.getAdapter().getCount() == 2);
        assertTrue(rows.getAdapter().getItem(0).toString().contains("Version 2 is out"));
        rows.performItemClick(null, 0, 0);
        Intent detail = opened(PushMsgDetailActivity.class);
        assertEquals("New firmware", ((VPushMsg) detail.getSerializableExtra("extra_vPushMsg")).msgTheme);
        Robolectric.buildActivity(PushMsgDetailActivity.class, detail).setup();

        // the road community's messages and the feedback conversation, from the list's menu
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_road_msgs));
        MsgListActivity road = Robolectric.buildActivity(MsgListActivity.class, opened(MsgListActivity.class)).setup().get();
        assertTrue(!road.isFinishing());
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_feedback_msgs));
        opened(SlideFeedbackActivity.class); // no feedback sent yet: a new one

        main.pause().resume(); // back on the Mine tab
        idleUntil(() -> "1".equals(((TextView) main.get().findViewById(R.id.tv_msg_new_num)).getText().toString()));
        assertEquals("1", ((TextView) main.get().findViewById(R.id.tv_msg_new_num)).getText().toString());
    }
}
