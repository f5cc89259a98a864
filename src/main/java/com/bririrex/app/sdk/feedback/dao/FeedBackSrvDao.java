/*
 * Sends feedback threads and messages to the server over HTTP and reads them back. Each method
 * builds a request with a JSON content type and the session cookie from BaseManager.getCookie.
 * Request bodies are either a model serialized with omapper or a small paging object, and each
 * exchange is logged. Failures never throw: int methods return 0 only on HTTP 200 and -1
 * otherwise, and fetch methods return null. Most methods also pass a non-200 body to
 * ServerUtils.checkResult.
 */
package com.bririrex.app.sdk.feedback.dao;

import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedBackSrvDao extends BaseManager {

    private static final String tag = "FeedBackSrvDao";

    /** 上传反馈信息 */
    public int uploadFeedback(Feedback feedback) {
        // Stays -1 for a non-200 response or any exception during serialization, sending or
        // parsing.
        int res = -1;
        HttpRequest req = HttpRequest.post(ServerUrls.FEEDBACK_URL);
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        try {
            String jsObj = omapper.writeValueAsString(feedback);
            req.sendData(jsObj);
            int rsp = req.code();
            String rbody = req.body();
            Logger.info(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.FEEDBACK_URL, jsObj, rsp, rbody));
            if(rsp == HttpURLConnection.HTTP_OK){
                JSONObject obj = new JSONObject(rbody);
                // The server-assigned id is written back into the caller's object. optLong yields
                // 0 when "id" is absent, and res becomes 0 only after this parse succeeds.
                feedback.id = obj.optLong("id");
                res = 0;
            }
            else
                ServerUtils.checkResult(rbody);
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return res;
    }

    /** 单个反馈下添加回复信息 */
    public int uploadFeedbackMsg(FeedbackMsg msg) {
        int res = -1;
        HttpRequest req = HttpRequest.post(ServerUrls.FEEDBACK_MSG_URL);
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        try {
            String jsObj = omapper.writeValueAsString(msg);
            req.sendData(jsObj);
            int rsp = req.code();
            String rbody = req.body();
            Logger.info(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.FEEDBACK_MSG_URL, jsObj, rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                JSONObject obj = new JSONObject(rbody);
                // Same write-back as uploadFeedback: msg.id takes the server id, which the service
                // relies on before inserting the local row.
                msg.id = obj.optLong("id");
                res = 0;
            }
            else
                ServerUtils.checkResult(req.body());
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return res;
    }

    public int deleteFeedbackMsg(FeedbackMsg msg) {
        int res = -1;
        // Sends a DELETE that carries the whole serialized message as its JSON body. On a 200
        // response the body is never read.
        HttpRequest req = HttpRequest.delete(ServerUrls.FEEDBACK_MSGS_URL);
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        try {
            String jsObj = omapper.writeValueAsString(msg);
            req.sendData(jsObj);
            int rsp = req.code();
            Logger.info(tag, String.format("url:%s|param:%s|rsp:%s", ServerUrls.FEEDBACK_MSGS_URL, jsObj, rsp));
            if (rsp == HttpURLConnection.HTTP_OK)
                res = 0;
            else
                ServerUtils.checkResult(req.body());
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return res;
    }

    public Feedback getFeedback(long feedbackId) {
        Feedback feedback = null;
        // The feedback id is formatted into the URL template, and no request body is sent. The log
        // line records the unformatted template, not the final URL.
        HttpRequest req = HttpRequest.get(String.format(ServerUrls.FEEDBACK_INFO_URL, feedbackId));
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        try {
            int rsp = req.code();
            String rbody = req.body();
            Logger.info(tag, String.format("url:%s|rsp:%s|rbody:%s", ServerUrls.FEEDBACK_INFO_URL, rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                // The whole response body is mapped onto Feedback; a mapping error is caught below
                // and leaves null.
                feedback = omapper.readValue(rbody, Feedback.class);
            }else {
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return feedback;
    }

    public List<Feedback> listFeedbacks(long startId, int pageNum, int pageSize) {
        List<Feedback> feedbacks = null;
        HttpRequest req = HttpRequest.post(ServerUrls.FEEDBACK_ALL_URL);
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("page_num", pageNum);
            jsObj.put("page_size", pageSize);
            // A negative startId leaves start_id out. For example, listFeedbacks(-1, 1, 10) posts
            // {"page_num":1,"page_size":10}.
            if (startId >= 0) {
                jsObj.put("start_id", startId);
            }
            req.sendData(jsObj.toString());
            int rsp = req.code();
            String rbody = req.body();
            Logger.info(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.FEEDBACK_ALL_URL,
                    jsObj.toString(), rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                // Parses the body as a list of Feedback; the result stays null unless the status
                // is 200.
                feedbacks = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, Feedback.class);
            }else{
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error(tag, "Exception===" + e);
        }
        return feedbacks;
    }

    public List<FeedbackMsg> listFeedbackMsgs(long startId, long feedbackId, int pageNum, int pageSize) {
        List<FeedbackMsg> msgs = null;
        // The thread id goes into the URL while paging goes in the body, with the same optional
        // start_id rule as listFeedbacks.
        HttpRequest req = HttpRequest.post(String.format(ServerUrls.FEEDBACK_MSG_NEW_URL, feedbackId));
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("page_num", pageNum);
            jsObj.put("page_size", pageSize);
            if (startId >= 0) {
                jsObj.put("start_id", startId);
            }
            req.sendData(jsObj.toString());
            int rsp = req.code();
            String rbody = req.body();
            Logger.info(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.FEEDBACK_MSG_NEW_URL,
                    jsObj.toString(), rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                msgs = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, FeedbackMsg.class);
            }else{
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return msgs;
    }

    public List<FeedbackMsg> listAllFeedbackMsgs() {
        List<FeedbackMsg> msgs = null;
        // Fetches every message in a single GET without paging. A non-200 status only leaves null
        // and is not passed to checkResult.
        HttpRequest req = HttpRequest.get(String.format(ServerUrls.FEEDBACK_MSG_ALL_URL));
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        try {
            int rsp = req.code();
            String rbody = req.body();
            Logger.info(tag, String.format("url:%s|rsp:%s|rbody:%s", ServerUrls.FEEDBACK_MSG_ALL_URL, rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                msgs = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, FeedbackMsg.class);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return msgs;
    }
}
