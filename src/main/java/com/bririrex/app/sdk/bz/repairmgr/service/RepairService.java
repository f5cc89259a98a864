/*
 * Service-side front for RepairApi: onStart creates the API object and each public method forwards
 * to it. The two write calls return the raw tag, and the four read calls return the value only
 * when the tag is 0, and null otherwise.
 */
package com.bririrex.app.sdk.bz.repairmgr.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.repairmgr.api.RepairApi;
import com.bririrex.app.sdk.bz.repairmgr.model.Accessories;
import com.bririrex.app.sdk.bz.repairmgr.model.ApplyRepair;
import com.bririrex.app.sdk.bz.repairmgr.model.LogisticDetail;
import com.bririrex.app.sdk.bz.repairmgr.model.LogisticDevice;
import com.bririrex.app.sdk.bz.repairmgr.model.Repair;
import com.bririrex.app.sdk.bz.repairmgr.model.RepairDetail;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.service.AbsService;

import java.util.List;

public class RepairService extends AbsService {
    private static final String TAG = RepairService.class.getSimpleName();
    private RepairApi repairApi;

    public RepairService(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        // repairApi is only assigned here, so every request method needs onStart to have run first
        // or it fails on a null reference.
        repairApi = new RepairApi();
    }

    @Override
    public void onStop() {}

    @Override
    public void onRelease() {}

    /**
     * Returns the tag unchanged: 0 on success, -3 when the reply carries a nonzero error_code or
     * is otherwise rejected, -1 on any exception.
     */
    public int applyRepair(ApplyRepair data) {
        ValueHolder<String> result = repairApi.applyRepair(data);
        return result.tag;
    }

    /**
     * Any failure becomes null, so a caller cannot tell a rejected reply (-3) from an exception
     * (-1). A successful empty list comes back as whatever list the parser produced.
     */
    public List<Accessories> listAccessories(String data) {
        ValueHolder<java.util.List<Accessories>> result = repairApi.listAccessories(data);
        if(result.tag == 0) {
            return result.value;
        }
        return null;
    }

    public List<Repair> listRepairs() {
        ValueHolder<List<Repair>> result = repairApi.listRepairs();
        if(result.tag == 0) {
            return  result.value;
        }
        return null;
    }

    public List<RepairDetail> listRepairDetails(String data, int pageNum, int pageSize) {
        ValueHolder<List<RepairDetail>> result = repairApi.listRepairDetails(data, pageNum, pageSize);
        if(result.tag == 0) {
            return result.value;
        }
        return null;
    }

    public LogisticDetail getLogisticDetail(long id) {
        ValueHolder<LogisticDetail> result = repairApi.getLogisticDetail(id);
        if(result.tag == 0) {
            return result.value;
        }
        return null;
    }

    /**
     * As with applyRepair, the caller gets 0, -3 for a non-200 status, or -1, and the reply body
     * itself is discarded.
     */
    public int updateLogistic(LogisticDevice data) {
        ValueHolder<String> result = repairApi.updateLogistic(data);
        return  result.tag;
    }
}
