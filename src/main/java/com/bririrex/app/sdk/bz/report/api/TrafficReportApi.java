/*
 * Wraps the traffic-event HTTP endpoints: fetching one event by location id, querying event
 * locations between two latitude/longitude points, fetching rules by id, and reading or writing a
 * per-uuid auto-report switch. Each method builds a request with a JSON content type and the
 * cookie from getCookie(), reads the status code and body, logs both under the "ReportNao" tag,
 * and parses the body with the omapper field or org.json. Failure is signalled differently per
 * method: a ValueHolder error code, an int -1, a null return, or a thrown TransportException.
 */
package com.bririrex.app.sdk.bz.report.api;

import com.bririrex.app.sdk.bz.report.model.TrafficEvent;
import com.bririrex.app.sdk.bz.report.model.TrafficRule;
import com.bririrex.app.sdk.bz.report.model.VTraEventLocation;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * 路况事件api
 *
 */
public class TrafficReportApi extends BaseManager {

    /**
     * 获取路况事件
     */
    public ValueHolder<TrafficEvent> fetchEvent(Long locid) {
        HttpRequest req = HttpRequest.get(String.format(ServerUrls.trafficEventUrl, locid));
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        ValueHolder<TrafficEvent> rs = null;
        try {
            // Any exception from reading the status or body, or from parsing the event, falls into
            // the catch, which yields a holder with a null value and code -1.
            int rsp = req.code();
            String rbody = req.body();
            Logger.debug("ReportNao",
                    String.format("url:%s|rsp:%s|rbody:%s",
                              ServerUrls.trafficEventUrl, rsp, rbody));
            if (rsp == 200) {
                TrafficEvent event = omapper.readValue(rbody, TrafficEvent.class);
                // Code 0 in the holder marks success.
                rs = new ValueHolder<>(event, 0);
            } else {
                ServerUtils.checkResult(rbody);
                // On a non-200 status the value stays null and the holder's code is whatever
                // ServerUtils.checkResult derives from the error body.
                rs = new ValueHolder<>(null, ServerUtils.checkResult(rbody));
            }
        } catch (Exception e) {
            Logger.error("ReportNao", e);
            rs = new ValueHolder<>(null, -1);
        }
        return rs;
    }

    /**
     * Returns the parsed list on status 200 and null on any other status; exceptions are rethrown
     * wrapped in TransportException, so callers handle both a null result and a thrown failure.
     */
    public List<VTraEventLocation> queryLocations(double latStart, double lonStart, double latEnd,
            double lonEnd, int num) throws TransportException {
        HttpRequest req = HttpRequest.post(ServerUrls.trafficGpsUrl);
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        try {
            JSONObject jbdy = new JSONObject();
            jbdy.put("latitude_start", latStart);
            jbdy.put("longitude_start", lonStart);
            jbdy.put("latitude_end", latEnd);
            jbdy.put("longitude_end", lonEnd);
            // num is sent unchanged with the four coordinates, which go as the *_start and *_end
            // fields.
            jbdy.put("num", num);
            req.send(jbdy.toString());

            int rsp = req.code();
            String rbody = req.body();

            Logger.debug("ReportNao",
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s",
                              ServerUrls.trafficGpsUrl, jbdy.toString(), rsp, rbody));
            if (rsp == 200) {
                Collection<VTraEventLocation> descs =JsonUtils.parseObjectList(omapper, rbody,
                        ArrayList.class, VTraEventLocation.class);
                // ArrayList.class is passed as the collection type, so the result is cast to List.
                return (List<VTraEventLocation>) descs;
            }
        } catch (Exception e) {
            Logger.error("ReportNao", e);
            throw new TransportException(e);
        }
        return null;
    }

    /**
     * Unlike queryLocations, exceptions here are logged and swallowed, so null means either a
     * non-200 status or any failure while requesting or parsing.
     */
    public List<TrafficRule> queryRules(int ruleId) {
        HttpRequest req = HttpRequest.get(String.format(ServerUrls.trafficWfruleUrl, ruleId));
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        try {
            int rsp = req.code();
            String rbody = req.body();
            Logger.debug("ReportNao",
                    String.format("url:%s|%s|rsp:%s|rbody:%s", ServerUrls.trafficWfruleUrl, ruleId,
                              rsp, rbody));
            if (rsp == 200) {
                Collection<TrafficRule> rules =
                        JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, TrafficRule.class);
                return (List<TrafficRule>) rules;
            }
        } catch (Exception e) {
            Logger.error("ReportNao", e);
        }
        return null;
    }

    /**
     * 获取自动上报的开关
     */
    public ValueHolder<Integer> getOpenState(String uuid) {
        HttpRequest req = HttpRequest.get(String.format(ServerUrls.trafficAutoSwitchByIdUrl, uuid));
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        ValueHolder<Integer> rs = null;
        try {
            int rsp = req.code();
            String rbody = req.body();
            Logger.debug("ReportNao",
                    String.format("url:%s|rsp:%s|rbody:%s",
                              ServerUrls.trafficAutoSwitchByIdUrl, rsp, rbody));
            if (rsp == 200) {
                // A missing "isopen" key reads as 0, so a 200 response with body {} gives state 0
                // with code 0.
                int state = new JSONObject(rbody).optInt("isopen", 0);
                rs = new ValueHolder<>(state, 0);
            } else {
                // A non-200 status and an exception both give value 0 with code -1, so callers
                // must check the code to tell a switched-off state from an unknown one.
                rs = new ValueHolder<>(0, -1);
            }
        } catch (Exception e) {
            Logger.error("ReportNao", e);
            rs = new ValueHolder<>(0, -1);
        }
        return rs;
    }

    /**
     * 设置自动上报的开关
     */
    public int setOpenState(String uuid, int state) {
        // Returns 0 only when the status is 200 and nothing throws, otherwise -1; the response
        // body is only logged, never parsed.
        HttpRequest req = HttpRequest.get(ServerUrls.trafficAutoSwitchUrl);
        req.contentType("application/json");
        req.header("Cookie", getCookie());
        int rs = 0;
        try {
            JSONObject jbdy = new JSONObject();
            jbdy.put("uuid", uuid);
            // Uses the same "isopen" field name that getOpenState reads back.
            jbdy.put("isopen", state);
            req.send(jbdy.toString());
            int rsp = req.code();
            String rbody = req.body();
            Logger.debug("ReportNao",
                    String.format("url:%s|rsp:%s|rbody:%s",
                            ServerUrls.trafficAutoSwitchUrl, rsp, rbody));
            if (rsp != 200) {
                rs = -1;
            }
        } catch (Exception e) {
            Logger.error("ReportNao", e);
            rs = -1;
        }
        return rs;
    }

}
