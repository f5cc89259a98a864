package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.gazer.R;
import com.bririrex.app.ui.fragment.UserPointFragment;

/**
 * The logged-in user's points page.
 */
public class UserPointActivity extends AbsActionbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.mine_point);
        setContentView(R.layout.comm_fragment_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new UserPointFragment()).commit();
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
