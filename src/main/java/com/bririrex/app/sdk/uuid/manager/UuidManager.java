/*
 * Gives the SDK one shared entry point for device UUIDs: it pulls new ones from the server into
 * the local table and reports how many are in status 1, status 2 or neither. The constructor
 * registers the instance as a device state listener, and a successful device callback resets
 * syncCount to 0.
 */
package com.bririrex.app.sdk.uuid.manager;

import android.content.Context;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.uuid.dao.DevUuidDao;
import com.bririrex.app.sdk.uuid.dao.UuidRemote;
import com.bririrex.app.sdk.uuid.model.UuidInfo;
import com.bririrex.app.sdk.uuid.model.UuidStat;

import java.util.List;

public class UuidManager implements CommandCallback {
    private Context context;
    private static volatile UuidManager instance;

    public int syncCount;
    public DevUuidDao uuidDao;
    public UuidRemote uuidRemote;

    public UuidManager() {
        syncCount = 0;
        context = SdkCore.getInstance().context;
        uuidDao = new DevUuidDao(context);
        uuidRemote = new UuidRemote();

        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
    }

    /** 获取单例实例 */
    public static UuidManager getInstance() {
        if (instance == null) {
            // Locks on SdkCore.class; instance is volatile, so the double check only ever sees a
            // fully constructed object.
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new UuidManager();
                }
            }
        }
        return instance;
    }

    public UuidStat getStat() {
        UuidStat stat = new UuidStat();
        // 所有的uuid数量
        stat.total = uuidDao.countByStatus(5);
        stat.countOne = uuidDao.countByStatus(1);
        stat.countTwo = uuidDao.countByStatus(2);
        // remaining counts every other status; for example, total 10, countOne 3 and countTwo 2
        // give remaining 5.
        stat.remaining = stat.total - stat.countOne - stat.countTwo;
        return stat;
    }

    /**
     * Each fetched string is inserted as a new row with UuidInfo's default status 1. The result is
     * true when at least one UUID came back.
     */
    public boolean fetchAndStore(int num) {
        List<String> results = uuidRemote.fetchUuids(num);
        if (results.size() > 0) {
            for (String one : results) {
                UuidInfo uuidInfo = new UuidInfo(one);
                uuidDao.insertUuid(uuidInfo);
            }
        }
        return results.size() > 0;
    }

    @Override
    public void onSuccess(Device device) {
        syncCount = 0;
    }

    @Override
    public void onFailure(Device device) {
    }
}
