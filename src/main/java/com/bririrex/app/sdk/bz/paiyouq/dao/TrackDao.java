/*
 * Talks to the track server over HTTP to upload, update, fetch, list and delete tracks, and to
 * read grade, total and per-day score statistics. Each method builds an HttpRequest with a JSON
 * content type and the session cookie from getCookie, and may send a JSON body built with omapper
 * or a JSONObject. It then reads the status code and body, logs both, and treats only HTTP 200 as
 * success, passing most other bodies to ServerUtils.checkResult. Exceptions are caught, logged and
 * turned into the method's failure value, except in listTracks, which rethrows them as
 * TransportException.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrackList;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackDayInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackGradeInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackMonthInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackTotalInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.service.locale.LanguageMgr;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackDao extends BaseManager {

    /**
     * 上传轨迹
     * -1：失败
     */
    public long uploadTrack(MotionTrack track) {
        // The result is the server's trackId; -1 comes from a non-200 status, a body that
        // ServerUtils.parseJson turns into null, a missing or JSON-null trackId, or any exception
        // during serialization or transport.
        HttpRequest request = HttpRequest.post(ServerUrls.trackSaveUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            String param = omapper.writeValueAsString(track);
            request.send(param);
            int rc = request.code();
            String rbody = request.body();

            Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackSaveUrl, param, rc, rbody));

            // Unlike most other methods here, a non-200 response is not passed to checkResult; it
            // falls through to -1.
            if (rc == HttpURLConnection.HTTP_OK) {
                JSONObject ret = ServerUtils.parseJson(rbody);
                if (ret != null) {
                    if (!ret.isNull("trackId")) {
                        return ret.optLong("trackId");
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("TrackDao", e);
        }
        return -1;
    }

    /**
     * 更新轨迹
     */
    public boolean updateTrack(MotionTrack track) {
        HttpRequest request = HttpRequest.post(ServerUrls.trackUpdateListUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            //服务器端id表示为轨迹的id
            MotionTrack mt = track.clone();
            mt.id = track.remoteSvrId;
            // The update endpoint takes a list, so the single track is wrapped in a one-element
            // MotionTrackList.
            MotionTrackList mtl = new MotionTrackList();
            mtl.motionTrackList = new ArrayList<>();
            mtl.motionTrackList.add(mt);
            String param = omapper.writeValueAsString(mtl);
            request.send(param);
            int rc = request.code();
            String rbody = request.body();

            Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackUpdateListUrl, param, rc, rbody));

            // Success depends on the status code alone; the response body is logged but not
            // parsed.
            if (rc == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (Exception e) {
            Logger.error("TrackDao", e);
        }
        return false;
    }

    /**
     * 获取轨迹详情
     *
     * @return null：失败
     */
    public Resfrag fetchTrackDetail(Resfrag frag) {
        // The URL is built from frag.track.remoteSvrId outside the try block, so a null frag or
        // frag.track throws to the caller instead of returning null.
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.trackFindUrl, frag.track.remoteSvrId));
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int rc = request.code();
            String rbody = request.body();

            Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackFindUrl, "[trackId:"+frag.track.remoteSvrId+"]", rc, rbody));

            if (rc == HttpURLConnection.HTTP_OK) {
                MotionTrack track = JsonUtils.fromJson(MotionTrack.class, rbody);
                //把服务器端id转换成RemoteSvrId，服务器端ID不作为本地数据库的ID使用
                frag.track = track;
                frag.track.remoteSvrId = track.id;
                frag.track.id = -1;
                return frag;
            } else {
                // The return value of checkResult is ignored here; the method still returns null.
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("TrackDao", e);
        }
        return null;
    }

    /**
     * 获取轨迹列表
     */
    public List<MotionTrack> listTracks(long createTime, int pageSize) throws TransportException {
        // pageNum is always 1; only createTime and pageSize change from call to call.
        HttpRequest request = HttpRequest.get(ServerUrls.trackListInfoUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("pageNum", 1);
            jobj.put("pageSize", pageSize);
            jobj.put("createTime", createTime);
            String param = jobj.toString();
            request.send(param);
            int rc = request.code();
            String rbody = request.body();

            Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackListInfoUrl, "[time:"+createTime+", size:"+pageSize+"]", rc, rbody));

            if (rc == HttpURLConnection.HTTP_OK) {
                return JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, MotionTrack.class);
            } else {
                // A non-200 status returns null after checkResult. Any exception, including one
                // thrown inside checkResult, is logged and rethrown wrapped in TransportException.
                // Callers therefore see a list, null or an exception.
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("TrackDao", e);
            throw new TransportException(e);
        }
        return null;
    }

    /**
     * 删除轨迹
     */
    public boolean deleteTrack(long trackId) {
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.trackDeleteUrl, trackId));
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int rc = request.code();
            String rbody = request.body();

            Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackDeleteUrl, "[trackId:"+trackId+"]", rc, rbody));

            // this server error code also counts as a successful delete
            if (rc == HttpURLConnection.HTTP_OK || 196609 == ServerUtils.checkResult(rbody)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.error("TrackDao", e);
        }
        return false;
    }

    /**
     * 批量删除轨迹
     */
    public boolean deleteTracks(List<Long> trackIdList) {
        // A null or empty list returns false without sending any request.
        if (null != trackIdList && !trackIdList.isEmpty()) {
            HttpRequest request = HttpRequest.post(ServerUrls.trackDeleteListUrl);
            request.contentType("application/json");
            request.header("Cookie", getCookie());
            try {
                MotionTrackList mtl = new MotionTrackList();
                mtl.trackIdList = trackIdList;
                String param = omapper.writeValueAsString(mtl);
                request.send(param);
                int rc = request.code();
                String rbody = request.body();

                Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackDeleteListUrl, "[trackIds:"+trackIdList+"]", rc, rbody));

                if (rc == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    ServerUtils.checkResult(rbody);
                }
            } catch (Exception e) {
                Logger.error("TrackDao", e);
            }
        }
        return false;
    }

    /**
     * 同步轨迹所有分值等级信息
     */
    public void syncGradeInfos() {
        HttpRequest request = HttpRequest.get(ServerUrls.trackQueryGradeUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int rc = request.code();
            String rbody = request.body();

            Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackQueryGradeUrl, "[]", rc, rbody));
            if (rc == HttpURLConnection.HTTP_OK) {
                // Entries are collected in a HashSet, so grade infos that are equal under
                // TrackGradeInfo's equals and hashCode collapse into one entry.
                HashSet<TrackGradeInfo> tgds = new HashSet<TrackGradeInfo>();
                // The body must be a top-level JSON array. Any other shape throws JSONException,
                // which is caught and logged, and saveGradeInfos is then not called.
                JSONArray jsa = new JSONArray(rbody);
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jso = jsa.optJSONObject(i);
                    TrackGradeInfo tgd = TrackGradeInfo.parseJson(jso);
                    tgds.add(tgd);
                }
                TrackGradeInfo.saveGradeInfos(tgds);
            } else {
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("TrackDao", e);
        }
    }

    /**
     * 查询总体统计信息
     */
    public TrackTotalInfo fetchTotalInfo(long startTime,long endTime) {
        HttpRequest request = HttpRequest.post(ServerUrls.trackTotalInfoUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("language", LanguageMgr.getCurrentLanguageTag());
            jobj.put("startTime", startTime);
            jobj.put("endTime", endTime);
            String param = jobj.toString();
            request.send(param);
            int rc = request.code();
            String rbody = request.body();

            Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackTotalInfoUrl, "[start:"+startTime+", end:"+endTime+"]", rc, rbody));

            if (rc == HttpURLConnection.HTTP_OK) {
                TrackTotalInfo ti = new TrackTotalInfo();
                // userId is filled only when a user is logged in; otherwise it keeps
                // TrackTotalInfo's default.
                User user = SdkCore.getInstance().userMgr.getCurrentUser();
                if(user!=null){
                    ti.userId = user.serverUserId;
                }

                JSONObject jso = new JSONObject(rbody);
                // A missing startTime or endTime in the response falls back to the current time,
                // not to the requested range.
                ti.strat = jso.optLong("startTime", System.currentTimeMillis());
                ti.end = jso.optLong("endTime", System.currentTimeMillis());
                // totalTime is multiplied by 1000, so a reported 90 becomes 90000; a missing value
                // gives 0.
                ti.totalTime = jso.optLong("totalTime")*1000;
                ti.totalMileage = jso.optLong("totalMileage");
                ti.totalAccelerationNum = jso.optLong("totalAccelerationNum");
                ti.totalBrakesNum = jso.optLong("totalBrakesNum");
                ti.totalTurnNum = jso.optLong("totalTurnNum");
                ti.driveScore = jso.optInt("driveScore");
                // sensorStatus defaults to 1 when absent. The other counters default to 0 and
                // driveComment to an empty string.
                ti.sensorStatus = jso.optInt("sensorStatus", 1);
                ti.driveComment = jso.optString("driveComment");
                // The result is saved through saveLastInfo only on the success path, just before
                // it is returned.
                TrackTotalInfo.saveLastInfo(ti);
                return ti;
            } else {
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("TrackDao", e);
        }
        return null;
    }

    /**
     * 查询最近的总体统计信息
     */
    public TrackTotalInfo fetchRecentTotalInfo() {
        HttpRequest request = HttpRequest.post(ServerUrls.trackTotalInfoUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        // ti is created before the try block, so this method never returns null. On failure the
        // caller gets a TrackTotalInfo with default fields, which looks the same as an empty
        // result.
        TrackTotalInfo ti = new TrackTotalInfo();
        try {
            long noon = TimeUtils.getDayTimestamp(0);
            // 180 days back
            long startTime = noon - 180 * 24 * 3600 * 1000L;
            long endTime = noon;
            JSONObject jobj = new JSONObject();
            jobj.put("language", LanguageMgr.getCurrentLanguageTag());
            jobj.put("startTime", startTime);
            jobj.put("endTime", endTime);
            String param = jobj.toString();
            request.send(param);
            int rc = request.code();
            String rbody = request.body();

            Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackTotalInfoUrl, "[start:"+startTime+", end:"+endTime+"]", rc, rbody));

            if (rc == HttpURLConnection.HTTP_OK) {
                User user = SdkCore.getInstance().userMgr.getCurrentUser();
                if(user!=null){
                    ti.userId = user.serverUserId;
                }

                JSONObject jso = new JSONObject(rbody);
                // Unlike fetchTotalInfo, start and end come from the requested window rather than
                // the response, sensorStatus is not read, and nothing is passed to saveLastInfo.
                ti.strat = startTime;
                ti.end = endTime;
                ti.totalTime = jso.optLong("totalTime")*1000;
                ti.totalMileage = jso.optLong("totalMileage");
                ti.totalAccelerationNum = jso.optLong("totalAccelerationNum");
                ti.totalBrakesNum = jso.optLong("totalBrakesNum");
                ti.totalTurnNum = jso.optLong("totalTurnNum");
                ti.driveScore = jso.optInt("driveScore");
                ti.driveComment = jso.optString("driveComment");
            } else {
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("TrackDao", e);
        }
        return ti;
    }

    /** 获取月轨迹信息 */
    public TrackMonthInfo fetchMonthInfo(){
        HttpRequest request = HttpRequest.post(ServerUrls.trackDayScoreUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        // TrackMonthInfo.bulid supplies the start and end sent as the query window, and its days
        // list receives the parsed entries.
        TrackMonthInfo monthInfo = TrackMonthInfo.bulid();
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("startTime", monthInfo.start);
            jobj.put("endTime", monthInfo.end);
            String param = jobj.toString();
            request.send(param);
            int rc = request.code();
            String rbody = request.body();

            Logger.debug("TrackDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.trackDayScoreUrl, "[start:"+monthInfo.start+", end:"+monthInfo.end+"]", rc, rbody));

            // A 200 response with an empty body is also routed to checkResult.
            if (rc == HttpURLConnection.HTTP_OK && !StringUtils.isEmpty(rbody)) {
                JSONObject jsonObject = new JSONObject(rbody);
                JSONArray jsa = jsonObject.optJSONArray("data");
                // A missing or non-array "data" field leaves days as bulid created it.
                if(jsa != null){
                    for (int i = 0; i < jsa.length(); i++) {
                        JSONObject jso = jsa.optJSONObject(i);
                        TrackDayInfo dayInfo = new TrackDayInfo();
                        dayInfo.time = jso.optLong("time");
                        dayInfo.score = jso.optInt("score");
                        monthInfo.days.add(dayInfo);
                    }
                }
            } else {
                ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.error("TrackDao", e);
        }
        // clearData runs on every path, whether success, error status or exception, before the
        // month info is returned.
        monthInfo.clearData();
        return monthInfo;
    }

}
