/*
 * Wraps the server endpoints for traffic violations: supported provinces, cities and plate areas,
 * the user's cars, violation queries, car-owner details, fee rules, and orders that can be
 * created, listed, cancelled or paid. Every method builds an HttpRequest to one ServerUrls address
 * with a JSON content type and the cookie from the inherited getCookie(). Every POST, and the
 * order-list GET, sends a JSON body. Each method logs the URL and status under the tag
 * ViolationNao, then parses a 200 response with the inherited omapper or org.json.
 * loadCarOwnerInfo and loadFavorableInfo store their results on SdkCore's trafficMgr instead of
 * returning them.
 */
package com.bririrex.app.sdk.bz.report.api;

import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficApplyRefundUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficCarAddUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficCarDeleteUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficCarHandleUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficCarOwnerAddUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficCarOwnerInfoUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficCarOwnerNeedAltUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficCityUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficCreateOrderUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficDetailUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficOrderDeleteUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficOrderDetailByVioIdUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficOrderDetailUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficOrderListUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficProvinceUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficRecordUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficRulesUrl;
import static com.bririrex.app.sdk.bz.usermgr.ServerUrls.trafficSupportAreaUrl;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwner;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwnerInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.FavorableInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.ViolationOrderInfo;
import com.bririrex.app.sdk.bz.report.model.ReportCarInfo;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.bz.report.model.ReportProvince;
import com.bririrex.app.sdk.bz.report.model.ViolationInfo;
import com.bririrex.app.sdk.bz.usermgr.model.traffic.TrafficSupportArea;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 违章api
 */
public class ViolationApi extends BaseManager {
   
