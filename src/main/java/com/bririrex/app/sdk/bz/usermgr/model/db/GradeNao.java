/*
 * Fetches three read-only catalogues from the grade service: all experience levels, the rules for
 * gaining experience, and the level privileges. Each method issues a GET with JSON content type
 * and the session cookie, writes no body and reads the status and body directly, then parses a 200
 * body as a JSON array with the inherited omapper. Unlike the attention queries, failures return
 * an empty list rather than null, with -3 for a non-200 status and -1 for any exception, so
 * callers can iterate the value without a null check.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.model.grade.ExpLevel;
import com.bririrex.app.sdk.bz.usermgr.model.grade.PrivilegeInfo;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 等级
 *
 */
public class GradeNao extends BaseManager {

	private static final String TAG = "GradeNao";

	/**
	 * 查询用户等级
	 * 
	 * @return 等级列表
	 */
	public ValueHolder<List<ExpLevel>> queryAllLevel() {
		ValueHolder<List<ExpLevel>> rst;
		HttpRequest request = HttpRequest.get(ServerUrls.gradeExperienceRankUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|rsp:%s|rbody:%s", ServerUrls.gradeExperienceRankUrl, rsp, rbody));
			if (rsp == 200) {
				List<ExpLevel> locdata = null;
				locdata = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, ExpLevel.class);
				rst = new ValueHolder<List<ExpLevel>>(locdata, 0);
			} else {
			    ServerUtils.checkResult(rbody);
				// Collections.emptyList() is immutable, so a caller that wants to add to a failed
				// result must copy it first.
				rst = new ValueHolder<List<ExpLevel>>(Collections.<ExpLevel> emptyList(), -3);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rst = new ValueHolder<List<ExpLevel>>(Collections.<ExpLevel> emptyList(), -1);
		}
		return rst;
	}

	/**
	 * 查询用户增加经验规则
	 */
	public ValueHolder<List<AddRule>> queryAllExpRule() {
		ValueHolder<List<AddRule>> rst;
		HttpRequest request = HttpRequest.get(ServerUrls.gradeRulesUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|rsp:%s|rbody:%s", ServerUrls.gradeRulesUrl, rsp, rbody));
			if (rsp == 200) {
				List<AddRule> locdata = null;
				locdata = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, AddRule.class);
				rst = new ValueHolder<List<AddRule>>(locdata, 0);
			} else {
			    ServerUtils.checkResult(rbody);
				rst = new ValueHolder<List<AddRule>>(Collections.<AddRule> emptyList(), -3);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rst = new ValueHolder<List<AddRule>>(Collections.<AddRule> emptyList(), -1);
		}
		return rst;
	}

	/**
	 * 查询全部等级特权还有文本介绍
	 */
	public ValueHolder<List<PrivilegeInfo>> queryAllPrivilege() {
		ValueHolder<List<PrivilegeInfo>> rst;
		HttpRequest request = HttpRequest.get(ServerUrls.gradePrivilegeUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|rsp:%s|rbody:%s", ServerUrls.gradePrivilegeUrl, rsp, rbody));
			if (rsp == 200) {
				List<PrivilegeInfo> locdata = null;
				locdata = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, PrivilegeInfo.class);
				rst = new ValueHolder<List<PrivilegeInfo>>(locdata, 0);
			} else {
			    ServerUtils.checkResult(rbody);
				rst = new ValueHolder<List<PrivilegeInfo>>(Collections.<PrivilegeInfo> emptyList(), -3);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rst = new ValueHolder<List<PrivilegeInfo>>(Collections.<PrivilegeInfo> emptyList(), -1);
		}
		return rst;
	}

}
