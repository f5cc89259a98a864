/*
 * Adds and removes likes on fragments through the server using the session cookie, and counts
 * successful likes in the app statistics. addFav posts the serialised ResFav and calls
 * recordFavStatistic only after a 200 reply with content. queryFav sends a DELETE keyed by
 * fragment id.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.paiyouq.model.ResFav;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.net.HttpURLConnection;

public class FavDao extends BaseManager{
    /**
     * 根据Id删除点赞
     *
     * @return 0 成功 | -1 失败
     */
    public int queryFav(long fragId) {
        // Sends a DELETE for the fragment's like and returns 0 only on HTTP 200; any other status
        // or an exception gives -1.
        HttpRequest request = HttpRequest.delete(String.format(ServerUrls.resFavByIdUrl, fragId));
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int rsp = request.code();
            Logger.debug("ResFavDao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.resFavByIdUrl,
                    "fragId:" + fragId,rsp));
            if (rsp == HttpURLConnection.HTTP_OK) {
                return 0;
            }
        } catch (Exception e) {
            Logger.error("ResFavDao", e);
        }
        return -1;
    }

    /**
     * 添加点赞
     */
    public int addFav(ResFav fav) {
        // Returns 0 when the server answers 200 with content, and -1 for an empty 200 body or a
        // thrown exception. Any other status returns the checkResult value.
        int result = 0;
        HttpRequest request = HttpRequest.post(ServerUrls.resFavUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            String params = omapper.writeValueAsString(fav);
            request.send(params);
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug("ResFavDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resFavUrl,
                          params, rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                // The statistic is recorded before the empty check, so it is counted only for the
                // non-empty 200 replies that go on to return 0. If recording throws, the catch
                // turns the result into -1.
                if (!StringUtils.isEmpty(rbody)) {
                    recordFavStatistic();
                }
                if (StringUtils.isEmpty(rbody)) {
                    return -1;
                }
            } else {
               result = ServerUtils.checkResult(rbody);
            }
            return result;
        } catch (Exception e) {
            Logger.error("ResFavDao", e);
            result = -1;
        }
        return result;
    }

    /**
     * 记录用户点赞次数统计
     */
    private void recordFavStatistic() {
        // The COMMUNITY_RESFAV counter type is what separates a like from the COMMUNITY_COMMENT
        // counter recorded by CommentDao.
        StatisticCountInfo statisticCountInfo = new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.COMMUNITY_RESFAV);
        AppLib.getInstance().statisticMgr.recordInfo(statisticCountInfo);
    }

}
