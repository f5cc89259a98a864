package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.service.GradeManager;
import com.bririrex.app.sdk.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's level and experience; the head opens the level rules (LevelTipActivity)
 * with the experience rules that the server lists (GradeManager).
 */
public class MyLevelActivity extends AbsActionbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.level_title);
        setContentView(R.layout.comm_list_layout);
        TextView head = (TextView) findViewById(R.id.comm_list_head);
        User user = SdkCore.getInstance().userMgr.getCurrentUser();
        if (user != null) {
            head.setText(getString(R.string.level_title) + " " + user.grade.level + " (" + (long) user.grade.experience + ")");
        }
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the experience rules (the app's and the camera's use) as the server lists them
                TaskExecutor.execute(new AsyncTask<Object, Void, List<AddRule>>() {
                    @Override
                    protected List<AddRule> doInBackground(Object... params) {
                        GradeManager grades = new GradeManager(getApplicationContext(), null);
                        grades.onStart();
                        grades.loadAddRules();
                        return grades.getAddRules();
                    }

                    @Override
                    protected void onPostExecute(List<AddRule> rules) {
                        Intent intent = new Intent(MyLevelActivity.this, LevelTipActivity.class);
                        intent.putParcelableArrayListExtra("gain_exp_rule",
                                rules == null ? new ArrayList<AddRule>() : new ArrayList<AddRule>(rules));
                        intent.putParcelableArrayListExtra("level_max_explist", new ArrayList<android.os.Parcelable>());
                        startActivity(intent);
                    }
                });
            }
        });
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
