/*
 * Fetches one page of image subtitle tags from the server with the session cookie, parsing the
 * JSON array reply into a list of ImgSubtitles through the inherited omapper.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.paiyouq.model.ImgSubtitles;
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

public class SubtitlesDao extends BaseManager{

    /**
     * 获取字幕标签
     *
     * @return 字幕列表，失败时为 null
     */
    public List<ImgSubtitles> getSubtitles(int page, int size) {
        // Stays null unless the server answers 200 and the body parses. Non-200 replies and
        // exceptions both return null, so callers cannot tell them apart by the result.
        List<ImgSubtitles> subtitles = null;
        String url = ServerUrls.subtitlesListUrl;
        HttpRequest request = HttpRequest.post(url);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject inObj = new JSONObject();
            // Unlike the comment and message queries, no start_id is sent, so paging rests on
            // page_num and page_size alone; for example, page 1 and size 30 send
            // {"page_num":1,"page_size":30}.
            inObj.put("page_num", page);
            inObj.put("page_size", size);

            request.send(inObj.toString());
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug("SubtitlesNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, inObj.toString(), rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                subtitles = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, ImgSubtitles.class);
            }else {
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("SubtitlesNao", e);
        }
        return subtitles;
    }
}
