/*
 * Client for the photo-sharing service's fragment endpoints: it uploads a fragment, fetches feeds,
 * details, counts and favouriting users, and reports, deletes or counts views of a fragment. Each
 * call builds a request with a JSON content type and the cookie from getCookie(), sends it, logs
 * URL, parameters, status and body under "ResFragDao", and parses replies with omapper or
 * org.json. Before posting, uploadResfrag turns coordinates into addresses for its image objects
 * and track endpoints, then records one statistic on success. Feed readers pass parsed fragments
 * through fillTitle, which derives a short title from the description. Failures are reported in
 * several ways: some methods throw TransportException, others return null, -1, or a status or
 * result code.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.ResLocation;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragCategory;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.statistic.service.StatisticService;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.GeocodeUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * "拍友圈"服务客户端交易管理
 * 
 */
public class ResfragManager extends BaseManager {

    /**
     * Uploads a fragment and returns a link to it on success. The steps run in order: addresses
     * are filled in first, then the track's endpoints are geocoded, then a clone with local ids
     * cleared is serialized and posted. On HTTP 200 with a parsable body, the link is
     * resourceBaseUrl plus the returned id; for example, id 42 gives the base URL followed by
     * "42". Otherwise the value is "-1", with code -1 or the result of ServerUtils.checkResult.
     */
    public ValueHolder<String> uploadResfrag(Resfrag resfrag) {
        List<ResObj> objs = resfrag.resobjs;
        // An empty or null object list skips reverse geocoding entirely.
        if(objs != null && objs.size() > 0) {
            resolveLocations(objs);
        }

        boolean hasTrack = resfrag.track != null;
        MotionTrack track = null;
        if(hasTrack) {
            try {
                // Loads the locally stored track by id, so that geocoded addresses can be written
                // back to the local database as well as to the outgoing fragment.
                track = MotionTrackManager.init().trackDb.queryById(resfrag.track.id);

                // Endpoints in this form hold raw coordinates as "lat////lng" rather than an
                // address. For example, "22.5////113.9" splits into ["22.5", "113.9"]. Both
                // endpoints are rewritten only when both geocode to a non-null result.
                if(resfrag.track.startPos.contains("////") || resfrag.track.endPos.contains("////")) {
                    String[] start = resfrag.track.startPos.split("////");
                    String[] end = resfrag.track.endPos.split("////");
                    VLocationInfo locationInfo1 = GeocodeUtils.geocode(new VLatLng(start[0], start[1],0));
                    VLocationInfo locationInfo2 = GeocodeUtils.geocode(new VLatLng(end[0], end[1],0));
                    if(locationInfo1 != null && locationInfo2 != null) {
                        resfrag.track.startPos = locationInfo1.formatTemplate();
                        resfrag.track.endPos = locationInfo2.formatTemplate();

                        if(track != null) {
                            track.startPos = resfrag.track.startPos;
                            track.endPos = resfrag.track.endPos;
                            MotionTrackManager.init().trackDb.updateTrack(track);
                        }
                    }
                }
            }
            catch(Exception e) {
                Logger.error("ResFragDao", e);
            }
        }

        // Taken before the thumbnail and GPS path are copied onto the caller's track below.
        Resfrag newObj = resfrag.clone().cleanLocalIds();
        // The local track's thumbnail URL and GPS data path are copied onto the caller's fragment
        // track, but only when a local record was found.
        if(hasTrack && track != null) {
            resfrag.track.thumbUrl = track.thumbUrl;
            resfrag.track.gpsDataPath = track.gpsDataPath;
        }

        HttpRequest request = HttpRequest.post(ServerUrls.resFragmentUrl);
        request.setContentType("application/json");
        request.setHeader("Cookie",this.getCookie());
        ValueHolder<String> ret;
        try {
            String param = omapper.writeValueAsString(newObj);
            request.setBody(param);
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("ResFragDao",
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resFragmentUrl, param, rspCode, rspBody));
            if(rspCode == 200) {
                // Statistics are recorded on any 200 reply, before the body is parsed, so a 200
                // with an unparsable body still counts as an upload.
                recordStatistic(hasTrack, resfrag);

                // rs.getLong throws when "id" is missing. The outer catch then turns that into the
                // -1 result.
                JSONObject rs = ServerUtils.parseJson(rspBody);
                if(rs != null) {
                    String redirect = ServerUrls.resourceBaseUrl + rs.getLong("id");
                    // For the BelteTix variant only, a non-null remoteLink in the response replaces
                    // the id-based URL.
                    if(GlobalConfig.AppVariant.BelteTix == GlobalConfig.variant && !rs.isNull("remoteLink")) {
                        redirect = ServerUrls.remoteLinkBaseUrl + rs.optString("remoteLink");
                    }
                    ret = new ValueHolder<String>(redirect, 0);
                }
                else {
                    ret = new ValueHolder<String>(String.valueOf(-1L), -1);
                }
            }
            else {
                // On a non-200 status, the holder carries the code derived from the reply body
                // rather than the HTTP status.
                ret = new ValueHolder<String>(String.valueOf(-1L), ServerUtils.checkResult(rspBody));
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            ret = new ValueHolder<String>(String.valueOf(-1L), -1);
        }
        return ret;
    }

