package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras' alarm messages, newest as stored; a tap marks the message read and opens its
 * detail page.
 */
public class PushMsgShowActivity extends AbsActionbarActivity implements AdapterView.OnItemClickListener {
    protected final List<VPushMsg> messages = new ArrayList<VPushMsg>();
    private ArrayAdapter<String> adapter;
    private TextView headView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_msg);
        setContentView(R.layout.comm_list_layout);
        headView = (TextView) findViewById(R.id.comm_list_head);
        ListView list = (ListView) findViewById(R.id.comm_list);
        adapter = new ArrayAdapter<String>(this, R.layout.comm_spinner_simple_item);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaskExecutor.execute(new AsyncTask<Object, Integer, List<VPushMsg>>() {
            @Override
            protected List<VPushMsg> doInBackground(Object... params) {
                return loadMessages();
            }

            @Override
            protected void onPostExecute(List<VPushMsg> result) {
                showMessages(result);
            }
        });
    }

    protected List<VPushMsg> loadMessages() {
        return SdkCore.getInstance().pushMgr.getCamAlarmMsgs();
    }

    void showMessages(List<VPushMsg> result) {
        messages.clear();
        if (result != null) messages.addAll(result);
        adapter.clear();
        for (VPushMsg msg : messages) {
            adapter.add((msg.msgIsNew ? "* " : "") + msg.msgTheme + "\n" + msg.msgContent);
        }
        headView.setText(messages.isEmpty() ? getString(R.string.share_empty_data) : "");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final VPushMsg msg = messages.get(position);
        if (msg.msgIsNew) {
            msg.msgIsNew = false;
            TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    return SdkCore.getInstance().pushMgr.updateMsg(msg);
                }
            });
        }
        Intent intent = new Intent(this, PushMsgDetailActivity.class);
        intent.putExtra("extra_vPushMsg", (java.io.Serializable) msg);
        startActivity(intent);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
