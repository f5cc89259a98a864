package com.bririrex.app.sdk.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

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

    protected android.content.ContentResolver getResolver() {
        return mContext.getContentResolver();
    }

    /** _id of the row just inserted (the table's largest _id) */
    protected long queryLastInsertRowid(Uri uri) {
        return queryMaxRowid(uri);
    }

    /** 表中最大的_id，空表为0 */
    protected long queryMaxRowid(Uri uri) {
        Cursor c = mContext.getContentResolver().query(uri, new String[]{"MAX(_id)"}, null, null, null);
        if (c == null) return 0;
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
