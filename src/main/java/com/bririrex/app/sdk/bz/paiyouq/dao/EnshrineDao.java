/*
 * Removes and adds enshrine entries on the server with the session cookie, turning each reply into
 * an int status for the caller. Removal is keyed by fragment id; adding serialises a whole
 * ResEnshrine with the inherited omapper.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.paiyouq.model.ResEnshrine;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.net.HttpURLConnection;

public class EnshrineDao extends BaseManager{

    /**
     * 根据Id删除收藏
     *
     * @return 0 成功 | -1 失败
     */
    public int queryEnshrine(long fragId) {
        // Issues a DELETE on the id-formatted URL without sending a body and reads only the status
        // code. HTTP 200 maps to 0, while any other status or an exception maps to -1.
        HttpRequest request = HttpRequest.delete(String.format(ServerUrls.resEnshrineByIdUrl, fragId));
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int rsp = request.code();
            Logger.debug("ResEnshrineDao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.resEnshrineByIdUrl,
                    "fragid:" + fragId,rsp));
            if (rsp == HttpURLConnection.HTTP_OK) {
                return 0;
            }
        } catch (Exception e) {
            Logger.error("ResEnshrineDao", e);
        }
        return -1;
    }

    /**
     * 添加收藏
     */
    public int addEnshrine(ResEnshrine enshrine) {
        // Results are 0 for HTTP 200 with a non-empty body, and -1 for a 200 with an empty body or
        // for any exception. Any other status returns whatever ServerUtils.checkResult gives for
        // the error body.
        int result = 0;
        HttpRequest request = HttpRequest.post(ServerUrls.resEnshrineUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            String params = omapper.writeValueAsString(enshrine);
            request.send(params);
            int rsp = request.code();
            String rbody = request.body();
            Logger.debug("ResEnshrineDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resEnshrineUrl,
                          params, rsp, rbody));
            if (rsp == HttpURLConnection.HTTP_OK) {
                // A 200 reply counts as success only if it carries content; an empty body returns
                // -1 at once, bypassing result.
                if (StringUtils.isEmpty(rbody)) {
                    return -1;
                }
            } else {
                result = ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("ResEnshrineDao", e);
            result = -1;
        }
        return result;
    }
}
