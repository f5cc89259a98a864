/*
 * Calls the goods and order endpoints over HTTP; each request carries the session cookie from
 * BaseManager and a JSON content type. Results come in a ValueHolder whose code is 0 for HTTP 200,
 * -3 for another status and -1 when an exception is thrown, with a null value whenever the code
 * isn't 0. Only createOrder differs: given null, it sends nothing and returns null. The prize list
 * comes back as the raw body string, while item details and orders are mapped to GoodsInfo and
 * OrderInfo.
 */
package com.bririrex.app.sdk.bz.goodsmgr.remote;

import android.annotation.TargetApi;
import android.os.Build;

import com.bririrex.app.sdk.bz.goodsmgr.model.GoodsInfo;
import com.bririrex.app.sdk.bz.goodsmgr.model.OrderInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsService extends BaseManager {

    public GoodsService() {
    }

	/**
	 * Parsing is left to the caller: the whole 200 body is returned as text.
	 */
	public ValueHolder<String> getGoodsList() {
		ValueHolder<String> ret = null;
		HttpRequest request = HttpRequest.get(ServerUrls.itemQueryPrizeUrl);
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			int code = request.code();
			String body = request.body();
			Logger.info("GoodsNao", String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.itemQueryPrizeUrl,code,body));
			if(code == HttpURLConnection.HTTP_OK){
				ret = new ValueHolder<String>(body,0);
			}else {
				ret = new ValueHolder<String>(null,-3);
			}
		}catch (Exception e){
			// Only the exception's toString is logged, not its stack trace.
			Logger.error("GoodsNao", e.toString());
			ret = new ValueHolder<String>(null,-1);
		}
		return ret;
	}

	public ValueHolder<GoodsInfo> getGoodsInfo(long id) {
		ValueHolder<GoodsInfo> ret = null;
		// The id goes into the URL template as a string, and a 200 reply is mapped with
		// JsonUtils.fromJson.
		HttpRequest request = HttpRequest.get(String.format(ServerUrls.itemDetailInfoUrl,id+""));
		request.contentType("application/json");
		request.header("Cookie",getCookie());
		try {
			int code = request.code();
			String body = request.body();
			Logger.info("GoodsNao", String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.itemDetailInfoUrl,code,body));
			if(code == HttpURLConnection.HTTP_OK){
				GoodsInfo goodsInfo = JsonUtils.fromJson(GoodsInfo.class,body);
				ret = new ValueHolder<GoodsInfo>(goodsInfo,0);
			}else {
				ret = new ValueHolder<GoodsInfo>(null,-3);
			}
		}catch (Exception e){
			Logger.error("GoodsNao", e.toString());
			ret = new ValueHolder<GoodsInfo>(null,-1);
		}
		return ret;
	}

	public ValueHolder<OrderInfo> createOrder(OrderInfo info){
		ValueHolder<OrderInfo> ret = null;
		// A null order skips the request, and the method returns null itself rather than a
		// ValueHolder, so callers must check for null.
		if(info!=null){
			HttpRequest request = HttpRequest.post(ServerUrls.itemSaveOrderUrl);
			request.contentType("application/json");
			request.header("Cookie", getCookie());
			try {
				// Both sent and read back with the same omapper, so OrderInfo's Jackson mapping
				// governs both directions.
				request.send(omapper.writeValueAsString(info));
				int code = request.code();
				String body = request.body();
				Logger.info("GoodsNao", String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.itemSaveOrderUrl,code,body));
				if(code == HttpURLConnection.HTTP_OK){
					OrderInfo record = omapper.readValue(body,OrderInfo.class);
					ret = new ValueHolder<OrderInfo>(record,0);
				}else {
					ret = new ValueHolder<OrderInfo>(null,-3);
				}
			}catch (Exception e){
				Logger.error("GoodsNao", e.toString());
				ret = new ValueHolder<OrderInfo>(null,-1);
			}
		}
		return ret;
	}

	/**
	 * 金币商城兑换
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public ValueHolder<OrderInfo> createGoldOrder(long id,int type,int num) {
		ValueHolder<OrderInfo> ret = null;
		// Posts to the same order-saving URL as createOrder, but builds the body by hand instead
		// of from an OrderInfo.
		HttpRequest request = HttpRequest.post(ServerUrls.itemSaveOrderUrl);
		request.contentType("application/json");
		request.header("Cookie", getCookie());
		try {
			// The body holds type, a fixed status of 2 and a goldItem array with num copies of
			// {"id":id}. For example, id 7 and num 3 give three identical entries, and num of 0 or
			// less sends an empty array.
			JSONObject jobj = new JSONObject();
			jobj.put("type",type);
			jobj.put("status",2);
			JSONArray jg = new JSONArray();
			for (int i = 0; i < num; i++) {
				JSONObject jgobj = new JSONObject();
				jgobj.put("id",id);
				jg.put(jgobj);
			}
			jobj.put("goldItem",jg);
			request.send(jobj.toString());
			int code = request.code();
			String body = request.body();
			Logger.info("GoodsNao", String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.itemSaveOrderUrl,code,body));
			if(code == HttpURLConnection.HTTP_OK){
				OrderInfo record = omapper.readValue(body,OrderInfo.class);
				ret = new ValueHolder<OrderInfo>(record,0);
			}else {
				ret = new ValueHolder<OrderInfo>(null,-3);
			}
		}catch (Exception e){
			Logger.error("GoodsNao", e.toString());
			ret = new ValueHolder<OrderInfo>(null,-1);
		}
		return ret;
	}

    /**
     * Posts pageNum, pageSize and type, and parses a 200 body as a list of OrderInfo with omapper;
     * on -3 and -1 the list is null.
     */
    public ValueHolder<List<OrderInfo>> getOrderList(int pageNum,int pageSize,int type) {
        ValueHolder<List<OrderInfo>> ret = null;
        HttpRequest request = HttpRequest.post(ServerUrls.itemOrderListUrl);
        request.contentType( "application/json");
        request.header("Cookie",getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("pageNum",pageNum);
            jobj.put("pageSize",pageSize);
            jobj.put("type",type);
            request.send(jobj.toString());
            int code = request.code();
            String body = request.body();
            Logger.info("GoodsNao", String.format("url:%s|rsp:%s|rbody:%s",ServerUrls.itemOrderListUrl,code,body));
            if (code == HttpURLConnection.HTTP_OK) {
                List<OrderInfo> goldList = JsonUtils.parseObjectList(omapper,body, ArrayList.class,OrderInfo.class);
                ret = new ValueHolder<>(goldList,0);
            }else{
                ret = new ValueHolder<>(null,-3);
            }
        }catch (Exception e){
            Logger.error("GoodsNao", e.toString());
            ret = new ValueHolder<>(null,-1);
        }
        return ret;
    }

}
