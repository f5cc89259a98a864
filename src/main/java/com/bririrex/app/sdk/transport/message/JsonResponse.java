/*
 * Response subclass that holds the parsed JSONObject.
 */
package com.bririrex.app.sdk.transport.message;

import org.json.JSONObject;

/** 
 * Json格式的响应结果
 */
public class JsonResponse extends Response {
	
	/** Json格式的报文对象 **/
	public JSONObject json;

	@Override
    public String toString() {
        // json must be set first, or this throws NullPointerException.
        return "faultNo:" + this.faultNo + ",json:" + json.toString();
    }
}
