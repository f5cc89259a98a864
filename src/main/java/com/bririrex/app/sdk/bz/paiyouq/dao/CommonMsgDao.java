/*
 * Reads and writes common messages over HTTP with the session cookie. A GET lists new messages,
 * and a PUT submits one message serialized by the shared object mapper. Neither method throws from
 * its request block: errors are logged and become a null list or a -1 code.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.paiyouq.model.CommonMsg;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class CommonMsgDao extends BaseManager {

	/**
	 * Returns null, not an empty list, on a non-200 status or on any exception, so callers must
	 * check for null.
	 */
	public List<CommonMsg> fetchMessages(){
		List<CommonMsg> msgs = null;
    	String rbody = null;
    	int rsp;
    	
		HttpRequest request = HttpRequest.get(String.format(ServerUrls.msgAllNewUrl));
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
       try {
			// Nothing is sent before the status and body are read; the request goes out with
			// headers only.
			rsp = request.code();
			rbody = request.body();
            Logger.debug("CommonMsgNao", String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.msgAllNewUrl,
            		rsp, rbody));
            if(rsp == 200){
				msgs = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, CommonMsg.class);
			}
       } catch (Exception e) {
    	   Logger.error("CommonMsgNao", e);
       }
       return msgs;
	}
	
	/**
	 * Returns 0 when the PUT gets HTTP 200, and -1 on any other status or on an exception.
	 */
	public int submitMessage(CommonMsg msg){
		int ret = 0, rsp;
		String rbody = null, bodyStr;
		
		HttpRequest request = HttpRequest.put(ServerUrls.msgUrl);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
        try {
			bodyStr = omapper.writeValueAsString(msg);			
			request.send(bodyStr);
            rsp = request.code();
            Logger.debug("CommonMsgNao", String.format("url:%s|param:%s|rsp:%s",ServerUrls.msgUrl,
            		bodyStr, rsp));
            // The reply body is read only on failure; checkResult's value is discarded and the
            // fixed -1 is returned instead.
            if(rsp != 200){
            	rbody = request.body();
            	ServerUtils.checkResult(rbody);
            	ret = -1;
			}
       } catch (Exception e) {
    	   Logger.error("CommonMsgNao", e);
    	   ret = -1;
       }
       return ret;
	}
}
