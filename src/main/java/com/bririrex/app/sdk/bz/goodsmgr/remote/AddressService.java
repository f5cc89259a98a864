/*
 * Calls the receiver-address endpoints over HTTP, sending JSON bodies and the session cookie from
 * BaseManager. The list and save calls return a ValueHolder whose code is 0 for HTTP 200, -3 for
 * another status and -1 with a null value when any exception is thrown. deleteAddress returns a
 * bare 0 or -1.
 */
package com.bririrex.app.sdk.bz.goodsmgr.remote;

import com.bririrex.app.sdk.bz.goodsmgr.model.ReceiverAddr;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddressService extends BaseManager{

    public AddressService() {
    }

	/**
	 * Posts {"pageNum":n,"pageSize":m} and parses the reply as a list of ReceiverAddr with the
	 * shared omapper.
	 */
	public ValueHolder<List<ReceiverAddr>> getAddressList(int pageNum,int pageSize) {
		ValueHolder<List<ReceiverAddr>> ret = null;
		HttpRequest request = HttpRequest.post(ServerUrls.itemReceiverAddressUrl);
		request.contentType( "application/json");
		request.header("Cookie",getCookie());
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("pageNum",pageNum);
			jobj.put("pageSize",pageSize);
			request.send(jobj.toString());
			int code = request.code();
			String body = request.body();
			Logger.info("AddressNao", String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.itemReceiverAddressUrl,code,body));
			if (code == HttpURLConnection.HTTP_OK) {
				List<ReceiverAddr> addrInfoList = JsonUtils.parseObjectList(omapper,body, ArrayList.class,ReceiverAddr.class);
				ret = new ValueHolder<List<ReceiverAddr>>(addrInfoList,0);
			}else{
				// A non-200 body is still parsed as a list, so a value may come with code -3;
				// callers should check the code before using the value.
				List<ReceiverAddr> addrInfoList = JsonUtils.parseObjectList(omapper,body, ArrayList.class,ReceiverAddr.class);
				ret = new ValueHolder<List<ReceiverAddr>>(addrInfoList,-3);
			}
		}catch (Exception e){
			Logger.error("AddressNao", e);
			ret = new ValueHolder<List<ReceiverAddr>>(null,-1);
		}
		return ret;
	}

	public int deleteAddress(long id) {
		int ret = 0;
		// The id is formatted into the URL template as a string, and no body is sent.
		HttpRequest request = HttpRequest.get(String.format(ServerUrls.itemDeleteAddressUrl,id+""));
		request.contentType( "application/json");
		request.header("Cookie",getCookie());
		try {
			int code = request.code();
			String body = request.body();
			Logger.info("AddressNao", String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.itemDeleteAddressUrl,code,body));
			if (code == HttpURLConnection.HTTP_OK){
				// Any non-200 status and any exception both give -1, so a caller can't tell them
				// apart.
				return 0;
			}else {
				return -1;
			}
		}catch (Exception e){
			Logger.error("AddressNao", e);
			ret = -1;
		}
		return ret;
	}

    public ValueHolder<ReceiverAddr> saveAddress(ReceiverAddr addrInfo) {
        ValueHolder<ReceiverAddr> ret = null;
        HttpRequest request = HttpRequest.post(ServerUrls.itemUpdateAddressUrl);
        request.contentType( "application/json");
        request.header("Cookie",getCookie());
        try {
            // The address is written with omapper, but the reply is read back with
            // JsonUtils.fromJson.
            request.send(omapper.writeValueAsString(addrInfo));
            int code = request.code();
            String body = request.body();
            Logger.info("AddressNao", String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.itemUpdateAddressUrl,code,body));
            if (code == HttpURLConnection.HTTP_OK) {
                ReceiverAddr info = JsonUtils.fromJson(ReceiverAddr.class,body);
                ret = new ValueHolder<ReceiverAddr>(info,0);
            }else{
                ret = new ValueHolder<ReceiverAddr>(null,-3);
            }
        }catch (Exception e){
            Logger.error("AddressNao", e);
            ret = new ValueHolder<ReceiverAddr>(null,-1);
        }
        return ret;
    }

}
