package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragMsg;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.fennera.gazer.R;

import java.util.List;

/**
 * "My messages": every stored push message of the user, not only the camera alarms. Its menu
 * opens the road community's messages (the first page, in MsgListActivity) and the conversation
 * of the user's latest feedback.
 */
public class PushMulitMsgNewShowActivity extends PushMsgShowActivity {
    @Override
    protected List<VPushMsg> loadMessages() {
        return SdkCore.getInstance().pushMgr.getMessages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_road_msgs && item.getItemId() != R.id.action_feedback_msgs) {
            return super.onOptionsItemSelected(item);
        }
        final boolean road = item.getItemId() == R.id.action_road_msgs;
        TaskExecutor.execute(new AsyncTask<Object, Integer, Intent>() {
            @Override
            protected Intent doInBackground(Object... params) {
                if (road) {
                    List<ResfragMsg> msgs = null;
                    try {
                        msgs = SdkCore.getInstance().userMgr.paiyouqService.getResfragMsgs(-1, 1, 20,
                                SdkCore.getInstance().userMgr.getCurrentUser().id);
                    } catch (Exception e) {
                        // none to show
                    }
                    // the list needs its extra, and takes no array or one with a message
                    return new Intent(PushMulitMsgNewShowActivity.this, MsgListActivity.class).putExtra("extra_msg_list",
                            msgs == null || msgs.isEmpty() ? null : msgs.toArray(new Parcelable[0]));
                }
                List<Feedback> feedbacks = SdkCore.getInstance().feedbackService.listFeedbacks(1, 1);
                return feedbacks == null || feedbacks.isEmpty() ? new Intent(PushMulitMsgNewShowActivity.this, SlideFeedbackActivity.class)
                        : new Intent(PushMulitMsgNewShowActivity.this, FeedBackInteractActivity.class)
                                .putExtra("extra_feedback_theme_id", feedbacks.get(0).id);
            }

            @Override
            protected void onPostExecute(Intent intent) {
                startActivity(intent);
            }
        });
        return true;
    }
}
