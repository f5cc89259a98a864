/*
 * Lightweight base activity that only applies fade open and close animations and reports how long
 * the screen was visible. onPause records the seconds since the last onResume as online time when
 * the statistics manager exists and the value is between 1 and 3599.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.Logger;

/**
 * 普通的基础Activity,不需要做各种操作。
 */
public class AbsDftActivity extends AppCompatActivity{

    
    private long resumeTime, pauseTime;
    private int onlineSeconds;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the fade-in applies to this launch.
        overridePendingTransition(getOpenEnterAnim(),getOpenExitAnim());
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        pauseTime = System.currentTimeMillis();
        if(SdkCore.getInstance().statisticMgr != null){
            // Truncated to whole seconds; a pause within the first second gives 0 and is only
            // logged.
            onlineSeconds = (int) ((pauseTime - resumeTime)/1000);
            if(onlineSeconds > 0 && onlineSeconds < 3600){
                SdkCore.getInstance().statisticMgr
                        .recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.OTHER_ONLINE_TIME, onlineSeconds));
            }else {
                Logger.info("AbsDftActivity", "onLineTime error = " + onlineSeconds);
            }
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish for the fade-out to apply.
        overridePendingTransition(getCloseEnterAnim(),getCloseExitAnim());
    }
    
    public int getOpenEnterAnim() {
        return R.anim.window_fade_open_enter;
    }

    public int getOpenExitAnim() {
        return R.anim.window_fade_open_exit;
    }

    public int getCloseEnterAnim() {
        return R.anim.window_fade_close_enter;
    }

    public int getCloseExitAnim() {
        return R.anim.window_fade_close_exit;
    }
}
