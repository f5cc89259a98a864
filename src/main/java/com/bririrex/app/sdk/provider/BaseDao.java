package com.bririrex.app.sdk.provider;

import android.content.Context;

import java.util.List;

/**
 * 通过VYProvider访问一张表的DAO基类
 */
public abstract class BaseDao<T> {
    protected Context mContext;

    public BaseDao(Context context) {
        mContext = context;
    }

    public abstract void insert(T model);

    public abstract int update(T model);

    public abstract List<T> queryAll();
}
