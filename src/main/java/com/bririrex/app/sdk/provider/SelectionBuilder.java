package com.bririrex.app.sdk.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 组合表名与多个where条件（AND连接，参数绑定）后执行query/update/delete。
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> args = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /** 追加条件；空条件忽略（此时不得带参数） */
    public SelectionBuilder where(String sel, String... selArgs) {
        if (TextUtils.isEmpty(sel)) {
            if (selArgs != null && selArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (selection.length() > 0) selection.append(" AND ");
        selection.append("(").append(sel).append(")");
        if (selArgs != null) args.addAll(Arrays.asList(selArgs));
        return this;
    }

    private String sel() {
        return selection.length() == 0 ? null : selection.toString();
    }

    private String[] selArgs() {
        return args.toArray(new String[args.size()]);
    }

    private void checkTable() {
        if (table == null) throw new IllegalStateException("Table not specified");
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        checkTable();
        return db.query(table, columns, sel(), selArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        checkTable();
        return db.update(table, values, sel(), selArgs());
    }

    public int delete(SQLiteDatabase db) {
        checkTable();
        return db.delete(table, sel(), selArgs());
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + table + ", selection=" + sel() + ", args=" + args + "]";
    }
}
