/*
 * Keeps the level, experience-rule and privilege lists in memory and fills each one from the local
 * GradeNao store on request. onStart creates empty lists and the store, so it must run before any
 * load call. Each load method then replaces a list with the store's result and returns the
 * holder's tag. The initialized flag is only set from outside and read back by init.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback;
import com.bririrex.app.sdk.bz.usermgr.model.db.GradeNao;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.model.grade.ExpLevel;
import com.bririrex.app.sdk.bz.usermgr.model.grade.PrivilegeInfo;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 等级积分管理
 */
public class GradeManager extends AbsService implements MsgListener {

	private boolean initialized;

	private List<ExpLevel> expLevels;

	private List<AddRule> addRules = new ArrayList<>();

	private List<PrivilegeInfo> privileges;

	private GradeNao gradeDb;

	private ResultCallback listener;


	public GradeManager(Context context, ResultCallback callback) {
		super(context);
		this.listener = callback;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public void onStart() {
		// Recreating the lists here replaces anything set earlier, including the addRules list
		// created at field initialization.
		expLevels = new ArrayList<>();
		addRules = new ArrayList<>();
		privileges = new ArrayList<>();
		gradeDb = new GradeNao();
	}

	@Override
	public void onStop() {
		// do nothing

	}

	@Override
	public void onRelease() {
		// do nothing

	}

	/**
	 * 是否已初始化
	 * 
	 * @return
	 */
	public boolean init() {
		// Reports the flag set through setInitialized and performs no setup itself.
		return initialized;
	}

	public List<ExpLevel> getExpLevels() {
		return expLevels;
	}

	public void setExpLevels(List<ExpLevel> expLevels) {
		this.expLevels = expLevels;
	}

	public List<AddRule> getAddRules() {
		return addRules;
	}

	public void setAddRules(List<AddRule> addRules) {
		this.addRules = addRules;
	}

	public List<PrivilegeInfo> getPrivileges() {
		return privileges;
	}

	public void setPrivileges(List<PrivilegeInfo> privileges) {
		this.privileges = privileges;
	}

	@Override
	public boolean onMessage(int msgId, Object msgObj) {

		return false;
	}

	public int loadLevels(){
		ValueHolder d1 = gradeDb.queryAllLevel();
		// The raw cast assumes the store put a List of ExpLevel in value; any other element type
		// surfaces later as a ClassCastException when the list is read.
		setExpLevels((List) d1.value);
		return d1.tag;
	}

	public int loadAddRules(){
		ValueHolder d1 = gradeDb.queryAllExpRule();
		setAddRules((List) d1.value);
		return d1.tag;
	}

	public int loadPrivileges(){
		ValueHolder d1 = gradeDb.queryAllPrivilege();
		setPrivileges((List) d1.value);
		return d1.tag;
	}



}
