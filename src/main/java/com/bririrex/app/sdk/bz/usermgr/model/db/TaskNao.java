/*
 * Reports task completion to the grade service and reads the user's task state and task rules.
 * completeTask posts the task code with a salted timestamp and returns an int status, while the
 * two queries issue GETs with the session cookie and wrap parsed results in ValueHolder. All three
 * use 0 for success, -3 for a non-200 status after ServerUtils.checkResult, and -1 when an
 * exception is caught.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.model.task.TaskInfo;
import com.bririrex.app.sdk.bz.usermgr.model.task.TaskProgress;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * 
 * 任务
 *
 */
public class TaskNao extends BaseManager {

	private static final String TAG = "TaskNao";

	/**
	 * 
	 * @param code 任务code
	 * @return 错误码
	 */
	public int completeTask(int code) {
		int rest = 0;
		HttpRequest request = HttpRequest.post(ServerUrls.gradeTaskFinishUrl);
		request.contentType("application/json");
		request.header("Cookie", getCookie());
		// two random digits wrapped around the current timestamp
		String salt = ""+(new Random().nextInt(90)+10);
		// For salt 42 and a clock reading of 123456 the value is "4212345642"; the same salt
		// appears at both ends.
		String encrypt = salt+System.currentTimeMillis()+salt;
		try {
			JSONObject json = new JSONObject();
			json.put("code", code);
			json.put("encrypt", encrypt);
			request.send(json.toString());
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.gradeTaskFinishUrl, json.toString(), rsp, rbody));
			if (rsp != 200) {
				ServerUtils.checkResult(rbody);
				rest = -3;
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rest = -1;
		}
		return rest;
	}

	/**
	 * Reads a single JSON object and copies id, loginDays, userId and gold with optInt, so missing
	 * fields become 0; the task and uniqueTask entries are taken as strings and parsed as
	 * TaskProgress lists.
	 */
	public ValueHolder<TaskInfo> queryAllUserTask() {
		ValueHolder<TaskInfo> rst;
		HttpRequest request = HttpRequest.get(ServerUrls.gradeTaskListUrl);
		request.contentType("application/json");
		request.header("Cookie", getCookie());
		// Declared outside the try so the catch can return it: if parsing fails after
		// construction, the caller gets a partly filled TaskInfo with code -1, while a failure
		// before the 200 branch gives null with -1.
		TaskInfo taskInfo=null;
		try {
			// 响应
			int rsp = request.code();
			String rbody = request.body();
			Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.gradeTaskListUrl, "", rsp, rbody));
			if (rsp == 200) {
				JSONObject json = new JSONObject(rbody);
				taskInfo=new TaskInfo();
				taskInfo.id=json.optInt("id");
				taskInfo.loginDays=json.optInt("loginDays");
				taskInfo.userId=json.optInt("userId");
				taskInfo.gold=json.optInt("gold");
				// optString returns an empty string when the key is absent, and that string is
				// what parseObjectList receives.
				taskInfo.normalTasks=JsonUtils.parseObjectList(omapper, json.optString("task"), ArrayList.class, TaskProgress.class);
				taskInfo.uniqueTask=JsonUtils.parseObjectList(omapper, json.optString("uniqueTask"), ArrayList.class, TaskProgress.class);
				rst = new ValueHolder<TaskInfo>(taskInfo, 0);
			} else {
			    ServerUtils.checkResult(rbody);
				rst = new ValueHolder<TaskInfo>(null, -3);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rst = new ValueHolder<TaskInfo>(taskInfo, -1);
		}
		return rst;
	}

	/**
	 * 查任务规则
	 */
	public ValueHolder<List<AddRule>> queryAllTaskRule() {
		ValueHolder<List<AddRule>> rst;
		// The format slot in gradeRuleDetailUrl is filled with the fixed string "1", so every call
		// requests the same URL.
		HttpRequest request = HttpRequest.get(String.format(ServerUrls.gradeRuleDetailUrl, "1"));
		request.contentType("application/json");
		request.header("Cookie", getCookie());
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
				// Unlike GradeNao.queryAllExpRule, which also parses AddRule lists, failure here
				// returns a null list, not an empty one.
				rst = new ValueHolder<List<AddRule>>(null, -3);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			rst = new ValueHolder<List<AddRule>>(null, -1);
		}
		return rst;
	}

}
