/*
 * Fetches shops inside a latitude/longitude box from the shop GPS endpoint and parses the JSON
 * array into VShopLocation objects. The request is a GET that carries a JSON body and the cookie
 * from getCookie, and the URL, parameters, response code and body are logged under TAG.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import com.bririrex.app.sdk.bz.paiyouq.model.VShopLocation;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.service.BaseManager;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShopLocationApi extends BaseManager {
    private static final String TAG = "OTONao";

    /**
     * Sends the bounds as latitude_start and longitude_start from the max values, and latitude_end
     * and longitude_end from the min values, with num set to count. A 200 response is parsed with
     * omapper. Any other code goes to ServerUtils.checkResult, and if that returns, the method
     * returns null. Any exception inside the try, including one from checkResult, is logged and
     * rethrown wrapped in a new TransportException.
     */
    public List<VShopLocation> fetchNearbyShops(double maxLat, double maxLng, double minLat, double minLng, int count) throws TransportException {
        List<VShopLocation> tList = null;
        HttpRequest request = HttpRequest.get(ServerUrls.otoShopsGpsUrl);
        request.setContentType("application/json");
        request.header("Cookie", getCookie());
        try {
            JSONObject param = new JSONObject();
            param.put("latitude_start", maxLat);
            param.put("longitude_start", maxLng);
            param.put("latitude_end", minLat);
            param.put("longitude_end", minLng);
            param.put("num", count);
            request.setBody(param.toString());
            int rspCode = request.code();
            String rspBody = request.body();
            Logger.info(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s",ServerUrls.otoShopsGpsUrl, param.toString(),rspCode,rspBody));
            if (rspCode == 200) {
                tList = JsonUtils.parseObjectList(omapper, rspBody, ArrayList.class,VShopLocation.class);
            } else {
                ServerUtils.checkResult(rspBody);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            throw new TransportException(e);
        }
        return tList;
    }
}
