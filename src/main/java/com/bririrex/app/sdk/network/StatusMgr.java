/*
 * Tracks battery, screen and lock state, and whether this app's process counts as foreground, and
 * reports changes through PhoneManager.dispatch. register must run first: it obtains the system
 * managers, creates the state objects and registers two broadcast receivers that update the shared
 * batteryState and screenState. Screen changes and run-scene updates go through background tasks
 * that wait two seconds and send only the most recent request. The getters return new objects, so
 * callers do not receive the live state.
 */
package com.bririrex.app.sdk.network;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.bz.device2.BatteryInfo;
import com.bririrex.app.sdk.bz.device2.ScreenLockInfo;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 说明: 移动终端设备状态相关类
 * 功能:电池状态，屏幕状态，运行程序状态
 */
public class StatusMgr extends StatusBase {
    // callback
    private PhoneManager phoneManager;
    /**
     * Created in register; the receivers mutate these in place and the getters copy them.
     */
    private BatteryInfo batteryState;
    private ScreenLockInfo screenState;
    private static final AtomicInteger runSceneSeq = new AtomicInteger();
    private static final AtomicInteger lockSceneSeq = new AtomicInteger();
    /**
     * Last background flag computed by updateRunScene; it starts true, so the first non-background
     * result counts as a move to the foreground.
     */
    private boolean lastRunState = true;
    private ActivityManager activityManager;
    private KeyguardManager keyguardManager;
    private Context context;

    /**
     * Reused scratch object that each broadcast fills and compares with batteryState, so a
     * dispatch happens only when BatteryInfo.equals reports a change; missing extras default to
     * level 0, scale 100 and unknown status.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        BatteryInfo info = new BatteryInfo();
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                info.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                info.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                info.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                if(!info.equals(batteryState)){
                    batteryState.level = info.level;
                    batteryState.scale = info.scale;
                    batteryState.status = info.status;
                    phoneManager.dispatch(131073, getBatteryState());
                }
            }
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenState.screenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenState.screenOn = true;
            }
            // The lock flag is re-read for every handled action, including USER_PRESENT, which
            // leaves screenOn unchanged.
            screenState.screenLocking = keyguardManager.inKeyguardRestrictedInputMode();
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            }
            // Runs on every received action; the two second debounce collapses a burst of screen
            // broadcasts into one dispatch.
            notifyScreenChanged();
        }
    };

    /* 构造 */
    public StatusMgr(PhoneManager callback, Context context) {
        phoneManager = callback;
        this.context = context;
    }

    /**
     * Must be called before the getters, receivers or process checks, since it sets the managers
     * and state objects they dereference. The state objects are created before registration, so a
     * battery broadcast delivered right away finds them present.
     */
    public void register(){
        keyguardManager = (KeyguardManager)context.getSystemService(context.KEYGUARD_SERVICE);//锁屏管理实例
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        batteryState = new BatteryInfo();
        screenState = new ScreenLockInfo();
        //注册广播功耗状态监听
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        IntentFilter iscreenFilter = new IntentFilter();
        iscreenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iscreenFilter.addAction(Intent.ACTION_SCREEN_ON);
        iscreenFilter.addAction(Intent.ACTION_USER_PRESENT);
        iscreenFilter.setPriority(800);
        context.registerReceiver(batteryReceiver, iFilter);
        context.registerReceiver(screenReceiver, iscreenFilter);
        initScreenState();
    }

    //初始化屏幕状态。
    private void initScreenState(){
        try{
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // isScreenOn is looked up by reflection; any failure, including a null result on
            // unboxing, is swallowed and leaves screenState at its defaults with no notification
            // sent.
            Method method = PowerManager.class.getMethod("isScreenOn");
            screenState.screenOn = (Boolean) method.invoke(powerManager);
            screenState.screenLocking = keyguardManager.inKeyguardRestrictedInputMode();
            notifyScreenChanged();
        }catch(Exception e){

        }
    }

