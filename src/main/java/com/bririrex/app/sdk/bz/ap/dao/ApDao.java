package com.bririrex.app.sdk.bz.ap.dao;

import com.bririrex.app.sdk.bz.ap.model.ApInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头热点记录（按 bssid 查询、更新）
 */
public class ApDao {
    private final List<ApInfo> aps = new ArrayList<>();

    public synchronized List<ApInfo> queryByBssid(String bssid) {
        List<ApInfo> list = new ArrayList<>();
        for (ApInfo ap : aps) {
            if (ap.bssid != null && ap.bssid.equals(bssid)) list.add(ap);
        }
        return list;
    }

    /** 按 bssid 更新，无记录时插入 */
    public synchronized void update(ApInfo info) {
        for (int i = 0; i < aps.size(); i++) {
            if (aps.get(i).bssid != null && aps.get(i).bssid.equals(info.bssid)) {
                aps.set(i, info);
                return;
            }
        }
        aps.add(info);
    }
}
