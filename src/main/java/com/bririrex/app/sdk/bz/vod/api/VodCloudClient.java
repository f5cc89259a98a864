/*
 * Wraps backend HTTP endpoints for cloud video accounts, device binding, SIM card management,
 * sharing and messaging as calls that each hand back a ValueHolder. Most methods follow one path:
 * they build a GET or POST on a URL from ServerUrls, mark it as JSON, attach the cookie from the
 * inherited getCookie(), optionally send a JSON body built with org.json, then read the status
 * code and the body. An HTTP 200 gives the body with status 0. Any other code, or an exception
 * thrown inside the try, is logged under the tag VodNao and gives a null value with status -1. The
 * only field is the Jackson mapper, so the methods need no call order among themselves.
 */
package com.bririrex.app.sdk.bz.vod.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.AppSdk;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.vod.model.CloudDevice;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseManager, whose getCookie() supplies the Cookie header value attached to almost every
 * request below.
 */
public class VodCloudClient extends BaseManager {
  /**
   * Jackson mapper used only by uploadDevices to turn each CloudDevice into JSON text; it is
   * created once per client and reused across calls.
   */
  private ObjectMapper mapper = JsonUtils.createMapper();

  /**
   * Posts the push id currently held by AppSdk's push manager. If getPushId() returns null,
   * org.json's put drops the key and the body sent is just {}. Success returns the raw response
   * body with status 0.
   */
  public ValueHolder<String> registerPushId() {
    // Request creation, content type and cookie header come before the try, so an exception from
    // them, including one from getCookie(), reaches the caller instead of becoming a -1 holder.
    HttpRequest request = HttpRequest.post(ServerUrls.termDevEditPushIdUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("pushId", AppSdk.getInstance().pushMgr.getPushId());
      request.send(obj.toString());
      // The status code is read before the body, and only exactly 200 counts as success, so other
      // 2xx codes such as 201 or 204 are reported as -1.
      int rcode = request.code();
      String rbody = request.body();
      // rbody + rcode joins the two with no separator, so a body of {} with code 200 is logged as
      // {}200.
      Logger.info("VodNao",
          String.format("url:%s|obj.toString()=%s|rsp:%s", ServerUrls.termDevEditPushIdUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 为用户开通云端视频账号，返回体带 cloudName/cloudPassword
   */
  public ValueHolder<String> registerUser(long userId) {
    // Sends the id as a JSON number, so 42 gives {"userId":42}; the response body is returned
    // untouched for the caller to parse.
    HttpRequest request = HttpRequest.post(ServerUrls.yaccountUserUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    try {
      JSONObject obj = new JSONObject();
      obj.put("userId", userId);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      // Only the status code is logged here, not the body, so the returned payload does not reach
      // the log from this method.
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.yaccountUserUrl, obj.toString(), rcode));
      return rcode == 200 ? new ValueHolder<>(rbody, 0) : new ValueHolder<String>(null, -1);
    } catch (Exception e) {
      Logger.error("VodNao", e);
      return new ValueHolder<>(null, -1);
    }
  }

  /***
   * 解绑设备
   */
  public ValueHolder<String> unbindCids(String[] cids) {
    // Copies the ids into a JSON array in their given order, keeping duplicates; for cids
    // {"a","b"} the body is {"cids":["a","b"]}.
    HttpRequest request = HttpRequest.post(ServerUrls.yaccountCameraUnbindUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONArray unBindAry = new JSONArray();
      // A null cids array throws here, inside the try, and so comes back as (null, -1); an empty
      // array sends {"cids":[]}.
      for (int i = 0; i < cids.length; i++) {
        unBindAry.put(cids[i]);
      }
      JSONObject obj = new JSONObject();
      obj.put("cids", unBindAry);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao",
          String.format("url:%s|unBindAry.toString():%s|rsp:%s", ServerUrls.yaccountCameraUnbindUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 删除服务器指定UUID的设备
   */
  public ValueHolder<String> fetchDevicesByUuids(String[] uuids) {
    // Posts to termDevDeleteDevsUrl and wraps each uuid in its own object, so {"u1","u2"} becomes
    // {"uuids":[{"uuid":"u1"},{"uuid":"u2"}]}.
    HttpRequest request = HttpRequest.post(ServerUrls.termDevDeleteDevsUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      JSONArray array = new JSONArray();
      for (int i = 0; i < uuids.length; i++) {
        JSONObject temp = new JSONObject();
        temp.put("uuid", uuids[i]);
        array.put(temp);
      }
      obj.put("uuids", array);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      // The third format slot gets a prebuilt string with rbody and rcode labels, so this log
      // shows the two separately instead of run together as in the rbody + rcode form.
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.termDevDeleteDevsUrl, obj.toString(),
          "  rbody:" + rbody + "  rcode:" + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /**
   * Builds the same {"uuids":[{"uuid":...}]} body as fetchDevicesByUuids but posts it to
   * termDevAuthorizationUrl. A null array fails inside the try and gives (null, -1).
   */
  public ValueHolder<String> removeDevicesByUuids(String[] uuids) {
    HttpRequest request = HttpRequest.post(ServerUrls.termDevAuthorizationUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      JSONArray array = new JSONArray();
      for (int i = 0; i < uuids.length; i++) {
        JSONObject temp = new JSONObject();
        temp.put("uuid", uuids[i]);
        array.put(temp);
      }
      obj.put("uuids", array);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.termDevAuthorizationUrl, obj.toString(),
          "  rbody:" + rbody + "  rcode:" + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 上传设备到服务器
   */
  public ValueHolder<String> uploadDevices(long userId, List<CloudDevice> devices) {
    // Posts {"userId": n, "devList": [...]} and leaves out entries whose isInvalidData() is true.
    // A list of three with one invalid sends two, and an empty or all-invalid list still sends an
    // empty devList.
    HttpRequest request = HttpRequest.post(ServerUrls.termDevBindDevsUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("userId", userId);
      JSONArray devList = new JSONArray();
      for (int i = 0; i < devices.size(); i++) {
        CloudDevice cDevice = devices.get(i);
        // A null element in devices throws here and aborts the whole upload as (null, -1); it is
        // not skipped.
        if(cDevice.isInvalidData())
          continue;
        // Jackson writes the device as JSON text and org.json parses it back so it nests as an
        // object; putting the raw string would embed it as a quoted string. A serialization
        // failure on any device aborts the whole request.
        JSONObject temp = new JSONObject(mapper.writeValueAsString(cDevice));
        devList.put(temp);
      }
      obj.put("devList", devList);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|userId:%s|rsp:%s", ServerUrls.termDevBindDevsUrl, userId,
          "  rbody:" + rbody + "  rcode:" + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 通过UUID查询单个设备信息
   */
  public ValueHolder<String> queryDeviceByUuid(String requestData) {
    // Posts {"uuid": requestData} to termDevCheckAuthorityUrl. A null requestData makes put drop
    // the key, so the body becomes {}.
    HttpRequest request = HttpRequest.post(ServerUrls.termDevCheckAuthorityUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("uuid", requestData);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.termDevCheckAuthorityUrl, obj.toString(),
          "  rbody:" + rbody + "  rcode:" + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /**
   * GET with no body: requestData is put into the yaccountListEventFlowUrl template by
   * String.format. It is not URL-encoded here, so it must already be in the form the URL needs.
   */
  public ValueHolder<String> getByPathId(String requestData) {
    // String.format runs outside the try, so a template with more specifiers than arguments throws
    // MissingFormatArgumentException straight to the caller.
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountListEventFlowUrl, requestData));
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      // With no send call, the parameters travel only in the URL; the content type is set even
      // though no body is supplied.
      int rcode = request.code();
      String rbody = request.body();
      // The URL is formatted again for the log and matches the requested one, because both use the
      // same template and argument.
      Logger.info("VodNao", String.format("url:%s|rsp:%s", String.format(ServerUrls.yaccountListEventFlowUrl, requestData), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 获取用户下设备列表，需要登录授权
   */
  public ValueHolder<String> getUserDeviceList(long userId) {
    // GET with no body and no arguments to the template; the device list comes back as raw text
    // for the caller to parse.
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.termDevQueryUserDevsUrl));
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|rsp:%s", String.format(ServerUrls.termDevQueryUserDevsUrl, userId), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 七牛通话取流接口
   */
  public ValueHolder<String> fetchCloudInfo(String requestData) {
    // GET whose only parameter is requestData formatted into yaccountQiniuLiveUrl; on 200 the
    // caller receives the body unparsed.
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountQiniuLiveUrl, requestData));
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|rsp:%s", String.format(ServerUrls.yaccountQiniuLiveUrl, requestData), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 首次激活
   */
  public ValueHolder<String> simFirstAction(Device device) {
    // Reads the ICCID from device.simCardParamInfo.simCcid and the uuid from device.devUuid. A
    // null device or a null simCardParamInfo throws inside the try and returns (null, -1).
    HttpRequest request = HttpRequest.post(ServerUrls.simFirstActionUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", device.simCardParamInfo.simCcid);
      // targetValue is the fixed string ACTIVATED_NAME, and activateSim sends an identical body,
      // so the two differ only in the URL they post to.
      obj.put("targetValue", "ACTIVATED_NAME");
      obj.put("uuid", device.devUuid);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.simFirstActionUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 通过ICCID查询流量卡明细信息
   */
  public ValueHolder<String> queryCardByIccid(String requestData) {
    // Posts {"iccid": requestData}; a null ICCID drops the key, so the server receives {}.
    HttpRequest request = HttpRequest.post(ServerUrls.simQueryFlowMainUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", requestData);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.simQueryFlowMainUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }

    return rst;
  }

  /***
   * 查询用户套餐用量
   */
  public ValueHolder<String> getAccountInfo() {
    // String.format with no arguments gives the template back unchanged only if it holds no
    // specifiers. A %s in it would throw MissingFormatArgumentException before the try.
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.simQueryLimitFlowUrl));
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|rsp:%s", String.format(ServerUrls.simQueryLimitFlowUrl), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * SIM卡激活
   */
  public ValueHolder<String> activateSim(Device device) {
    // Same body shape as simFirstAction, with iccid, targetValue ACTIVATED_NAME and uuid, posted
    // to simActivationUrl.
    HttpRequest request = HttpRequest.post(ServerUrls.simActivationUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", device.simCardParamInfo.simCcid);
      obj.put("targetValue", "ACTIVATED_NAME");
      obj.put("uuid", device.devUuid);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|params:%s|rsp:%s", ServerUrls.simActivationUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * SIM卡停权
   */
  public ValueHolder<String> deactivateSim(Device device) {
    // Posts only the ICCID and a statusFlag; unlike activateSim, the device uuid is not sent.
    HttpRequest request = HttpRequest.post(ServerUrls.simChangeToDeactiveUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", device.simCardParamInfo.simCcid);
      // statusFlag is the fixed integer 3, written as a JSON number.
      obj.put("statusFlag", 3);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao",
          String.format("url:%s|unBindAry.toString():%s|rsp:%s", ServerUrls.simChangeToDeactiveUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 查询当月流量
   */
  public ValueHolder<String> queryCardsByPage(String iccid, int page) {
    // Posts {"iccid": iccid, "page": page} with page as a JSON number. No range check is made, so
    // 0 or negative values go to the server as given.
    HttpRequest request = HttpRequest.post(ServerUrls.simPerMonthFlowUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", iccid);
      obj.put("page", page);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.simPerMonthFlowUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }

    return rst;
  }

  /***
   * 获取推荐套餐列表
   */
  public ValueHolder<String> getCardList() {
    // POST with no send call, so this code supplies no JSON body even though the content type is
    // set; the server gets the URL and cookie.
    HttpRequest request = HttpRequest.post(ServerUrls.simQueryDiscountUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|rsp:%s", ServerUrls.simQueryDiscountUrl, rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 获取套餐流量包
   */
  public ValueHolder<String> queryTrafficByIccid(String requestData) {
    // Posts {"iccid": requestData} to simPurchasedRatePlanUrl and returns the raw reply on 200.
    HttpRequest request = HttpRequest.post(ServerUrls.simPurchasedRatePlanUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", requestData);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.simPurchasedRatePlanUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }

    return rst;
  }

  /***
   * 套餐变更
   */
  public ValueHolder<String> changeRatePlan(HashMap<String, String> params) {
    // Only the iccid and ratePlanCode entries of params are read, and other keys are ignored. A
    // missing key yields null, which put drops, so {iccid=89} alone sends {"iccid":"89"}. A null
    // params map throws inside the try and gives (null, -1).
    HttpRequest request = HttpRequest.post(ServerUrls.simCreateOrderUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", params.get("iccid"));
      obj.put("ratePlanCode", params.get("ratePlanCode"));
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.simCreateOrderUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 查询套餐变更状态
   */
  public ValueHolder<String> queryTradeStatus(String requestData) {
    // Posts {"tradeId": requestData}; the id goes out as a JSON string even if it looks numeric.
    HttpRequest request = HttpRequest.post(ServerUrls.simOrderEnsureUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("tradeId", requestData);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.simOrderEnsureUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }

    return rst;
  }

  /***
   * 套餐切换
   */
  public ValueHolder<String> setRatePlanType(String iccid, int ratePlanType) {
    // ratePlanType goes out as a JSON number next to the ICCID string and is passed through
    // without validation.
    HttpRequest request = HttpRequest.post(ServerUrls.simSalesRatePlanUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", iccid);
      obj.put("ratePlanType", ratePlanType);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.simSalesRatePlanUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 查询SIM卡状态
   */
  public ValueHolder<String> checkSimStatus(Device device) {
    // Sends only the device's ICCID. As in the other Device-based calls, a device without
    // simCardParamInfo fails inside the try and returns (null, -1).
    HttpRequest request = HttpRequest.post(ServerUrls.simCheckStatusUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", device.simCardParamInfo.simCcid);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.simCheckStatusUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /**
   * 通过ICCID查询SIM卡历史流量
   */
  public ValueHolder<String> querySimEvent(Device device) {
    // Same single-field {"iccid"} body as checkSimStatus, posted to simQueryEventUrl.
    HttpRequest request = HttpRequest.post(ServerUrls.simQueryEventUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", device.simCardParamInfo.simCcid);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.simQueryEventUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /**
   * id and type are formatted into yaccountCameraPublicStatusUrl in that order. String.format
   * ignores surplus arguments, but it throws outside the try if the template has more than two
   * specifiers or if a %d slot receives the String id.
   */
  public ValueHolder<String> getPageByIdAndType(String id, int type) {
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountCameraPublicStatusUrl, id, type));
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao",
          String.format("url:%s|rsp:%s", String.format(ServerUrls.yaccountCameraPublicStatusUrl, id, type), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  public ValueHolder<String> getDeviceInfo(VodDevice device) {
    return null;
  }

  /***
   * 查询历史统计
   */
  public ValueHolder<String> queryFlowRecord(String uuid) {
    // GET with uuid in the yaccountTotalWatchersUrl template; unlike the other requests, no Cookie
    // header is attached, so the server receives only the URL.
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountTotalWatchersUrl, uuid));
    request.contentType("application/json");
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|rsp:%s", String.format(ServerUrls.yaccountTotalWatchersUrl, uuid), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 查询订单详细信息
   */
  public ValueHolder<String> queryOrderDetail(String order) {
    // GET that puts order into yaccountLivePersonsUrl as is, without encoding, and returns the
    // body unparsed.
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountLivePersonsUrl, order));
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|rsp:%s", String.format(ServerUrls.yaccountLivePersonsUrl, order), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 获取历史GPS轨迹
   */
  public ValueHolder<String> queryGpsTrack(VLatLng start, VLatLng end, int num) {
    // Posts the two points as four separate fields plus num. For example, start (30.1, 120.2), end
    // (30.5, 120.6) and num 10 give latitude_start 30.1, longitude_start 120.2, latitude_end 30.5,
    // longitude_end 120.6 and num 10.
    HttpRequest request = HttpRequest.post(ServerUrls.yaccountGpsUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("latitude_start", start.latitude);
      obj.put("longitude_start", start.longitude);
      obj.put("latitude_end", end.latitude);
      obj.put("longitude_end", end.longitude);
      obj.put("num", num);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      // This log line records the body but not the status code.
      Logger.info("VodNao", String.format("url:%s|param:%s|rsp:%s", ServerUrls.yaccountGpsUrl, obj.toString(), rbody));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 获取云端录制文件
   */
  public ValueHolder<String> queryPlaybackByCid(String cid) {
    // GET with cid formatted into yaccountLiveUrl; the reply body is returned unparsed for the
    // caller to read.
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountLiveUrl, cid));
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|rsp:%s", String.format(ServerUrls.yaccountLiveUrl, cid), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 获取分享链接
   */
  public ValueHolder<String> queryShareInfo(String cid) {
    // GET with cid in yaccountCameraSfOrSpUrl; returns the body as text on 200, or (null, -1) for
    // any other code.
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountCameraSfOrSpUrl, cid));
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|rsp:%s", String.format(ServerUrls.yaccountCameraSfOrSpUrl, cid), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 发送短信控制指令
   */
  public ValueHolder<String> sendControlCommand(String iccid, String uuid, int actionType, String content) {
    // Posts all four arguments as given: iccid, uuid and content as strings, actionType as a
    // number. A null string argument drops its key from the body instead of sending JSON null.
    HttpRequest request = HttpRequest.post(ServerUrls.simSendSmsUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("iccid", iccid);
      obj.put("uuid", uuid);
      obj.put("actionType", actionType);
      obj.put("content", content);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|parm:%s|rsp:%s", ServerUrls.simSendSmsUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 下载文件
   */
  public void downloadFile(String url, String path, TransferListener listener) {
    // Returns nothing and reports nothing itself. Progress and outcome reach the caller only
    // through listener, and an exception from download is logged and swallowed, so no failure
    // reaches the caller by return or throw.
    HttpDownloader downloader = new HttpDownloader();
    // path is wrapped as given; no parent directories are created and no existing file is checked
    // here.
    File tmpFile = new File(path);
    try {
      downloader.download(url, tmpFile, listener, false);
    } catch (Exception e) {
      Logger.error("VodNao", e);
    }
  }

  /***
   * 通过UUID查询设备在线状态
   */
  public ValueHolder<String> queryDeviceStatusByUuid(String uuid) {
    // Posts {"uuid": uuid} to simDeviceOnlineUrl; the caller must parse the online state from the
    // returned body.
    HttpRequest request = HttpRequest.post(ServerUrls.simDeviceOnlineUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("uuid", uuid);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|parm:%s|rsp:%s", ServerUrls.simDeviceOnlineUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 点击分享时统计分享信息
   */
  public ValueHolder<String> updateShareStatus(String cid, String shareUrl, int status) {
    // Posts cid, shareUrl and status together, so cid c1 with status 1 gives
    // {"cid":"c1","shareUrl":...,"status":1}; status is a JSON number with no range check.
    HttpRequest request = HttpRequest.post(ServerUrls.yaccountCameraShareStatusUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      JSONObject obj = new JSONObject();
      obj.put("cid", cid);
      obj.put("shareUrl", shareUrl);
      obj.put("status", status);
      request.send(obj.toString());
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|parm:%s|rsp:%s", ServerUrls.yaccountCameraShareStatusUrl, obj.toString(), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 获取分享链接列表
   */
  public ValueHolder<String> queryShareList(String cid) {
    // GET with cid formatted into yaccountCheckHeartUrl; returns the raw body on 200.
    HttpRequest request = HttpRequest.get(String.format(ServerUrls.yaccountCheckHeartUrl, cid));
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|rsp:%s", String.format(ServerUrls.yaccountCheckHeartUrl, cid), rbody + rcode));
      if (rcode == 200) {
        rst = new ValueHolder<>(rbody, 0);
      } else {
        rst = new ValueHolder<>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<>(null, -1);
    }
    return rst;
  }

  /***
   * 发送消息
   */
  public ValueHolder<String> sendRawMessage(String msgbody) {
    // msgbody is sent verbatim as the request body, with no JSON building or validation, so its
    // format is entirely the caller's responsibility.
    HttpRequest request = HttpRequest.post(ServerUrls.yaccountSendMsgUrl);
    request.contentType("application/json");
    request.header("Cookie", getCookie());
    ValueHolder<String> rst;
    try {
      request.send(msgbody);
      int rcode = request.code();
      String rbody = request.body();
      Logger.info("VodNao", String.format("url:%s|msg:%s|rsp:%s", ServerUrls.yaccountSendMsgUrl, msgbody, rbody + rcode));
      if (rcode == 200) {
        // Success carries a null value instead of the response body, so callers can only check the
        // 0 or -1 status from this method.
        rst = new ValueHolder<String>(null, 0);
      } else {
        rst = new ValueHolder<String>(null, -1);
      }
    } catch (Exception e) {
      Logger.error("VodNao", e);
      rst = new ValueHolder<String>(null, -1);
    }
    return rst;
  }
}
