/*
 * Calls the event endpoints with POST requests. Each method sets a JSON content type and the
 * session cookie, then sends either a mapped EventInfo or a small JSONObject. It logs the URL,
 * parameters, status and reply, then maps the outcome. Write calls return an int where 0 means
 * HTTP 200 and a negative value means failure. Read calls return a list that is null on failure,
 * or a ValueHolder carrying a code. Exceptions inside each request block are logged and turned
 * into -1 or null rather than thrown.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.paiyouq.model.EventInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EventDao extends BaseManager {
    public EventDao(){
    }
    
    //发起活动 
    public int createEvent(EventInfo event){
    	// ret stays 0 on HTTP 200. On any other status it takes checkResult's value for the reply
    	// body, and an exception sets it to -1.
    	int ret = 0, rsp;
    	String rbody = null, bodyStr;
    	
		HttpRequest request = HttpRequest.post(ServerUrls.activeCreateUrl);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
        try {
        	// The whole EventInfo is serialized by the shared mapper, so every field the mapper
        	// includes is sent.
        	bodyStr = omapper.writeValueAsString(event);
			request.send(bodyStr);
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.activeCreateUrl,
            		bodyStr, rsp,rbody));
            if(rsp != 200){
            	ret = ServerUtils.checkResult(rbody);
            }
       } catch (Exception e) {
		Logger.error("EventNao", e);
		ret = -1;
       }
       return ret;
    }
    
    //修改活动 
    public int updateEvent(EventInfo event){
    	// Same flow and return codes as createEvent; only the target URL differs.
    	int ret = 0, rsp;
    	String rbody = null, bodyStr;
    	
		HttpRequest request = HttpRequest.post(ServerUrls.activeUpdateUrl);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
        try {
        	bodyStr = omapper.writeValueAsString(event);
			request.send(bodyStr);
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.activeUpdateUrl,
            		bodyStr, rsp,rbody));
            if(rsp != 200){
            	ret = ServerUtils.checkResult(rbody);
            }
       } catch (Exception e) {
		Logger.error("EventNao", e);
		ret = -1;
       }
       return ret;
    }
    
    //取消活动
    public int cancelActive(long userId, long activeId, String reason){
        // Sends userId, activeId and reason as a flat JSON object.
        int ret = 0, rsp;
        String rbody = null;
        JSONObject jo = null;
        
        HttpRequest request = HttpRequest.post(ServerUrls.activeOutUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            jo = new JSONObject();
            jo.put("userId", userId);
            jo.put("activeId", activeId);
            jo.put("reason", reason);
            
            request.send(jo.toString());
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.activeOutUrl,
              jo.toString(), rsp,rbody));
            if(rsp != 200){
                // Any non-200 status maps to -3 without reading an error code from the body,
                // unlike createEvent. Exceptions give -1.
                ret = -3;
            }
       } catch (Exception e) {
            Logger.error("EventNao", e);
            ret = -1;
       }
       return ret;
    }

	//举报活动
    public int reportActive(long userId, long activeId, String reason){
        // Same request shape and codes as cancelActive (-3 on a non-200 status, -1 on an
        // exception), posted to activeCancelUrl.
        int ret = 0, rsp;
        String rbody = null;
        JSONObject jo = null;
        
        HttpRequest request = HttpRequest.post(ServerUrls.activeCancelUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            jo = new JSONObject();
            jo.put("userId", userId);
            jo.put("activeId", activeId);
            jo.put("reason", reason);
            
            request.send(jo.toString());
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.activeCancelUrl,
              jo.toString(), rsp,rbody));
            if(rsp != 200){
                ret = -3;
            }
       } catch (Exception e) {
            Logger.error("EventNao", e);
            ret = -1;
       }
       return ret;
    }
    
	//参加活动
    public int joinActive(long userId, long activeId){
        int ret = 0, rsp;
        String rbody = null, param = "";
        JSONObject jo = null;
        
        HttpRequest request = HttpRequest.post(ServerUrls.activeStopUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            jo = new JSONObject();;
            jo.put("userId", userId);
            jo.put("activeId", activeId);
            
            // The JSON text is kept in param so that the logged parameter string is exactly the
            // one sent.
            param = jo.toString();
            request.send(param);
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                    ServerUrls.activeStopUrl, param, rsp,rbody));
            if(rsp != 200){
                // A non-200 status takes its code from checkResult, as in createEvent.
                ret = ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("EventNao", e);
            ret = -1;
        }
        return ret;
    }

	//绑定手机
	public int bindPhone(long userId, long activeId, String phoneNo){
		int ret = 0, rsp;
		String rbody = null, param = "";
		JSONObject jo = null;
    	
		HttpRequest request = HttpRequest.post(ServerUrls.activeJoinUrl);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
        try {
        	jo = new JSONObject();
        	jo.put("userId", userId);
        	jo.put("activeId", activeId);
        	// The body adds phoneNo to the userId and activeId pair.
        	jo.put("phoneNo", phoneNo);
        	
        	param = jo.toString();
			request.send(param);
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", 
            		ServerUrls.activeJoinUrl, param, rsp, rbody));
            if(rsp != 200){
            	// A non-200 status gives -1, the same code as an exception, so callers cannot tell
            	// the two apart from the result.
            	ret = -1;
            }
       } catch (Exception e) {
		Logger.error("EventNao", e);
		ret = -1;
       }
       return ret;
    }
	
	//获取活动详情
	public ValueHolder<EventInfo> getActiveEvent(long activeId){
        // Every path through the try sets a holder. A 200 reply gives the parsed event with code
        // 0. A non-200 reply gives the server's error_code, or -3 when the body is empty or
        // unreadable. An exception gives null with code -1.
        ValueHolder<EventInfo> holder = null;
        EventInfo event = null;
    	String rbody = null;
    	int rsp;
    	JSONObject jo = null;
    	
		HttpRequest request = HttpRequest.post(ServerUrls.activeDetailUrl);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
        try {
        	jo = new JSONObject();
        	jo.put("activeId", activeId);
        	request.send(jo.toString());
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.activeDetailUrl,
            		jo.toString(), rsp,rbody));
            if(rsp == 200){
            	// A reply that fails to map to EventInfo throws into the outer catch, giving code
            	// -1 rather than -3.
            	event = omapper.readValue(rbody, EventInfo.class);
            	holder = new ValueHolder<EventInfo>(event, 0);
            }else{
            	// Example: a 500 reply with body {"error_code":1002} yields holder(null, 1002),
            	// while a 500 reply with an empty body yields holder(null, -3).
            	if(StringUtils.isEmpty(rbody)){
            		holder = new ValueHolder<EventInfo>(null, -3);
            	}else{
            		// The inner try keeps a malformed body or a missing error_code at -3, instead
            		// of letting it fall to the outer catch's -1.
            		try {
						// jo is reused for the error body; the request body was already logged
						// above.
						jo = new JSONObject(rbody);
						int ret = jo.getInt("error_code");
						Logger.debug("EventNao", "[ERR]" + jo.toString());
		            	holder = new ValueHolder<EventInfo>(null, ret);
					} catch (Exception e) {
						Logger.error("EventNao", e);
		            	holder = new ValueHolder<EventInfo>(null, -3);
					}
            	}
            }
       } catch (Exception e) {
    	   Logger.error("EventNao", e);
    	   holder = new ValueHolder<EventInfo>(null, -1);
       }
       return holder;
	}

	//根据活动ID，获取用户列表列表
	public List<User> getActiveUsers(long activeId, int begin, int size){
        // Returns null on a non-200 status or on any exception.
        List<User> users = null;
    	String rbody = null;
    	int rsp;
    	JSONObject jo = null;
    	
		HttpRequest request = HttpRequest.post(ServerUrls.activeParticipateUrl);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
        try {
        	jo = new JSONObject();
        	jo.put("activeId", activeId);
        	// begin is sent unchanged as page_num. For example, begin 2 and size 20 send page_num
        	// 2 and page_size 20, with no offset-to-page conversion.
        	jo.put("page_num", begin);
        	jo.put("page_size", size);

			request.send(jo.toString());
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.activeParticipateUrl,
            		jo.toString(), rsp,rbody));
            if(rsp == 200){
            	users = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, User.class);
            }
       } catch (Exception e) {
		Logger.error("EventNao", e);
       }
       return users;
	}
	
	/**
	 * Same paging request and null-on-failure rule as getActiveUsers, keyed by userId and parsed
	 * as EventInfo items.
	 */
	public List<EventInfo> getUserEvents(long userId, int begin, int size){
        List<EventInfo> events = null;
    	String rbody = null;
    	int rsp;
    	JSONObject jo = null;
    	
		HttpRequest request = HttpRequest.post(ServerUrls.activeCollectUrl);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
        try {
        	jo = new JSONObject();
        	jo.put("userId", userId);
        	jo.put("page_num", begin);
        	jo.put("page_size", size);
        	
			request.send(jo.toString());
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.activeCollectUrl,
            		jo.toString(), rsp,rbody));
            if(rsp == 200){
            	events = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, EventInfo.class);
            }
       } catch (Exception e) {
		Logger.error("EventNao", e);
       }
       return events;
	}
	
	/**
	 * Identical to getUserEvents apart from posting to activeReferrerUrl.
	 */
	public List<EventInfo> getUserActives(long userId, int begin, int size){
        List<EventInfo> events = null;
    	String rbody = null;
    	int rsp;
    	JSONObject jo = null;
    	
		HttpRequest request = HttpRequest.post(ServerUrls.activeReferrerUrl);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
        try {
        	jo = new JSONObject();
        	jo.put("userId", userId);
        	jo.put("page_num", begin);
        	jo.put("page_size", size);

			request.send(jo.toString());
            rsp = request.code();
            rbody = request.body();
            Logger.debug("EventNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.activeReferrerUrl,
            		jo.toString(), rsp,rbody));
            if(rsp == 200){
            	events = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, EventInfo.class);
            }
       } catch (Exception e) {
		Logger.error("EventNao", e);
       }
       return events;
	}
}
