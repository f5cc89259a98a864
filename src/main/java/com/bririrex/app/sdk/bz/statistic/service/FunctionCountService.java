/*
 * Keeps per-function usage counts: onStart creates the DAO that countFunction increments by key
 * and that onStop asks to submit its data, so onStart must run before either call.
 */
package com.bririrex.app.sdk.bz.statistic.service;

import android.content.Context;

import com.bririrex.app.sdk.service.AbsService;

/**
 * 功能统计器
 * 用于记录各功能的使用次数
 */
public class FunctionCountService extends AbsService {

    /** 模块名称 */
    private String serviceName2 = "FunctionCountService";
    /** 功能统计 */
    private com.bririrex.app.sdk.bz.statistic.dao.FunctionCountDao countDao;

    public FunctionCountService(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        // 数据库成员必须初始化
        countDao = new com.bririrex.app.sdk.bz.statistic.dao.FunctionCountDao(context);
    }

    @Override
    public void onStop() {
        countDao.submitData();
    }

    @Override
    public void onRelease() {

    }


    /**
     * 统计功能使用次数
     * @param functionKey 功能的Key
     */
    public void countFunction(String functionKey) {
        // Needs onStart to have run first, since countDao is only assigned there.
        countDao.increment(functionKey);
    }

}