    /**
     * 对类型为1、定位有效且尚无地址的资源，反查地址并写入缓存
     */
    private void resolveLocations(List<ResObj> objs) {
        // Only objects of type 1 with a valid position and no address yet are geocoded. Each
        // object's failure is swallowed on its own, so the rest of the list is still processed.
        for(ResObj obj : objs) {
            if(obj.type != 1) {
                continue;
            }

            VLatLng ll = obj.getLatLng();
            if(ll == null || !ll.isValid()) {
                continue;
            }

            if(StringUtils.isEmpty(obj.getAddress())) {
                try {
                    VLocationInfo locationInfo = GeocodeUtils.geocode(ll);
                    if(null != locationInfo) {
                        // The formatted address and GPS info are written into the object itself,
                        // and the address is written into the image cache record keyed by the
                        // object's local path.
                        ResObj.formatLocation(obj, locationInfo.formatTemplate(), locationInfo.toGpsInfo());
                        SdkCore.getInstance().mediaCacheManager.imageDao.updateLocation(obj.localPath, locationInfo.formatTemplate());
                    }
                }
                catch(Exception e) {
                }
            }
        }
    }

    /**
     * Fetches the category list for the current language. "version" is 1 when HTTPS is enabled and
     * 0 otherwise. "model" is the connected device's model, or an empty string when no device is
     * connected. On a non-200 status, checkResult's value is discarded and null is returned. Any
     * exception inside the try is logged and rethrown as TransportException.
     */
    public List<ResfragCategory> getCategories() throws TransportException {
        HttpRequest request = HttpRequest.post(ServerUrls.resCategoryUrl);
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        String rspBody;
        try {
            JSONObject jsarg = new JSONObject();
            jsarg.put("language",LanguageMgr.getCurrentLanguageTag());
            jsarg.put("version", ServerApiConfig.isHttpsEnabled() ? 1 : 0);
            Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
            jsarg.put("model", device == null ? "" : device.model);
            request.setBody(jsarg.toString());
            int rspCode = request.code();
            rspBody = request.body();
            Logger.debug("ResFragDao",
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resCategoryUrl, jsarg.toString(), rspCode, rspBody));
            if(rspCode == 200) {
                return JsonUtils.parseObjectList(omapper, rspBody, ArrayList.class, ResfragCategory.class);
            }
            else {
                ServerUtils.checkResult(rspBody);
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            throw new TransportException(e);
        }

        return null;
    }

    /**
     * Queries located fragments inside the box bounded by the start and end latitude/longitude
     * corners, with num passed through as the requested count. Error handling matches
     * getCategories: null on a non-200 status, TransportException on an exception.
     */
    public List<ResLocation> getLocations(double latStart, double longStart, double latEnd, double longEnd, int num) throws TransportException {
        HttpRequest request = HttpRequest.post(ServerUrls.resLocFragmentsUrl);
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        String rspBody;
        try {
            JSONObject jsarg = new JSONObject();
            jsarg.put("latitude_start", latStart);
            jsarg.put("longitude_start", longStart);
            jsarg.put("latitude_end", latEnd);
            jsarg.put("longitude_end", longEnd);
            jsarg.put("num", num);

            request.setBody(jsarg.toString());
            int rspCode = request.code();
            rspBody = request.body();
            Logger.debug("ResFragDao",
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resLocFragmentsUrl, jsarg.toString(), rspCode, rspBody));
            if(rspCode == 200) {
                return JsonUtils.parseObjectList(omapper, rspBody, ArrayList.class, ResLocation.class);
            }
            else {
                ServerUtils.checkResult(rspBody);
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            throw new TransportException(e);
        }

        return null;
    }

