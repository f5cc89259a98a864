package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.ui.fragment.UserPointFragment;
import com.bririrex.app.ui.fragment.UserPointInfoFragment;
import com.bririrex.app.ui.fragment.UserPointTopFragment;

/**
 * The logged-in user's points page: the points wheel with its refresh (UserPointFragment), two tabs, the user's points (UserPointInfoFragment) and the
 * week's points ranking (UserPointTopFragment), and the way to the tasks that earn points.
 */
public class UserPointActivity extends AbsActionbarActivity implements View.OnClickListener {
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.mine_point);
        setContentView(R.layout.user_point_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new UserPointFragment()).commit();
        }
        pager = (ViewPager) findViewById(R.id.point_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new UserPointInfoFragment() : new UserPointTopFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        findViewById(R.id.point_tab_mine).setOnClickListener(this);
        findViewById(R.id.point_tab_top).setOnClickListener(this);
        findViewById(R.id.point_tasks).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.point_tasks) {
            startActivity(new Intent(this, UserTaskActivity.class));
        } else {
            pager.setCurrentItem(v.getId() == R.id.point_tab_top ? 1 : 0);
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
