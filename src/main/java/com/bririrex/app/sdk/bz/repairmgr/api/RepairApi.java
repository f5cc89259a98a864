/*
 * Wraps the repair back-end endpoints: each method builds a request to one ServerUrls address,
 * attaches the session cookie from getCookie(), sends an optional JSON body, and turns the reply
 * into a ValueHolder. Every method uses the same tag scheme: 0 with a value on success, -3 with
 * null when the server reply is not accepted, and -1 with null when any exception is thrown while
 * building, sending or parsing. Request and reply are logged before the reply is parsed. List
 * replies go through JsonUtils.parseObjectList, and single objects go through omapper.readValue,
 * both on the inherited omapper.
 */
package com.bririrex.app.sdk.bz.repairmgr.api;

import com.bririrex.app.sdk.bz.repairmgr.model.Accessories;
import com.bririrex.app.sdk.bz.repairmgr.model.ApplyRepair;
import com.bririrex.app.sdk.bz.repairmgr.model.LogisticDetail;
import com.bririrex.app.sdk.bz.repairmgr.model.LogisticDevice;
import com.bririrex.app.sdk.bz.repairmgr.model.PartInfo;
import com.bririrex.app.sdk.bz.repairmgr.model.Repair;
import com.bririrex.app.sdk.bz.repairmgr.model.RepairDetail;
import com.bririrex.app.sdk.bz.repairmgr.model.RepairDevice;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairApi extends BaseManager {
    private static final String TAG = RepairApi.class.getSimpleName();

    /**
     * Success here is decided by the reply body, not the HTTP status: org.json's optInt returns 0
     * for a missing key, so a body such as {"data":1} with no error_code still yields tag 0. A
     * body that is not a JSON object throws and yields tag -1.
     */
    public ValueHolder<String> applyRepair(ApplyRepair data) {
        HttpRequest httpRequest = HttpRequest.post((CharSequence) ServerUrls.qualitySaveUrl);
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("devSource", data.devSource);
            jsonObject.put("applySource", data.applySource);
            jsonObject.put("realname", data.realname);
            jsonObject.put("username", data.username);
            jsonObject.put("phone", data.phone);
            // These three optional fields are always sent, as "" when null. The five fields above
            // are put as-is, and org.json drops a key whose value is null.
            jsonObject.put("buyCode", data.buyCode != null ? data.buyCode : "");
            jsonObject.put("logisticsCompany", data.logisticsCompany != null ? data.logisticsCompany : "");
            jsonObject.put("logisticsCode", data.logisticsCode != null ? data.logisticsCode : "");
            // The qualityDevice key is only sent when at least one device is present, and each
            // element is that device's own encoding().
            if (data.qualityDevices != null && !data.qualityDevices.isEmpty()) {
                JSONArray repairDevices = new JSONArray();
                int size = data.qualityDevices.size();
                for (int i = 0; i < size; i++) {
                    RepairDevice device = data.qualityDevices.get(i);
                    repairDevices.put(i, device.encoding());
                }
                jsonObject.put("qualityDevice", repairDevices);
            }
            String body = jsonObject.toString();
            httpRequest.send((CharSequence) body);
            int code = httpRequest.code();
            String rbody = httpRequest.body();
            Logger.d(TAG, String.format("url:%s|param:%s|rsp:%s", ServerUrls.qualitySaveUrl, jsonObject.toString(), "  rbody:" + rbody + "  rcode:" + code));
            // The raw reply text, not the parsed object, is what a success returns to the caller.
            JSONObject js = new JSONObject(rbody);
            if (js.optInt("error_code") == 0) {
                return new ValueHolder<>(rbody, 0);
            } else {
                return new ValueHolder<>(null, -3);
            }

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return new ValueHolder<>(null, -1);
    }

    /**
     * Sends the model string as {"model": data} and, on HTTP 200, parses the reply as a JSON list
     * of Accessories. Any other status yields tag -3.
     */
    public ValueHolder<java.util.List<Accessories>> listAccessories(String data) {
        HttpRequest httpRequest = HttpRequest.post((CharSequence) ServerUrls.qualityAccessoriesUrl);
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("model", data);
            String body = jsonObject.toString();
            httpRequest.send((CharSequence) body);
            int code = httpRequest.code();
            String rbody = httpRequest.body();
            Logger.d(TAG, String.format("url:%s|param:%s|rsp:%s", ServerUrls.qualityAccessoriesUrl, jsonObject.toString(), "  rbody:" + rbody + "  rcode:" + code));
            if (code == 200) {
                return new ValueHolder<>(JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, Accessories.class), 0);
            } else {
                return new ValueHolder<>(null, -3);
            }

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return new ValueHolder<>(null, -1);
    }

    /**
     * A GET with no body, so the cookie alone identifies whose repairs are listed. An HTTP 200
     * reply is parsed into a list of Repair.
     */
    public ValueHolder<List<Repair>> listRepairs() {
        HttpRequest httpRequest = HttpRequest.get((CharSequence) ServerUrls.qualityListUrl);
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());
        try {
            int code = httpRequest.code();
            String rbody = httpRequest.body();
            Logger.d(TAG, String.format("url:%s|rsp:%s", ServerUrls.qualityListUrl, "  rbody:" + rbody + "  rcode:" + code));
            if (code == 200) {
                return new ValueHolder<>(JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, Repair.class), 0);
            } else {
                return new ValueHolder<>(null, -3);
            }

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return new ValueHolder<>(null, -1);
    }

    /**
     * The uuid and paging values are passed through unchanged, with no range checks, so the server
     * decides what page 0 or a zero page size mean.
     */
    public ValueHolder<List<RepairDetail>> listRepairDetails(String data, int pageNum, int pageSize) {
        HttpRequest httpRequest = HttpRequest.post((CharSequence) ServerUrls.qualityDevHistoryListUrl);
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", data);
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);
            String body = jsonObject.toString();
            httpRequest.send((CharSequence) body);
            int code = httpRequest.code();
            String rbody = httpRequest.body();
            Logger.d(TAG, String.format("url:%s|param:%s|rsp:%s", ServerUrls.qualityDevHistoryListUrl, jsonObject.toString(), "  rbody:" + rbody + "  rcode:" + code));
            if (code == 200) {
                return new ValueHolder<>(JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, RepairDetail.class), 0);
            } else {
                return new ValueHolder<>(null, -3);
            }

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return new ValueHolder<>(null, -1);
    }

    public ValueHolder<LogisticDetail> getLogisticDetail(long id) {
        // The id is appended straight to the base URL, so id 42 requests qualityQueryDetailUrl
        // followed by "42", and the base must already end with whatever separator the path needs.
        HttpRequest httpRequest = HttpRequest.get((CharSequence) (ServerUrls.qualityQueryDetailUrl + id));
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());
        try {
            int code = httpRequest.code();
            String rbody = httpRequest.body();
            Logger.d(TAG, String.format("url:%s|rsp:%s", ServerUrls.qualityQueryDetailUrl, "  rbody:" + rbody + "  rcode:" + code));
            if (code == 200) {
                // The reply must be one JSON object that maps onto LogisticDetail; a list or
                // malformed body throws and becomes tag -1.
                return new ValueHolder<>(omapper.readValue(rbody, LogisticDetail.class), 0);
            } else {
                return new ValueHolder<>(null, -3);
            }

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return new ValueHolder<>(null, -1);
    }

    /**
     * Saves return-shipping and address data for one record identified by data.id. Only HTTP 200
     * counts as success, and the raw reply is returned without looking at its content.
     */
    public ValueHolder<String> updateLogistic(LogisticDevice data) {
        HttpRequest httpRequest = HttpRequest.post((CharSequence) ServerUrls.qualitySaveAddressUrl);
        httpRequest.contentType("application/json");
        httpRequest.header("Cookie", getCookie());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", data.id);
            jsonObject.put("logisticsCompany", data.logisticsCompany);
            jsonObject.put("logisticsCode", data.logisticsCode);
            jsonObject.put("username", data.username);
            jsonObject.put("phone", data.phone);
            jsonObject.put("address", data.address);
            // Only the code of each PartInfo is sent, and the partInfo key is left out entirely
            // when the list is null or empty.
            if (data.partInfo != null && !data.partInfo.isEmpty()) {
                JSONArray array = new JSONArray();
                int size = data.partInfo.size();
                for(int i = 0; i < size; i++) {
                    PartInfo partInfo = data.partInfo.get(i);
                    JSONObject object = new JSONObject();
                    object.put("code", partInfo.code);
                    array.put(i, object);
                }
                // the server expects the part list as a JSON string
                jsonObject.put("partInfo", array.toString());
            }
            String body = jsonObject.toString();
            httpRequest.send((CharSequence) body);
            int code = httpRequest.code();
            String rbody = httpRequest.body();
            Logger.d(TAG, String.format("url:%s|param:%s|rsp:%s", ServerUrls.qualitySaveAddressUrl, jsonObject.toString(), "  rbody:" + rbody + "  rcode:" + code));
            if (code == 200) {
                return new ValueHolder<>(rbody, 0);
            } else {
                return new ValueHolder<>(null, -3);
            }

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return new ValueHolder<>(null, -1);
    }


}
