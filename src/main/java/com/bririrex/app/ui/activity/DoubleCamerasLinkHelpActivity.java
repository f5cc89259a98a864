/*
 * Shows a help screen for linking two cameras: a black status bar, an empty title over a drawable
 * background, and two texts whose placeholder gets the number 5. onCreate must call
 * onDeviceConfirmed before saveRunningTime, because the first looks up confirmButton and the
 * second attaches the listener to it. Tapping that button or the action-bar home item closes the
 * screen. No device connection is required to open it.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.statusbar.StatusBarUtil;

import java.text.MessageFormat;

/**
 * 双路添加界面
 */
public class DoubleCamerasLinkHelpActivity extends AbsActionbarActivity {
    private Button   confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar colour is set before the layout is inflated, so the bar has that colour from
        // the first frame.
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.black_2f3540));
        setContentView(R.layout.double_cameras_link_help_layout);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.link_title_bg));
        // Must run before saveRunningTime, which dereferences confirmButton; swapping the two
        // calls fails with a null button.
        onDeviceConfirmed();
        saveRunningTime();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    private void onDeviceConfirmed() {
        confirmButton = (Button)this.findViewById(R.id.btn_link_confirm);

        // MessageFormat swaps the resource's {0} for the integer 5, so a pattern "{0} times"
        // becomes "5 times".
        String tip_help_text = MessageFormat.format(getString(R.string.double_camera_tip_help_text), Integer.valueOf(5));
        TextView tv = (TextView) findViewById(R.id.tip_help_text);
        tv.setText(tip_help_text);

        String max_num = MessageFormat.format(getString(R.string.double_camera_tip_help_text1), Integer.valueOf(5));
        TextView tvNum = (TextView) findViewById(R.id.btn_click_num_text);
        tvNum.setText(max_num);

    }

    private void saveRunningTime() {
        View.OnClickListener btnCancelListener = new View.OnClickListener() {
            public void onClick(View v) {
                final int id = v.getId();
                switch (id) {
                case R.id.btn_link_confirm:
                    // Only this button's id ends the screen; any other view sharing the listener
                    // would hit the empty default.
                    DoubleCamerasLinkHelpActivity.this.finish();
                    break;

                 default:
                    break;
                }

            }
        };
        confirmButton.setOnClickListener(btnCancelListener);
    }


    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
