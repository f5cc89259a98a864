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
import com.bririrex.app.sdk.bz.paiyouq.dao.EventDao;
import com.bririrex.app.sdk.bz.paiyouq.model.EventInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's activities (events joined or convened), first 20; a tap opens the
 * activity's page.
 */
public class ActiveMyActivity extends AbsActionbarActivity implements AdapterView.OnItemClickListener {
    private final List<EventInfo> events = new ArrayList<EventInfo>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_list_layout);
        ListView list = (ListView) findViewById(R.id.comm_list);
        adapter = new ArrayAdapter<String>(this, R.layout.comm_spinner_simple_item);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        final User user = SdkCore.getInstance().userMgr.getCurrentUser();
        if (user == null) return;
        TaskExecutor.execute(new AsyncTask<Object, Integer, List<EventInfo>>() {
            @Override
            protected List<EventInfo> doInBackground(Object... params) {
                return new EventDao().getUserActives(user.id, 0, 20);
            }

            @Override
            protected void onPostExecute(List<EventInfo> result) {
                events.clear();
                if (result != null) events.addAll(result);
                adapter.clear();
                for (EventInfo e : events) adapter.add(e.resfrag != null ? e.resfrag.title : String.valueOf(e.id));
                ((TextView) findViewById(R.id.comm_list_head)).setText(events.isEmpty() ? getString(R.string.share_empty_data) : "");
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventInfo event = events.get(position);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("web_url", event.getWebLink());
        intent.putExtra("title", event.resfrag != null ? event.resfrag.title : "");
        startActivity(intent);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
