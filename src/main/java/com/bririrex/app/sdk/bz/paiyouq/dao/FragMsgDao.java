/*
 * Talks to the server about a user's fragment notification messages: a paged message list, a GET
 * on the message-delete URL documented as reading messages, and a message count. All three send
 * the session cookie, and only getFragMsgs sends a JSON body. getFragMsgs alone reports failures
 * by throwing TransportException. checkFragMsg falls back to false and getFragMsgCount to 0.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.paiyouq.model.ResfragMsg;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragMsgDao extends BaseManager{

    /**
     * 获取消息
     *
     * @return 消息列表，失败时为 null
     */
    public List<ResfragMsg> getFragMsgs(long startId, int page, int size, long userId)
            throws TransportException {
        // Body example: startId -1, page 2, size 10 and userId 7 send
        // {"page_num":2,"page_size":10,"user_id":7}. start_id is added only when startId is zero
        // or more.
        HttpRequest request = HttpRequest.post(ServerUrls.resMsgUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject inObj = new JSONObject();
            inObj.put("page_num", page);
            inObj.put("page_size", size);
            inObj.put("user_id", userId);
            if (startId >= 0) {
                inObj.put("start_id", startId);
            }
            request.send(inObj.toString());
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug("ResFragMsgDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resMsgUrl,
                    inObj.toString(), rsp, rbody));
            // A non-200 reply returns null after checkResult inspects the body, so callers must
            // handle both a null list and the thrown exception.
            List<ResfragMsg> msgs = null;
            if (rsp == HttpURLConnection.HTTP_OK) {
                msgs = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, ResfragMsg.class);
            }else {
                ServerUtils.checkResult(rbody);
            }
            return msgs;
        } catch (Exception e) {
            Logger.error("ResFragMsgDao", e);
            // Every exception is logged and rethrown wrapped, including a JSON parse failure on a
            // 200 body.
            throw new TransportException(e);
        }
    }

    /**
     * 阅读消息
     */
    public Boolean checkFragMsg() {
        // Issues a GET with no body and treats only HTTP 200 as success. The response body is read
        // only for the log line.
        HttpRequest request = HttpRequest.get(ServerUrls.resMsgDeleteUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug("ResFragMsgDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resMsgDeleteUrl,
                    "", rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (Exception e) {
            Logger.error("ResFragMsgDao", e);
        }
        return false;
    }

    /**
     * 通知消息数
     *
     * @return 消息数，失败时为 0
     */
    public long getFragMsgCount() {
        HttpRequest request = HttpRequest.get(ServerUrls.resMsgCountUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        // Starts at 0 so that a non-200 status or any exception returns 0.
        long count = 0;
        try {
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug("ResFragMsgDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resMsgCountUrl,
                    "", rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                JSONObject countObj = new JSONObject(rbody);
                // optLong yields 0 when the key is missing or not numeric, so {"count":5} gives 5
                // and {} gives 0. A body that is not a JSON object throws and is caught, also
                // leaving 0.
                count = countObj.optLong("count");
            }
        } catch (Exception e) {
            Logger.error("ResFragMsgDao", e);
        }
        return count;
    }
}