    /**
     * 获取电池状态信息
     */
    public BatteryInfo getBatteryState() {
        return new BatteryInfo(batteryState.level, batteryState.scale, batteryState.status);
    }

    /**
     * 获取屏幕状态信息
     */
    public ScreenLockInfo getScreenState() {
        // The lock flag is read live from the KeyguardManager rather than taken from screenState.
        return new ScreenLockInfo(screenState.screenOn, keyguardManager.inKeyguardRestrictedInputMode());
    }

    /**
     * 是否在后台：进程重要性既不是100也不是200，或处于锁屏时为true
     */
    public boolean isBackground(){
        return checkProcessState(false, null);
    }

    /**
     * 严格判断：进程重要性不是100，或处于锁屏时为true
     */
    public boolean isForeground(){
        return checkProcessState(true, null);
    }

    /**
     * pname falls back to this app's package name when empty. Returns false when the process list
     * is null or empty or no process matches; otherwise the importance test is ORed with the
     * keyguard lock state.
     */
    private boolean checkProcessState(boolean foreground, String pname){
        if(StringUtils.isEmpty(pname))pname = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        if(procList == null || procList.isEmpty())
            return false;
        ActivityManager.RunningAppProcessInfo process = null;
        for(ActivityManager.RunningAppProcessInfo proc : procList){
            if(proc.processName.equals(pname)){
                process = proc;
                break;
            }
        }
        if(process == null)
            return false;
        // 进程状态：500=后台；400=重要后台；200=前台可见；100=前台；
        boolean isForeground;
        // Example: importance 200 yields true in strict mode, since it is not 100, but false in
        // the other mode; importance 100 yields false in both unless the keyguard is locked.
        if(foreground) {
            isForeground = process.importance != 100;
        }else {
            isForeground = (process.importance != 100 && process.importance != 200);
        }
        // 获得锁屏/解锁状态，屏幕亮起并且没有锁屏时，isRestricted=false。
        boolean isRestricted = keyguardManager.inKeyguardRestrictedInputMode();
        Logger.debug("StatusMgr", "process.importance: " + process.importance + "  RestrictedInputMode: " + isRestricted);
        return isForeground || isRestricted;
    }

    // 延迟2秒后通知，期间再次触发则只发送最后一次
    private void notifyScreenChanged(){
        // Incrementing the static sequence marks this request as the latest; a task whose captured
        // sequence no longer matches was superseded within its 2 second wait and sends nothing.
        ThreadPoolManager.submitTask(new NamedTask("update_lock_scene_status") {
            // Captured when the task object is built on the calling thread, not when the task
            // runs.
            int initialSeq = lockSceneSeq.incrementAndGet();
            @Override
            public void execute() {
                TimeUtils.sleep(2 * 1000L);
                // Every later call within the window changes the sequence, so only the newest
                // task dispatches.
                if (lockSceneSeq.get() != initialSeq) return;
                phoneManager.dispatch(131074, getScreenState());
            }
        });
    }

    public void updateRunScene(){
        // Same debounce as notifyScreenChanged; the sequence is static, so all instances share one
        // window.
        try {
            ThreadPoolManager.submitTask(new NamedTask("update_run_scene_status") {
                int initialSeq = runSceneSeq.incrementAndGet();
                @Override
                public void execute() {
                    TimeUtils.sleep(2 * 1000L);
                    if (runSceneSeq.get() != initialSeq) return;
                    boolean isBackground = isBackground();
                    // Restores the network only on a move from background to foreground, when
                    // lastRunState is true and isBackground is false; the dispatched flag is the
                    // negation of isBackground, so true means foreground.
                    if (lastRunState && !isBackground) phoneManager.networkManager.restoreIfDisconnected();
                    lastRunState = isBackground;
                    phoneManager.dispatch(131075, Boolean.valueOf(!lastRunState), false);
                }
            });
        } catch (Exception e) {
            Logger.error("StatusMgr",e);
        }
    }
}
