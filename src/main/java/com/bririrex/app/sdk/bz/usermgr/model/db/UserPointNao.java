/*
 * Requests a points ranking from the server with an HTTP GET and turns the JSON array reply into a
 * list of Points, each with an optional User. The type argument only picks the URL format, and the
 * count both goes into that format and sizes the list. A 200 reply always yields a list, possibly
 * empty. Other codes are handed to ServerUtils.checkResult, and the method returns null if that
 * returns normally. Every exception raised inside, including JSON parse errors, is logged and
 * rethrown wrapped in a TransportException.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPointNao extends BaseManager {
    private static final String TAG = "PointNao";
    /** 总积分排行 */
    public static final int TOTAL_POINTS = 1;
    /** 周排行 */
    public static final int CUR_WEEK_POINTS = 2;

    public List<Points> queryTopPoint(int top,int type) throws TransportException {
        // Any type other than CUR_WEEK_POINTS, including TOTAL_POINTS and unknown values, falls
        // back to the total ranking URL.
        String urlFormat = ServerUrls.pointTopTotalUrl;
        switch (type) {
            case CUR_WEEK_POINTS:
                urlFormat = ServerUrls.pointTopCurWeekUrl;
                break;
        }
        String url = String.format(urlFormat, top);
        HttpRequest req = HttpRequest.get(url);
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        String reqParam = "";
        try {
            int rsp = req.code();
            String rbody = req.body();
            Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, reqParam, rsp, rbody));
            if (rsp == 200) {
                // top only sets the initial capacity; a negative top throws here and reaches the
                // caller as a TransportException.
                List<Points> bitmaps = new ArrayList<Points>(top);
                // An empty body yields an empty list rather than null.
                if (!StringUtils.isEmpty(rbody)) {
                    JSONArray jsonArray = new JSONArray(rbody);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        Points p = null;
                        p = new Points();
                        // getLong and getInt throw when a key is missing or not numeric, so one
                        // incomplete entry fails the whole call.
                        p.id = obj.getLong("id");
                        p.totalPoints = obj.getInt("totalPoints");
                        p.lastSyncPoints = obj.getInt("lastSyncPoints");
                        p.lastWeekPoints = obj.getInt("lastWeekPoints");
                        p.curWeekPoints = obj.getInt("curWeekPoints");
                        p.curWeekSort = obj.getInt("curWeekSort");
                        p.curWeekSort = obj.getInt("curWeekSort");
                        // optJSONObject gives null when user is absent or is not an object, and
                        // p.user then stays null.
                        JSONObject user = obj.optJSONObject("user");
                        if (user != null) {
                            User use = new User();
                            use.id = user.getLong("id");
                            use.nickName = user.getString("name");
                            use.loginName = user.getString("loginName");
                            use.coverPath = user.getString("coverPath");
                            p.user = use;
                        }
                        bitmaps.add(p);
                    }
                }
                return bitmaps;
            }
            // Reached only for non-200 codes; if checkResult does not throw, the method ends by
            // returning null.
            ServerUtils.checkResult(rbody);
        } catch (Exception e) {
            Logger.error(TAG, e);
            throw new TransportException(e);
        }
        return null;
    }

}