    /**
     * Fetches one page of fragments in category cateId. A negative startId leaves "start_id" out
     * of the query. Unlike the other feed readers, it does not run fillTitle, so titles come back
     * exactly as the server sent them.
     */
    public List<Resfrag> getResfrags(int pageNum, long startId, int pageSize, int cateId) throws TransportException {
        HttpRequest request = HttpRequest.post(ServerUrls.resCategoryFragmentsUrl);
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        String rspbody;
        try {
            JSONObject jsarg = new JSONObject();
            jsarg.put("page_num", pageNum);
            jsarg.put("page_size", pageSize);
            jsarg.put("category_id", cateId);
            if(startId >= 0) {
                jsarg.put("start_id", startId);
            }

            request.setBody(jsarg.toString());
            int rspCode = request.code();
            rspbody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resCategoryFragmentsUrl,
                    jsarg.toString(), rspCode, rspbody));
            if(rspCode == 200) {
                return JsonUtils.parseObjectList(omapper, rspbody, ArrayList.class, Resfrag.class);
            }
            else {
                ServerUtils.checkResult(rspbody);
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            throw new TransportException(e);
        }
        return null;
    }
    /**
     * Fetches a user's favourited fragments and fills missing titles. This method never throws:
     * any exception is logged and gives null, and a non-200 status also returns null after
     * checkResult.
     */
    public List<Resfrag> getEnshrineFrags(int pageNum, int pageSize,long userId){
        HttpRequest request = HttpRequest.post(ServerUrls.resEnshrineFragmentsUrl);
        request.setContentType("application/json");
        request.setHeader("Cookie",this.getCookie());
        String rspBody;
        List<Resfrag> enshrineFrag = null;
        try {
            JSONObject jsarg = new JSONObject();
            jsarg.put("page_num", pageNum);
            jsarg.put("page_size", pageSize);
            jsarg.put("user_id", userId);
            request.setBody(jsarg.toString());
            int rspCode = request.code();
            rspBody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resEnshrineFragmentsUrl,
                    jsarg.toString(), rspCode, rspBody));
            if (rspCode == 200) {
                enshrineFrag = JsonUtils.parseObjectList(omapper, rspBody, ArrayList.class, Resfrag.class);
                if (enshrineFrag != null && enshrineFrag.size() > 0) {
                    for (Resfrag r : enshrineFrag) {
                        fillTitle(r);
                    }
                }
            } else {
                ServerUtils.checkResult(rspBody);
            }
        } catch (Exception e) {
            Logger.error("ResFragDao", e);
            enshrineFrag = null;
        }
        return enshrineFrag;
    }

    /**
     * Fetches a page of hot fragments for userId and fills missing titles. A negative startId
     * omits "start_id", which getHotFragsFirstPage relies on by passing -1. Returns null on a
     * non-200 status and throws TransportException on an exception.
     */
    public List<Resfrag> getHotFrags(long startId, int pageNum, int pageSize,long userId) throws TransportException {
        HttpRequest request = HttpRequest.post(ServerUrls.resHotFragmentsUrl);
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        String rspbody;
        try {
            JSONObject jsarg = new JSONObject();
            jsarg.put("page_num", pageNum);
            jsarg.put("page_size", pageSize);
            jsarg.put("user_id", userId);
            if(startId >= 0) {
                jsarg.put("start_id", startId);
            }

            request.setBody(jsarg.toString());
            int rspCode = request.code();
            rspbody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resHotFragmentsUrl,
                    jsarg.toString(), rspCode, rspbody));
            if(rspCode == 200) {
                List<Resfrag> list = JsonUtils.parseObjectList(omapper, rspbody, ArrayList.class, Resfrag.class);
                if(list != null && list.size() > 0){
                    for(Resfrag r : list){
                        fillTitle(r);
                    }
                }
                return list;
            }
            else {
                ServerUtils.checkResult(rspbody);
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            throw new TransportException(e);
        }
        return null;
    }


    /**
     * Fetches fragments from followed users. The user id goes under the key "userId", unlike the
     * "user_id" key used by the other feeds. Like getEnshrineFrags, it returns null on any failure
     * instead of throwing.
     */
    public List<Resfrag> getAttentionFrags(long startId, int pageNum, int pageSize,long userId){
        HttpRequest request = HttpRequest.post(ServerUrls.attentionShareUrl);
        request.setContentType("application/json");
        request.setHeader("Cookie",this.getCookie());
        String rspBody;
        List<Resfrag> attentionFrag = null;
        try {
            JSONObject jsarg = new JSONObject();
            jsarg.put("page_num", pageNum);
            jsarg.put("page_size", pageSize);
            jsarg.put("userId", userId);
            if(startId >= 0) {
                jsarg.put("start_id", startId);
            }
            request.setBody(jsarg.toString());
            int rspCode = request.code();
            rspBody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.attentionShareUrl,
                    jsarg.toString(), rspCode, rspBody));
            if (rspCode == 200) {
                attentionFrag = JsonUtils.parseObjectList(omapper, rspBody, ArrayList.class, Resfrag.class);
                if (attentionFrag != null && attentionFrag.size() > 0) {
                    for (Resfrag r : attentionFrag) {
                        fillTitle(r);
                    }
                }
            } else {
                ServerUtils.checkResult(rspBody);
            }
        } catch (Exception e) {
            Logger.error("ResFragDao", e);
            attentionFrag = null;
        }
        return attentionFrag;
    }

    public List<Resfrag> getHotFragsFirstPage(int pageNum, int pageSize,long userId)
            throws TransportException {
        // -1 is below zero, so the request carries no "start_id".
        return getHotFrags(-1,pageNum, pageSize,userId);
    }

    /**
     * Sets a title only when the title is empty and the description is not. Returns the same
     * object, so it can be used inline, and a null input passes through as null.
     */
    private Resfrag fillTitle(Resfrag r) {
        if(r != null && StringUtils.isEmpty(r.title) && !StringUtils.isEmpty(r.des)) {
            r.title = buildTitle(r.des);
        }
        return r;
    }

    /**
     * Converts emoji codes in the description, then keeps at most 10 characters followed by "……".
     * For example, a 14-character result becomes its first 10 characters plus "……", while a
     * 10-character result is kept whole. Length is counted in UTF-16 units, so a character outside
     * the BMP counts as two. A null description gives "".
     */
    public static String buildTitle(String des) {
        String title = "";
        if(des != null) {
            title =  StringUtils.parseEmojiCodes(des).toString();
            if (title.length() > 10) {
                title = title.substring(0, 10) + "……";
            }
        }
        return title;
    }

    public ValueHolder<Resfrag> getResfrag(long fragid) {
        // The fragment id is formatted into the URL, and the request is a GET with no body.
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.resFragmentByIdUrl, fragid));
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        ValueHolder<Resfrag> validation;
        try {
            int rspCode = request.code();
            String rspbody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resFragmentByIdUrl,
                    "fragid:" + fragid, rspCode, rspbody));

            if(rspCode == 200) {
                Resfrag resfrag = omapper.readValue(rspbody, Resfrag.class);
                // Success uses the single-argument holder. The body is parsed directly into one
                // Resfrag and then given a title if it lacks one.
                validation = new ValueHolder<Resfrag>(fillTitle(resfrag));
            }
            else {
                validation = new ValueHolder<Resfrag>(null, ServerUtils.checkResult(rspbody));
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            // Any exception, whether network or JSON mapping, yields a null value with the fixed
            // code 7340032.
            validation = new ValueHolder<Resfrag>(null, 7340032);
        }
        return validation;
    }

    /**
     * Starts from true and returns false only when the status is not 200 and checkResult maps the
     * body to 196609. Network errors and every other error code count as existing.
     */
    public boolean isFragExist(long fragid) {
        boolean ok = true;
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.resFragmentExistUrl, fragid));
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        try {
            int rspCode = request.code();
            String rspbody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resFragmentExistUrl,
                    "fragid:" + fragid, rspCode, rspbody));

            if(rspCode != 200) {
                int err = ServerUtils.checkResult(rspbody);
                if(err == 196609) {
                    ok = false;
                }
                else {
                    ok = true;
                }
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            ok = true;
        }
        return ok;
    }

    /**
     * rspCode starts at 200, so an exception before request.code() returns leaves it at 200. In
     * that case the method returns 0 instead of throwing.
     */
    public int getShareCount(long userId) throws TransportException {
        int count = 0;
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.resFragmentCountUrl, userId));
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        int rspCode = 200;
        try {
            rspCode = request.code();
            String rspbody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resFragmentCountUrl,
                    "userId:" + userId, rspCode, rspbody));
            if(rspCode == 200) {
                JSONObject js = new JSONObject(rspbody);
                // optString yields "" for a missing key, so a reply without "count_share" gives 0.
                // A non-numeric value throws NumberFormatException, which is caught and also
                // leaves 0.
                String number = StringUtils.nullToEmpty(js.optString("count_share"));
                if(!StringUtils.isEmpty(number)) {
                    count = Integer.parseInt(number);
                }
            }
            else {
                ServerUtils.checkResult(rspbody);
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
        }
        finally {
            // Runs after the catch, so any non-200 status ends in TransportException regardless of
            // what checkResult did.
            if(rspCode != 200) {
                throw new TransportException();
            }
        }
        return count;
    }

    /**
     * Uses the same count URL as getShareCount but reads the "count_enshrise" field. The 200
     * default and the finally-block throw behave the same way.
     */
    public int getEnshrineCount(long userId) throws TransportException {
        int count = 0;
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.resFragmentCountUrl, userId));
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        int rspCode = 200;
        try {
            rspCode = request.code();
            String rspbody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.resFragmentCountUrl,
                    "userId:" + userId, rspCode, rspbody));
            if(rspCode == 200) {
                JSONObject js = new JSONObject(rspbody);
                String number = StringUtils.nullToEmpty(js.optString("count_enshrise"));
                if(!StringUtils.isEmpty(number)) {
                    count = Integer.parseInt(number);
                }
            }
            else {
                ServerUtils.checkResult(rspbody);
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
        }
        finally {
            if(rspCode != 200) {
                throw new TransportException();
            }
        }
        return count;
    }

    /**
     * Returns 0 on success, the HTTP status on a non-200 reply, and -1 on an exception.
     */
    public int deleteResfrag(long fragid) {
        int code = 0;
        HttpRequest request = HttpRequest.delete(String.format(ServerUrls.resFragmentByIdUrl, fragid));
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        try {
            int rspCode = request.code();
            String rspbody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.resFragmentByIdUrl, "fragid:"
                    + fragid, rspbody));
            if(rspCode == 200) {
                // A successful delete is broadcast through the device manager as event 655617
                // carrying the fragment id.
                SdkCore.getInstance().deviceMgr.dispatch(655617, fragid);
            }
            else {
                ServerUtils.checkResult(rspbody);
                code = rspCode;
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            code = -1;
        }
        return code;
    }

    /**
     * A travelId of -1 selects the latest-travel URL instead of formatting an id into
     * travelInfoUrl.
     */
    public Resfrag getTravelInfo(long travelId) throws TransportException {
        HttpRequest request;
        if(travelId == -1) {
            request = HttpRequest.get(ServerUrls.travelInfoLatestUrl);
        } else {
            request = HttpRequest.get(String.format(ServerUrls.travelInfoUrl, travelId));
        }
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        Resfrag object;

        try {
            int rspCode = request.code();
            String rspbody = request.body();
            if(travelId == -1) {
                Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                        ServerUrls.travelInfoLatestUrl, travelId, rspCode, rspbody));
            } else {
                Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.travelInfoUrl,"[]", rspbody));
            }

            if(rspCode == 200) {
                // A body of at most two characters, such as "{}" or "[]", is treated as having no
                // travel and returns null.
                if(rspbody == null || StringUtils.isEmpty(rspbody) || rspbody.length() <= 2) {
                    object = null;
                    ServerUtils.checkResult(rspbody);
                } else {
                    object = JsonUtils.readValue(omapper, Resfrag.class, rspbody);
                }
            } else {
                object = null;
                ServerUtils.checkResult(rspbody);
            }
        } catch (Exception e) {
            Logger.error("ResFragDao", e);
            throw new TransportException(e);
        }

        return object;
    }

    /**
     * Pages through users who favourited a fragment. A negative fragId omits "fragId". Returns
     * null on a non-200 status and throws TransportException on an exception.
     */
    public List<User> getFavUsers(long fragId, int pageNum, int pageSize) throws TransportException {
        HttpRequest request = HttpRequest.post(ServerUrls.resFavUserUrl);
        request.setContentType("application/json");
        request.setHeader("Cookie",this.getCookie());
        String rspbody;
        try {
            JSONObject jsarg = new JSONObject();
            jsarg.put("page_num", pageNum);
            jsarg.put("page_size", pageSize);
            if(fragId >= 0) {
                jsarg.put("fragId", fragId);
            }

            request.setBody(jsarg.toString());
            int rspCode = request.code();
            rspbody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.resFavUserUrl,
                    jsarg.toString(), rspbody));
            if(rspCode == 200) {
                return JsonUtils.parseObjectList(omapper, rspbody, ArrayList.class, User.class);
            }
            else {
                ServerUtils.checkResult(rspbody);
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            throw new TransportException(e);
        }
        return null;
    }

    /**
     * Same endpoint as getFavUsers, plus the isUpateAttention flag. A 200 reply with a body of two
     * characters or fewer returns a null list. A non-200 status returns null without calling
     * checkResult.
     */
    public List<User> getFavUsersWithAttention(long fragId, int pageNum, int pageSize,int isUpateAttention) throws TransportException {
        HttpRequest request = HttpRequest.post(ServerUrls.resFavUserUrl);
        request.setContentType("application/json");
        request.setHeader("Cookie",this.getCookie());
        String rspbody;
        try {
            JSONObject jsarg = new JSONObject();
            jsarg.put("page_num", pageNum);
            jsarg.put("page_size", pageSize);
            jsarg.put("isUpateAttention", isUpateAttention);
            if(fragId >= 0) {
                jsarg.put("fragId", fragId);
            }

            request.setBody(jsarg.toString());
            int rspCode = request.code();
            rspbody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.resFavUserUrl,
                    jsarg.toString(), rspbody));
            if(rspCode == 200) {
                List<User> list = null;
                if(rspbody == null || StringUtils.isEmpty(rspbody) || rspbody.length() <= 2) {
                    ServerUtils.checkResult(rspbody);
                } else {
                    list = JsonUtils.parseObjectList(omapper, rspbody, ArrayList.class, User.class);
                }
                return list;
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            throw new TransportException(e);
        }
        return null;
    }

    /**
     * Returns 0 on 200 and -1 otherwise. The reply body is never read.
     */
    public int reportResfrag(long frag_id, int type) throws TransportException {
        int code = 0;
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.resFragmentReportUrl, frag_id, type));
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        try {
            int rspCode = request.code();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                    ServerUrls.resFragmentReportUrl, frag_id + "&" + type, rspCode, rspCode));
            if(rspCode != 200) {
                code = -1;
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
            code = -1;
        }
        return code;
    }

    /**
     * Returns the "count" field from a 200 reply, or 0 when that field is absent, because optLong
     * defaults to 0. A non-200 status or any exception gives -1.
     */
    public long addViewCount(long fragId) {
        HttpRequest request = HttpRequest.get(String.format(ServerUrls.resFragmentAddViewCountUrl, fragId));
        request.setContentType("application/json");
        request.setHeader("Cookie", this.getCookie());
        try {
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.debug("ResFragDao", String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                    ServerUrls.resFragmentAddViewCountUrl, fragId, rspCode, rspBody));
            if(rspCode == 200) {
                JSONObject rs = new JSONObject(rspBody);
                return rs.optLong("count");
            }
        }
        catch(Exception e) {
            Logger.error("ResFragDao", e);
        }
        return -1;
    }

    /**
     * Records at most one counter, in priority order: track, then traffic (content type 1 with
     * type id 2), then video (other content type 1), then picture (content type 0). For example,
     * content type 1 with type id 5 and no track counts as video. Any other content type without a
     * track records nothing.
     */
    private void recordStatistic(boolean hasTrack, Resfrag frag) {
        boolean traffic = frag.contentType == 1 && frag.typeId == 2;
        boolean video = !traffic && frag.contentType == 1;
        boolean picture = frag.contentType == 0;

        StatisticService statisticSrv = SdkCore.getInstance().statisticMgr;
        if(hasTrack) {
            statisticSrv.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.CONTENT_TRACK));
        }
        else if(traffic) {
            statisticSrv.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.CONTENT_TRAFFIC));
        }
        else if(video) {
            statisticSrv.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.CONTENT_VIDEO));
        }
        else if(picture) {
            statisticSrv.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.CONTENT_PICTURE));
        }
    }
}
