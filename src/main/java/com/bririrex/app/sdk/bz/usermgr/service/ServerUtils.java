/*
 * Interprets server JSON responses. checkResult extracts error_code and reacts to two codes: one
 * refreshes and stores the logged-on user's info, and the other logs the user in again, with a
 * retry count kept on the User. parseJson turns a response into a JSONObject and logs it.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import org.json.JSONObject;

public class ServerUtils {

	// 服务器返回成功或错误码
	public static int checkResult(String tmpRet, boolean forceLogin) {
		// This value is returned unchanged for empty input or for a response without error_code.
		int errorCode = 7340032;
		if (StringUtils.isEmpty(tmpRet)) {
			return errorCode;
		}
		try {
			JSONObject jsonObject = new JSONObject(tmpRet);
			if (jsonObject == null || jsonObject.isNull("error_code")) {// 成功时将不带error_code字段
				return errorCode;
			}
			errorCode = jsonObject.getInt("error_code");
			Logger.info("ServerUtils", "[ERR]" + jsonObject.toString()); // 错误信息要记录

			// 会话过期
			User user = SdkCore.getInstance().userMgr.init();
			if (65545 == errorCode && user != null && user.isLogon && user.status != 4) {
				// 重新刷新一次用户信息
				SdkCore.getInstance().userMgr.fetchUserInfo(user);
				// 更新用户数据
				SdkCore.getInstance().userMgr.userDao.update(user);
			}
			if (629144 == errorCode && !forceLogin && user != null && !user.isManualLogout) {
				// The post-increment compares the old count. Starting at 0, the first six such
				// responses each trigger a re-login; the seventh sees 6 > 5, resets the count to 0
				// and returns 7340032 instead.
				if (user.sessionOutNum++ > 5) {
					user.sessionOutNum = 0;
					Logger.error("ServerUtils", "------Must repair---------");
					Logger.error("ServerUtils", "userMgr.logonServer() continuous sessionOutNum "
					        + user.sessionOutNum + ", please check server some wrong!");
					errorCode = 7340032;
				} else {
					// 重新登录
					SdkCore.getInstance().userMgr.loginInternal(user);
				}
			}
		} catch (Exception e) {
			// On a JSON or call failure, the method still returns errorCode as it was set up to
			// that point.
			Logger.exception("ServerUtils", e);
		}
		return errorCode;
	}

	public static int checkResult(String tmpRet) {
		return checkResult(tmpRet, false);
	}

	/**
	 * 解析json串为json对象
	 * 
	 * @param result
	 * @return
	 */
	public static JSONObject parseJson(String result) {
		if (StringUtils.isEmpty(result)) {
			return null;
		}

		JSONObject res = null;
		try {
			res = new JSONObject(result);
			Logger.info("ServerUtils", "[RSP]" + res.toString()); // 响应信息要记录
		} catch (Exception e) {
			Logger.exception("ServerUtils", e);
		}
		return res;
	}

}