    /**
     * 获取支持违章查询的省份列表
     */
    public List<ReportProvince> getProvinces(){
        // Stays null unless every check below passes, so a non-200 status, a missing or non-OK
        // status, a missing data member and a caught exception all look the same to the caller.
        List<ReportProvince> list = null;
        HttpRequest request = HttpRequest.get(trafficProvinceUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|rsp:%s|rbody:%s", trafficProvinceUrl, code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                JSONObject jobj = new JSONObject(rbody);
                // This endpoint wraps its payload in an envelope, and both status and data must be
                // present and non-null. For example, {"status":"OK","data":[...]} yields the list,
                // while the same data under any other status, or a body without data, leaves null.
                if(!jobj.isNull("status") && !jobj.isNull("data")){
                    Object status = jobj.opt("status");
                    // opt returns the raw value, so only the exact string OK passes. A lowercase
                    // ok or a non-string status is rejected.
                    if("OK".equals(status)){
                        list = JsonUtils.parseObjectList(omapper, jobj.getString("data"), ArrayList.class, ReportProvince.class);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return list;
    }
    
    /**
     * 获取省份下的城市列表
     * @param provinceId 省份id
     */
    public List<ReportCity> getCities(int provinceId){
        // Uses the same envelope checks as getProvinces, but the province id travels in a JSON
        // POST body instead of the URL.
        List<ReportCity> list = null;
        HttpRequest request = HttpRequest.post(trafficCityUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            // For example, provinceId 3 sends {"provinceId":3}. The key spelling must match what
            // the server reads.
            jobj.put("provinceId", provinceId);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", trafficCityUrl, jobj.toString(),code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                jobj = new JSONObject(rbody);
                if(!jobj.isNull("status") && !jobj.isNull("data")){
                    Object status = jobj.opt("status");
                    if("OK".equals(status)){
                        list = JsonUtils.parseObjectList(omapper, jobj.getString("data"), ArrayList.class, ReportCity.class);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return list;
    }
    
    /**
     * 添加车辆信息
     * @param carInfo 车辆信息
     * @return 添加结果
     */
    public int uploadCarInfo(CarInfo carInfo){
        // Stays -1 for a null argument or any caught exception. A 200 status gives 0, and any
        // other status gives the code that ServerUtils.checkResult derives from the response body.
        int rc = -1;
        if(carInfo == null){
            return rc;
        }
        HttpRequest request = HttpRequest.post(trafficCarAddUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            // The whole CarInfo is serialized by omapper, so every field omapper writes becomes
            // part of the add request.
            String param = omapper.writeValueAsString(carInfo);
            request.send(param);
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", trafficCarAddUrl, param,code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                // A 200 body is read as a ReportCarInfo, and its inner car info is copied back
                // into the caller's carInfo through update. The argument therefore carries the
                // server's values afterwards.
                ReportCarInfo rc_carInfo = omapper.readValue(rbody, ReportCarInfo.class);
                if(rc_carInfo != null) {
                    Logger.i("ViolationNao", "rc=" + rc_carInfo.toString());
                    carInfo.update(rc_carInfo.getCarInfo());
                }
                // Success is reported even when the body parsed to null and nothing was copied
                // back.
                rc = 0;
            }else{
                rc = ServerUtils.checkResult(rbody);
            }
        }catch (Exception e) {
            Logger.e("ViolationNao", e);
            rc = -1;
        }
        return rc;
    }
    
    /**
     * 获取车辆信息列表
     */
    public List<ReportCarInfo> getCarInfoList(){
        List<ReportCarInfo> list = null;
        HttpRequest request = HttpRequest.get(trafficDetailUrl);
        // Only this method sets a timeout (2000) on its request; the other calls here use whatever
        // HttpRequest does by default.
        request.timeout(2000);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|rsp:%s|rbody:%s", trafficDetailUrl, code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                // Unlike getProvinces, the 200 body itself is the JSON array, with no status or
                // data envelope around it.
                list = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, ReportCarInfo.class);
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return list;
    }
    
    /**
     * 删除车辆信息
     * @param carInfoId 车辆信息id
     * @return 删除结果
     */
    public int checkCarInfo(long carInfoId) {
        // Posts to the car-delete address. The result is 0 on 200, -1 on any other status and -3
        // when an exception is caught, so callers can tell a server refusal from a transport or
        // encoding failure.
        int rc = 0;
        HttpRequest request = HttpRequest.post(trafficCarDeleteUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            // This endpoint takes the key carinfoId with a lowercase i, while getCarOwner sends
            // carInfoId. Each endpoint's spelling has to be kept as it is.
            jobj.put("carinfoId", carInfoId);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", 
                    trafficCarDeleteUrl, jobj.toString(), code, rbody));
            if(code != HttpURLConnection.HTTP_OK){
                rc = -1;
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
            rc = -3;
        }
        return rc;
    }
    
    /**
     * 获取车辆违章数据
     * @param carInfoId 车辆信息id
     */
    @Deprecated
    public List<ViolationInfo> getCarViolations(long carInfoId){
        // The 200 body is a single ReportCarInfo, and the violations returned are its trafficInfo
        // field. If the body parses to null, reading trafficInfo throws inside the try and the
        // method returns null.
        List<ViolationInfo> list = null;
        HttpRequest request = HttpRequest.post(trafficRecordUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("carinfoId", carInfoId);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", 
                    trafficRecordUrl, jobj.toString(),code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                ReportCarInfo carInfo = omapper.readValue(rbody, ReportCarInfo.class);
                list = carInfo.trafficInfo;
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return list;
    }
    
    /**
     * 分页获取车辆违章数据
     * @param plate 车牌号
     * @param pageNum 第几页
     * @param pageSize 每页条数
     */
    public List<ViolationInfo> queryViolations(String plate, int pageNum, int pageSize){
        // Pages through violations for one plate. pageNum and pageSize go unchanged into the JSON
        // body, so whether pages count from zero or one, and any size limit, is decided by the
        // server. The 200 body is parsed directly as an array of ViolationInfo.
        List<ViolationInfo> list = null;
        HttpRequest request = HttpRequest.post(trafficCarHandleUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("plate", plate);
            jobj.put("pageNum", pageNum);
            jobj.put("pageSize", pageSize);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", 
                    trafficCarHandleUrl, jobj.toString(),code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                list = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, ViolationInfo.class);
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return list;
    }
    
    /**
     * 保存车主信息
     * @param carOwnerInfo 车主信息
     * @return 保存结果
     */
    public int saveCarOwner(CarOwnerInfo carOwnerInfo) {
        // Stays -1 for a null argument or a caught exception, and 0 on 200. Other statuses use
        // ServerUtils.checkResult(rbody, true); the extra true argument is the only difference
        // from the checkResult calls in uploadCarInfo and loadCarOwnerInfo.
        int rc = -1;
        if(carOwnerInfo == null){
            return rc;
        }
        HttpRequest request = HttpRequest.post(trafficCarOwnerAddUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            String param = omapper.writeValueAsString(carOwnerInfo);
            request.send(param);
            int code = request.code();
            String rbody = request.body();
            // The serialized owner details that were sent are left out of this log line; only URL,
            // status and response are written.
            Logger.i("ViolationNao", String.format("url:%s|rsp:%s|rbody:%s", 
                    trafficCarOwnerAddUrl, code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                rc = 0;
            }else{
                rc = ServerUtils.checkResult(rbody,true);
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return rc;
    }
    
    /**
     * 获取订单列表
     * @param pageNum 第几页
     * @param pageSize 每页条数
     */
    public List<ViolationOrderInfo> getViolationOrders(int pageNum, int pageSize){
        // Pages through the user's orders. The request is a GET but still carries a JSON body with
        // pageNum and pageSize; for example, page 2 with 10 per page sends pageNum 2 and pageSize
        // 10. The 200 body is a bare array.
        List<ViolationOrderInfo> list = null;
        HttpRequest request = HttpRequest.get(trafficOrderListUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("pageNum", pageNum);
            jobj.put("pageSize", pageSize);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", trafficOrderListUrl, jobj.toString(),code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                list = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, ViolationOrderInfo.class);
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        
        return list;
    }
    
    /**
     * 根据id获取订单列表
     * @param orderId orderId
     */
    public List<ViolationOrderInfo> getOrdersByIds(String[] orderId){
        // All ids are merged by StringUtils.join into one string under orderId, so the server
        // receives a single value, not a JSON array. The 200 body is a bare array of
        // ViolationOrderInfo.
        List<ViolationOrderInfo> list = null;
        HttpRequest request = HttpRequest.post(trafficOrderDetailUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("orderId", StringUtils.join(orderId));
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", trafficOrderDetailUrl, jobj.toString(),code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                list = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, ViolationOrderInfo.class);
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return list;
    }
    
    /**
     * 获取订单信息
     */
    public ViolationOrderInfo getViolationOrder(int vioId){
        // Looks up the order tied to one violation id. JsonUtils.readValue parses a single object
        // rather than a list, and anything but a 200 status, or a caught exception, yields null.
        ViolationOrderInfo orderInfo = null;
        HttpRequest request = HttpRequest.post(trafficOrderDetailByVioIdUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("vioId", vioId);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String
                    .format("url:%s|param:%s|rsp:%s|rbody:%s", trafficOrderDetailByVioIdUrl, jobj.toString(), code, rbody));
            if(code == HttpURLConnection.HTTP_OK){
                orderInfo = JsonUtils.readValue(omapper, ViolationOrderInfo.class, rbody);
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return orderInfo;
    }
    
    /**
     * 取消订单
     * @param orderId 订单id
     * @return 结果
     */
    public int cancelOrder(String orderId) {
        // Uses the same result scheme as checkCarInfo: 0 on 200, -1 on another status and -3 on a
        // caught exception. The response body is logged but not inspected.
        int rc = 0;
        HttpRequest request = HttpRequest.post(trafficOrderDeleteUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("orderId", orderId);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", 
                    trafficOrderDeleteUrl, jobj.toString(),code, rbody));
            if(code != HttpURLConnection.HTTP_OK){
                rc = -1;
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
            rc = -3;
        }
        return rc;
    }
    
    /**
     * 订单支付
     * @param orderId 订单id
     * @return 结果
     */
    public int payOrder(String orderId) {
        // Posts the order id to the address held in trafficApplyRefundUrl. Results follow
        // cancelOrder (0, -1 or -3), and the body is only logged.
        int rc = 0;
        HttpRequest request = HttpRequest.post(trafficApplyRefundUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("orderId", orderId);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s|rbody:%s", 
                    trafficApplyRefundUrl, jobj.toString(),code, rbody));
            if(code != HttpURLConnection.HTTP_OK){
                rc = -1;
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
            rc = -3;
        }
        return rc;
    }
    
    /**
     * Asks which owner details the given violations need for one car. The violation ids are joined
     * into one string, and the car id goes out as carInfoId with a capital I. A 200 body becomes a
     * CarOwner, whose rule flags and data fields getOrdersForOwner reads when it builds an order.
     */
    public CarOwner getCarOwner(String[] violations, long carInfoId){
        CarOwner carOwner = null;
        HttpRequest request = HttpRequest.post(trafficCarOwnerNeedAltUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("violation", StringUtils.join(violations));
            jobj.put("carInfoId", carInfoId);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            // The response body is read but kept out of this log line, which holds only URL,
            // parameters and status.
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s", trafficCarOwnerNeedAltUrl, jobj.toString(),code));
            if(code == HttpURLConnection.HTTP_OK){
                carOwner = omapper.readValue(rbody, CarOwner.class);
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return carOwner;
    }
    
    /**
     * Fetches the owner info for one car and stores it on
     * SdkCore.getInstance().trafficMgr.carOwnerInfo instead of returning it. 0 means the field was
     * replaced, a ServerUtils.checkResult code follows a non-200 status, and -1 follows an
     * exception. On any failure the previously stored value stays in place, because the assignment
     * only runs after readValue succeeds.
     */
    public int loadCarOwnerInfo(long carInfoId) {
        int rc;
        HttpRequest request = HttpRequest.post(trafficCarOwnerInfoUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("carinfoId", carInfoId);
            request.send(jobj.toString());
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|param:%s|rsp:%s", 
                    trafficCarOwnerInfoUrl, jobj.toString(),code));
            if(HttpURLConnection.HTTP_OK == code){
                SdkCore.getInstance().trafficMgr.carOwnerInfo = omapper.readValue(rbody, CarOwnerInfo.class);  
                rc = 0;
            }else{
                rc = ServerUtils.checkResult(rbody);
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
            rc = -1;
        }
        return rc;
    }
    
    /**
     * 生成订单
     */
    public List<ViolationOrderInfo> getOrdersForOwner(CarOwner carOwner, String[] violations, long ruleId) {
        // Creates orders for the given violations under a rule id. carOwner, its rule, its data
        // and data.carInfo must all be non-null. A null anywhere throws inside the try before
        // anything is sent, and the method returns null.
        List<ViolationOrderInfo> orderInfos = null;
        HttpRequest request = HttpRequest.post(trafficCreateOrderUrl);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("ruleId", ruleId);
            jobj.put("violation", StringUtils.join(violations));
            JSONObject carOwnerJson = new JSONObject();
            // Each owner field is copied only when its rule flag is above zero. For example,
            // ownerName flag 1 and ownerPhone flag 0 put ownerName into the body and leave the
            // ownerPhone key out entirely, rather than sending it empty.
            if(carOwner.rule.ownerName > 0)carOwnerJson.put("ownerName", carOwner.data.ownerName);
            if(carOwner.rule.ownerPhone > 0)carOwnerJson.put("ownerPhone", carOwner.data.ownerPhone);
            if(carOwner.rule.driverLicenceCard > 0)carOwnerJson.put("driverLicenceCard", carOwner.data.driverLicenceCard);
            if(carOwner.rule.ownerCard > 0)carOwnerJson.put("ownerCard", carOwner.data.ownerCard);
            if(carOwner.rule.driverLicenceFileNum > 0)carOwnerJson.put("driverLicenceFileNum", carOwner.data.driverLicenceFileNum);
            if(carOwner.rule.filePhone > 0)carOwnerJson.put("filePhone", carOwner.data.filePhone); 
            if(carOwner.rule.carRegisterNum > 0)carOwnerJson.put("carRegisterNum", carOwner.data.carRegisterNum);
            if(carOwner.rule.driverBarCode > 0)carOwnerJson.put("driverBarCode", carOwner.data.driverBarCode);
            if(carOwner.rule.driveBarCodeFileNum > 0)carOwnerJson.put("driveBarCodeFileNum", carOwner.data.driveBarCodeFileNum);
            if(carOwner.rule.drivingLicensePath > 0)carOwnerJson.put("drivingLicensePath", carOwner.data.drivingLicensePath);
            if(carOwner.rule.drivingSecondLicensePath > 0)carOwnerJson.put("drivingSecondLicensePath", carOwner.data.drivingSecondLicensePath);
            if(carOwner.rule.majorViolationPath > 0)carOwnerJson.put("majorViolationPath", carOwner.data.majorViolationPath);
            if(carOwner.rule.majorSecondViolationPath > 0)carOwnerJson.put("majorSecondViolationPath", carOwner.data.majorSecondViolationPath);
            if(carOwner.rule.frameNum > 0)carOwnerJson.put("frameNum", carOwner.data.frameNum);
            if(carOwner.rule.engineNum > 0)carOwnerJson.put("engineNum", carOwner.data.engineNum);
            // The car's id and plate are always sent, whatever the flags say. They are nested as
            // carInfo inside carOwnerInfo, which sits in the top-level body next to ruleId and the
            // joined violation string.
            JSONObject carInfoJson = new JSONObject();
            carInfoJson.put("id", carOwner.data.carInfo.id);
            carInfoJson.put("plate", carOwner.data.carInfo.plate);
            carOwnerJson.put("carInfo", carInfoJson);
            jobj.put("carOwnerInfo", carOwnerJson);
            request.send(jobj.toString());
            
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|rsp:%s|rbody:%s", trafficCreateOrderUrl, code, rbody));
            if(HttpURLConnection.HTTP_OK == code){
                // The 200 body is a bare array of the created orders. A non-200 status or a parse
                // failure returns null, so callers cannot tell from the result how far creation
                // got on the server.
                orderInfos = JsonUtils.parseObjectList(omapper, rbody, ArrayList.class, ViolationOrderInfo.class);
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
        }
        return orderInfos;
    }
    
    /**
     * Clears trafficMgr.favorableInfo first, so after any failure callers read null rather than an
     * earlier rule's data. On 200 the field holds the parsed FavorableInfo and 0 is returned;
     * otherwise -1.
     */
    public int loadFavorableInfo(int ruleId) {
        int rc;
        SdkCore.getInstance().trafficMgr.favorableInfo = null;
        // trafficRulesUrl is a format template, and the rule id is substituted into it; for
        // example, ruleId 7 fills its placeholder with 7. The log line below prints the template,
        // not this final address.
        String urlPath = String.format(trafficRulesUrl, Integer.valueOf(ruleId));
        HttpRequest request = HttpRequest.get(urlPath);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|rsp:%s|rbody:%s", trafficRulesUrl, code, rbody));
            if(HttpURLConnection.HTTP_OK == code){
                SdkCore.getInstance().trafficMgr.favorableInfo = omapper.readValue(rbody, FavorableInfo.class);
                rc = 0;
            }else{
                rc = -1;
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
            rc = -1;
        }
        return rc;
    }

    /**
     * Starts from an empty TrafficSupportArea but switches to null on a non-200 status or any
     * exception. That includes a response lacking either array, because optJSONArray then yields
     * null and length() throws inside the try.
     */
    public TrafficSupportArea getTrafficSupportArea(){
        TrafficSupportArea trafficSupportArea = new TrafficSupportArea();
        ArrayList<TrafficSupportArea.CommonCarBean> commonCarBeen = new ArrayList<>();
        ArrayList<TrafficSupportArea.NewCarBean> newCarBeen = new ArrayList<>();
        HttpRequest request = HttpRequest.get(String.format(trafficSupportAreaUrl));
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int code = request.code();
            String rbody = request.body();
            Logger.i("ViolationNao", String.format("url:%s|rsp:%s|rbody:%s", trafficSupportAreaUrl, code, rbody));
            if(HttpURLConnection.HTTP_OK == code){
                JSONObject jsonObject = new JSONObject(rbody);
                JSONArray commonCarArray = jsonObject.optJSONArray("commonCar");

                for (int c = 0; c < commonCarArray.length(); c++) {
                    // Each element must be a JSON object. Anything else fails the cast, and the
                    // whole result becomes null.
                    JSONObject object = (JSONObject) commonCarArray.get(c);
                    TrafficSupportArea.CommonCarBean commonCarBean = new TrafficSupportArea.CommonCarBean();
                    commonCarBean.setIsAll(object.optInt("isAll"));
                    commonCarBean.setName(object.optString("name"));
                    commonCarBean.setPrefix(object.optString("prefix"));
                    // citys may be absent, which leaves an empty list unless isAll adds letters.
                    // Each element is stored through toString, so numeric entries become their
                    // text.
                    JSONArray citysArray = object.optJSONArray("citys");
                    List<String> citys = new ArrayList<>();
                    if(citysArray != null){
                        for (int t = 0; t < citysArray.length(); t++) {
                            citys.add(citysArray.get(t).toString());
                        }
                    }
                    String[] englishAll = {"A", "B", "C", "D", "E", "F", "G",
                            "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S",
                            "T", "U", "V", "W", "X", "Y", "Z"};
                    // When isAll is 1, every letter is appended to whatever citys already holds,
                    // and duplicates are not removed. For example, citys ["B","A"] with isAll 1
                    // ends as A, A, B, B, C and so on to Z after sorting.
                    if(commonCarBean.getIsAll() == 1){
                        for (String s : englishAll) {
                            citys.add(s);
                        }
                    }
                    // Collections.sort uses natural String order, which compares char values. For
                    // example, "A1" sorts after "A" and before "B", and lowercase entries land
                    // after all capitals.
                    Collections.sort(citys);
                    commonCarBean.setCitys(citys);
                    commonCarBeen.add(commonCarBean);
                }
                trafficSupportArea.setCommonCar(commonCarBeen);
                JSONArray newCarArray = jsonObject.optJSONArray("newCar");
                // newCar entries take only isAll, name and prefix. Their citys is never read, and
                // isAll adds no letters to them.
                for (int c = 0; c < newCarArray.length(); c++) {
                    JSONObject object = (JSONObject) newCarArray.get(c);
                    TrafficSupportArea.NewCarBean newCarBean = new TrafficSupportArea.NewCarBean();
                    newCarBean.setIsAll(object.optInt("isAll"));
                    newCarBean.setName(object.optString("name"));
                    newCarBean.setPrefix(object.optString("prefix"));
                    newCarBeen.add(newCarBean);
                }
                trafficSupportArea.setNewCar(newCarBeen);
                Logger.i("ViolationNao", "mTrafficSupportArea:" + trafficSupportArea);
            }else{
                // Returning null rather than the partly built object makes a failed response
                // distinguishable from an empty area list.
                trafficSupportArea = null;
            }
        } catch (Exception e) {
            Logger.e("ViolationNao", e);
            trafficSupportArea = null;
        }
        return trafficSupportArea;
    }
}
