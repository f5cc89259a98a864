/*
 * Posts one JSON request to the static resource endpoint, sending the device IMEI, a client type
 * and a resource type. It then turns the reply into a ResourceModel inside a ValueHolder. The
 * holder's code tells callers how the call went: 0 when the reply parsed, -3 for a non-200 status,
 * and -1 for any exception. A server-side error_code is not mapped to a holder code; it is stored
 * on the model.
 */
package com.bririrex.app.sdk.bz.resmgr.query;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.resmgr.model.ResourceModel;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import org.json.JSONObject;

/**
 * @Description: 静态资源请求
 */
public class ResourceQuery extends BaseManager {
    
    private static final String TAG         = ResourceQuery.class.getSimpleName();
    
    public ValueHolder<ResourceModel> queryResource() {
        HttpRequest httpConn = HttpRequest.post(ServerUrls.resourceGetUrl);
        // The body is sent as a JSON string, so the request declares that content type.
        httpConn.contentType("application/json");
        try {
            JSONObject json = new JSONObject();
            json.put("imei", SdkCore.getInstance().phoneMgr.loadImei());
            // clientType goes out as the string "1", but resourceType goes out as the number 1.
            json.put("clientType", "1");
            json.put("resourceType", 1);
            httpConn.send(json.toString());
            int rCode = httpConn.code();
            String rbody = httpConn.body();
            Logger.debug(
                    TAG,
                    String.format("url:%s|rsp:%s",
                            ServerUrls.resourceGetUrl,  " rbody:" + rbody + " rcode:" + rCode));
            // Any status other than exactly 200 returns no model with code -3, before the body is
            // parsed.
            if (rCode != 200) {
                return new ValueHolder<ResourceModel>(null, -3);
            }
            // 解析数据
            JSONObject object = new JSONObject(rbody);
            ResourceModel resourceModel = new ResourceModel();
            // A missing error_code reads as 0 and is treated as success.
            resourceModel.errorCode = object.optInt("error_code");
            // On a nonzero error_code the model is still returned with code 0, holding only
            // errorCode, so callers must check errorCode themselves.
            if (resourceModel.errorCode == 0) {
                // error_info is read as text and parsed again, so it works whether the server
                // sends an object or a JSON string; if it is missing, the empty text fails to
                // parse and the catch returns -1.
                JSONObject errorInfo = new JSONObject(object.optString("error_info"));
                resourceModel.resourceStatus = errorInfo.optInt("resourceStatus");
                resourceModel.resourceType = errorInfo.optInt("resourceType");
                resourceModel.clientType = errorInfo.optInt("clientType");
                resourceModel.md5 = errorInfo.optString("md5");
                resourceModel.url = errorInfo.optString("url");
                resourceModel.uploadTime = errorInfo.optLong("uploadTime");
                resourceModel.startTime = errorInfo.optLong("startTime");
                resourceModel.endTime = errorInfo.optLong("endTime");
                String remark = errorInfo.optString("remark");
                // remark is optional and, when present, must itself hold JSON text; an empty
                // remark leaves the version and color fields unset.
                if (!StringUtils.isEmpty(remark)) {
                    JSONObject remarkJson = new JSONObject(remark);
                    resourceModel.androidMinVersion = remarkJson.optString("androidMinVersion");
                    resourceModel.iosMinVersion = remarkJson.optString("iosMinVersion");
                    resourceModel.color = remarkJson.optString("color");
                }
            }
            Logger.debug(TAG, "queryResource resourceModel = " + resourceModel);
            return new ValueHolder<ResourceModel>(resourceModel, 0);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            return new ValueHolder<ResourceModel>(null, -1);
        }
    }
}
