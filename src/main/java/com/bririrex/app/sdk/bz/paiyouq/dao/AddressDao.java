/*
 * Posts an address string and a city code as JSON to the traffic address endpoint, sending the
 * session cookie from the base manager. A 200 reply is parsed into a list of strings with the
 * shared object mapper.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddressDao extends BaseManager {
	public List<String> queryAddresses(String addr, int cityCode) throws TransportException {
		List<String> addrs = null;
    	String rbody = null;
    	int rsp;
    	JSONObject jo = null;
    	
		HttpRequest request = HttpRequest.post(ServerUrls.trafficAddrUrl);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
        try {
        	jo = new JSONObject();
        	jo.put("addr", addr);
        	jo.put("cityCode", cityCode);
          	
			request.send(jo.toString());
            rsp = request.code();
            rbody = request.body();
            Logger.debug("AddressMsgDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.trafficAddrUrl,
            		jo.toString(), rsp,rbody));
            // Only HTTP 200 fills addrs; any other status leaves it null.
            if(rsp == 200){
            	addrs = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, String.class);
            }else{
            	// checkResult's return value is unused here, so a non-200 reply ends with a null
            	// result unless that call throws.
            	ServerUtils.checkResult(rbody);
            }
       } catch (Exception e) {
		Logger.error("AddressMsgDao", e);
		// Any exception raised in the try block is logged and rewrapped. This covers JSON
		// building, sending, and list parsing, so callers only ever see a TransportException from
		// this part.
		throw new TransportException(e);
       }
       return addrs;
	}

}
