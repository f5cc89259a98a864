/*
 * Tracks active alarms in a map keyed by alarm code. Shifting a code right by 8 bits gives its
 * group. Each Alarm passed to dispatch is stored or removed according to its state, then
 * forwarded, and for groups 1281 and 1282 a second message reports whether the group now has no
 * alarms. onStart registers for phone message 131331, which onMessage turns into an Alarm under
 * code 328193. The command callbacks rewrite group 1281.
 */
package com.bririrex.app.sdk.bz.alarm.manager;

import android.content.Context;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.alarm.model.Alarm;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 告警管理
 */
public class AlarmManager extends AbsService implements CommandCallback, MsgListener {
    /**
     * Holds only alarms whose state is 1. ConcurrentHashMap lets the group scans iterate while
     * entries are removed.
     */
    public ConcurrentHashMap<Integer, Alarm> alarms = new ConcurrentHashMap<>();
    public AlarmManager(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        SdkCore.getInstance().phoneMgr.registerWithPriority(131331,
                1000, this);
    }

    @Override
    public void onStop() {
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);

    }

    @Override
    public void onRelease() {
        
    }
    
    // 告警 key 右移 8 位即为告警分组
    public boolean hasAlarmGroup(int group) {
        for(Integer key : alarms.keySet()){
            if (group == (key >> 8))
                return true;
        }
        return false;
    }
    
    public void removeAlarmGroup(int group) {
        // keySet iteration is weakly consistent, so removing entries inside the loop does not
        // throw.
        for(Integer key : alarms.keySet()){
            if (group == (key >> 8))
                alarms.remove(key);
        }
    }

    @Override
    public void dispatch(int what, Object obj) {
        dispatch(what, obj, true);
    }

    @Override
    public void dispatch(int what, Object obj, boolean dispatchToThisThread) {
        // Objects that are not an Alarm, including null, are dropped and never forwarded.
        if(obj != null && obj instanceof Alarm){
            Alarm alarm = (Alarm)obj;
            if(1 == alarm.state)
                alarms.put(what, alarm);
            else
                alarms.remove(what);
            // Forwarding comes after the map update, so listeners and the group check below see
            // the new state. Example: 328193 >> 8 = 1282, so after that code is stored or removed,
            // code 328192 is sent with true only if no key in group 1282 remains.
            super.dispatch(what, obj, dispatchToThisThread);
            // 分组内告警变化后，广播该分组是否已无告警
            if(1281 ==(what >> 8))
                super.dispatch(327936, !hasAlarmGroup(1281));
            else if (1282 == (what >> 8))
                super.dispatch(328192, !hasAlarmGroup(1282));
        }
    }

    @Override
    public boolean onMessage(int what, Object obj) {
       switch (what) {
            case 131331:
               // true becomes state 2, which removes code 328193 from the map; false becomes state
               // 1, which stores it.
               if((boolean)obj)
                   dispatch(328193, new Alarm(2));
               else
                   dispatch(328193, new Alarm(1));
                break;
            default:
                break;
        }
       
        // Always returns false.
        return false;
    }


    @Override
    public void onSuccess(Device device) {
        // Success clears every group-1281 alarm, so the group is reported empty without scanning.
        removeAlarmGroup(1281);
        super.dispatch(327936, true);

    }

    @Override
    public void onFailure(Device device) {
        // Failure leaves the map untouched and reports whether the group is currently empty.
        super.dispatch(327936, !hasAlarmGroup(1281));
    }

}
