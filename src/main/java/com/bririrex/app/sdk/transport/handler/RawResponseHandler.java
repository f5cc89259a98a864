/*
 * Wraps a raw HTTP reply body in a JsonResponse. faultNo starts as 4114 for a non-200 status and 0
 * otherwise, and a non-empty body is then parsed as JSON.
 */
package com.bririrex.app.sdk.transport.handler;

import android.text.TextUtils;

import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/** 
 * 消息应答（HTTP Url请求）数据解析器，包装响应Response内容为JsonResponse对象
 */
public class RawResponseHandler implements ResponseHandler {
	
	@Override
	public Response parse(String data, int statusCode) {
		JsonResponse response = new JsonResponse();

		if (statusCode != HttpURLConnection.HTTP_OK) {
			Logger.error("VYRawRspHandler", "http getResponseCode():" + statusCode);
			// HTTP状态码非200
			response.faultNo = 4114;
		} else {
			response.faultNo = 0;
		}

		response.data = data;
		// json is never null in the result, so an empty or null body leaves it as an empty object.
		response.json = new JSONObject();
		if (!TextUtils.isEmpty(response.data)) {
			try {
				JSONObject json = new JSONObject(response.data);

				// A parsed body replaces the status-based faultNo with errcode, which is 0 when
				// absent, so a non-200 reply with a valid JSON body can end with faultNo 0.
				response.faultNo = json.optInt("errcode");
				String dataStr = json.optString("data");
				// When the body has a non-empty data member, that string is parsed as the json
				// result; otherwise the whole body object is used.
				if (!TextUtils.isEmpty(dataStr)) {
					response.json = new JSONObject(dataStr);
				} else {
					response.json = json;
				}
			} catch (Exception e) {
				// 应答内容解析失败
				response.faultNo = 4115;
				// If the body or its data string fails to parse as a JSON object, faultNo becomes
				// 4115 and json stays the empty object.
				Logger.exception("VYRawRspHandler", e);
			}
		}

		return response;  
    }
}
