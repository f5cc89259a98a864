/*
 * Holds cumulative driving totals for one account and keeps the latest set in a static cache
 * backed by a JSON string in preferences. getLastInfo loads that string only while the cache is
 * empty, then returns the cached object only when its userId matches the current user's
 * serverUserId; otherwise it returns a fresh object with zero totals. saveLastInfo replaces the
 * cache and writes the JSON back.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import org.json.JSONObject;

/**
 * 记录总行驶里程、累计时长、急刹车、急加速、急转弯，驾驶评分
 */
public class TrackTotalInfo {
    private static final String TAG = "TrackTotalInfo";
    /**
     * Both times default to the construction time; getLastInfo sets them to 0 when it returns a
     * fresh object for another account or for no account.
     */
    public long strat = System.currentTimeMillis(), end = System.currentTimeMillis();
    public long totalTime;
    public long totalMileage;
    public long totalAccelerationNum;
    public long totalBrakesNum;
    public long totalTurnNum;
    public int driveScore;
    public long userId = -1;
    public String driveComment;
    public int sensorStatus = 1;
    private static TrackTotalInfo lastInfo;

    public boolean isValid() {
        return totalTime > 0;
    }

    public static TrackTotalInfo getLastInfo() {
        if (lastInfo == null) {
            lastInfo = new TrackTotalInfo();
            // Keys missing from the JSON read as 0, except sensorStatus, which defaults to 1; a
            // parse error is logged and the partly filled object stays cached.
            String tagString = (String) PreferenceHelper.getValue("track_total_info_tagstring", "");
            if (!StringUtils.isEmpty(tagString)) {
                try {
                    JSONObject js = new JSONObject(tagString);
                    lastInfo.userId = js.optLong("userId");
                    lastInfo.strat = js.optLong("strat");
                    lastInfo.end = js.optLong("end");
                    lastInfo.totalTime = js.optLong("totalTime");
                    lastInfo.totalMileage = js.optLong("totalMileage");
                    lastInfo.totalAccelerationNum = js.optLong("totalAccelerationNum");
                    lastInfo.totalBrakesNum = js.optLong("totalBrakesNum");
                    lastInfo.totalTurnNum = js.optLong("totalTurnNum");
					lastInfo.driveScore = js.optInt("driveScore");
                    lastInfo.sensorStatus = js.optInt("sensorStatus", 1);
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
            }
        }
        //检查是否同一帐号
        TrackTotalInfo info;
        User user = SdkCore.getInstance().userMgr.getCurrentUser();
        // A stored userId of -1 never matches, so data without a user id is never handed back.
        if (lastInfo.userId > -1 && user != null && user.serverUserId == lastInfo.userId) {
            info = lastInfo;
        } else {
            info = new TrackTotalInfo();
            //未登录，不同帐号重置
            info.strat = 0;
            info.end = 0;
        }
        return info;
    }

    /**
     * A null argument is ignored. The cache is replaced before the JSON is built, so the in-memory
     * value updates even if writing fails, and because the caller's own object is cached, later
     * changes to it show through getLastInfo.
     */
    public static void saveLastInfo(TrackTotalInfo info) {
        if (info == null) {
            return;
        }
        lastInfo = info;
        try {
            JSONObject js = new JSONObject();
            js.put("userId", info.userId);
            js.put("strat", info.strat);
            js.put("end", info.end);
            js.put("totalTime", info.totalTime);
            js.put("totalMileage", info.totalMileage);
            js.put("totalAccelerationNum", info.totalAccelerationNum);
            js.put("totalBrakesNum", info.totalBrakesNum);
            js.put("totalTurnNum", info.totalTurnNum);
            js.put("driveScore", info.driveScore);
            js.put("sensorStatus", info.sensorStatus);
            PreferenceHelper.putValue("track_total_info_tagstring", js.toString());
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }
}
