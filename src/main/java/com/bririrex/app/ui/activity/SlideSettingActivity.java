package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.SettingAppAdvancedFragment;
import com.bririrex.app.ui.fragment.SettingAppGeneralFragment;
import com.bririrex.app.ui.fragment.SettingAppLanguageFragment;
import com.bririrex.app.ui.fragment.SettingAppStorageFragment;
import com.bririrex.app.ui.fragment.SettingAppTrafficFragment;

/**
 * The app's settings: a list of the setting pages (general, advanced, language, storage,
 * traffic); a tap shows that page over the list, Back returns to the list.
 */
public class SlideSettingActivity extends AbsActionbarActivity implements AdapterView.OnItemClickListener {
    static final int[] TITLES = {R.string.setting_title_app_general, R.string.setting_title_app_advanced,
            R.string.setting_title_app_language, R.string.setting_title_app_storage, R.string.setting_title_app_traffic};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_setting);
        setContentView(R.layout.setting_entry_list_layout);
        ListView list = (ListView) findViewById(R.id.setting_entry_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.comm_spinner_simple_item);
        for (int title : TITLES) adapter.add(getString(title));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    static AbsFragment createPage(int position) {
        switch (position) {
            case 0: return new SettingAppGeneralFragment();
            case 1: return new SettingAppAdvancedFragment();
            case 2: return new SettingAppLanguageFragment();
            case 3: return new SettingAppStorageFragment();
            default: return new SettingAppTrafficFragment();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showPage(this, createPage(position));
    }

    /** Shows a setting page in the container over the entry list; Back pops it. */
    static void showPage(AbsActionbarActivity host, AbsFragment page) {
        host.findViewById(R.id.setting_container).setVisibility(View.VISIBLE);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.setting_container, page)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                findViewById(R.id.setting_container).setVisibility(View.GONE);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
