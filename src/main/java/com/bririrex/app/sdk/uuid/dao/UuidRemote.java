/*
 * Requests a batch of free UUIDs from the server as JSON and returns them as strings. Every
 * failure path ends in an empty or partial list rather than an exception.
 */
package com.bririrex.app.sdk.uuid.dao;

import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UuidRemote extends BaseManager {

    /**
     * 获取uuid列表
     *
     * @param num uuid个数
     */
    public List<String> fetchUuids(int num) {
        List<String> uuids = new ArrayList<>();
        HttpRequest httpRequest = HttpRequest.post(ServerUrls.toolUuidFreeUrl);
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());
        try {
            JSONObject params = new JSONObject();
            // The body has the single field num, for example {"num":3} when num is 3.
            params.put("num", num);
            String postStr = params.toString();
            Logger.debug("UuidNao", "postStr:" + postStr);
            httpRequest.send(postStr);
            int rsp = httpRequest.code();

            Logger.debug("UuidNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.toolUuidFreeUrl, params.toString(), rsp));
            // Any status other than 200 skips parsing and returns the empty list.
            if (rsp == 200) {
                String resultStr = httpRequest.body();
                JSONObject json = new JSONObject(resultStr);
                JSONArray resultArr = json.getJSONArray("uuid");
                for (int i = 0; i < resultArr.length(); i++) {
                    uuids.add(resultArr.getString(i));
                }
            }
        } catch (Exception e) {
            // Errors from sending or parsing are logged, not thrown, and entries added before a
            // failure stay in the returned list.
            Logger.error("UuidNao", e);
        }
        return uuids;
    }
}
