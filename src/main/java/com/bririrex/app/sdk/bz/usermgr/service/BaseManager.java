/*
 * Gives each manager its own Jackson mapper and reads the current session cookie from the SDK's
 * user manager at call time.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.utils.JsonUtils;

public abstract class BaseManager {
	public ObjectMapper omapper = JsonUtils.createMapper();
	
	public String getCookie() {
        return SdkCore.getInstance().userMgr.cookie;
    }
}
