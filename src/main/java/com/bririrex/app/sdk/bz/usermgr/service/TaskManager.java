/*
 * Loads task rules from the local TaskNao store into memory and passes task completions to that
 * store. The store is created in the constructor, so init and completeTask work without onStart.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.db.TaskNao;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;

import java.util.ArrayList;
import java.util.List;

public class TaskManager extends AbsService implements MsgListener {

    private List<AddRule> addRules = new ArrayList<>();

    public TaskNao taskDb;

    public TaskManager(Context context) {
        super(context);
        taskDb = new TaskNao();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRelease() {

    }

    @Override
    public boolean onMessage(int msgId, Object msgObj) {
        return false;
    }

    /**
     * Replaces addRules with the store's list and returns the holder's tag; the raw cast assumes
     * the value is a List of AddRule.
     */
    public int init() {
        ValueHolder d1 = taskDb.queryAllTaskRule();
        setAddRules((List) d1.value);
        return d1.tag;
    }

    public int completeTask(int code) {
        return taskDb.completeTask(code);
    }

    public List<AddRule> getAddRules() {
        return addRules;
    }

    public void setAddRules(List<AddRule> addRules) {
        this.addRules = addRules;
    }
}
