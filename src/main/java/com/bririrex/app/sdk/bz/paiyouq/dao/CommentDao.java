/*
 * Posts new comments and fetches paged comment lists for a fragment, sending the session cookie
 * from the inherited getCookie with each JSON request. addComment serialises a ResComment with the
 * inherited omapper. When the server answers HTTP 200, it counts one community comment in the
 * app-wide statistic manager. Both getComments overloads share one request path, and the shorter
 * one passes -1 as startId so that no start position is sent.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.paiyouq.model.ResComment;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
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

public class CommentDao extends BaseManager{
    /**
     * 添加评论
     */
    public int addComment(ResComment comment) {
        // Returns 0 on HTTP 200, the value ServerUtils.checkResult gives for the body on any other
        // status, and -1 when serialising, sending or statistic recording throws. Because
        // recordCommentStatistic runs inside the try, an exception there turns a comment the
        // server accepted into -1.
        int result = 0;
        HttpRequest request = HttpRequest.post(ServerUrls.resCommentUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            String params = omapper.writeValueAsString(comment);
            request.send(params);
            int rsp = request.code();
            Logger.debug("ResCommentDao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.resCommentUrl,params, rsp));
            if(rsp==HttpURLConnection.HTTP_OK) {
                // The response body is not read on success; only the status code decides.
                recordCommentStatistic();
            } else {
                String rbody = request.body();
                result = ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("ResCommentDao", e);
            result = -1;
        }
        return result;
    }

    /**
     * 记录用户评论次数统计
     */
    private void recordCommentStatistic() {
        // Builds a counter entry of type COMMUNITY_COMMENT and hands it to statisticMgr on the
        // AppLib singleton. It is reached only after a 200 reply.
        StatisticCountInfo statisticCountInfo=new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.COMMUNITY_COMMENT);
        AppLib.getInstance().statisticMgr.recordInfo(statisticCountInfo);
    }

    /**
     * 分页查询-根据图片id查看评论
     *
     * @return 评论列表，失败时为 null
     */
    public List<ResComment> getComments(long fragId, int page, int size) {
       // Example: getComments(12, 1, 20) becomes getComments(-1, 12, 1, 20), which posts
       // {"page_num":1,"page_size":20} to the URL formatted with 12.
       return getComments(-1, fragId, page, size);
    }

    /**
     * 分页查询-根据图片id和开始id查看评论
     *
     * @return 评论列表，失败时为 null
     */
    public List<ResComment> getComments(long startId, long fragId, int page, int size) {
        List<ResComment> comments = null;
        String url = String.format(ServerUrls.resFragmentCommentsUrl, fragId);
        HttpRequest request = HttpRequest.post(url);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject inObj = new JSONObject();
            inObj.put("page_num", page);
            inObj.put("page_size", size);
            // Any negative startId, not just -1, leaves start_id out; zero and above are sent.
            if (startId >= 0) {
                inObj.put("start_id", startId);
            }
            request.send(inObj.toString());
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug("ResCommentDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resFragmentCommentsUrl, inObj.toString(), rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                // The body is parsed as a JSON array into an ArrayList of ResComment. On any other
                // status the list stays null whatever checkResult returns, and a thrown exception
                // also leaves it null.
                comments = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, ResComment.class);
            }else {
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("ResCommentDao", e);
        }
        return comments;
    }
}
