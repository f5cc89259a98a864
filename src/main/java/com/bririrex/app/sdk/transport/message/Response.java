/*
 * Base transport result. faultNo 0 means success, and data holds the raw string, alongside a
 * payload object and the request config.
 */
package com.bririrex.app.sdk.transport.message;

/** 
 * 传输链路层响应结果上下文对象
 */
public class Response {
	/** 错误码，0标识正常 **/
	public int faultNo = 0;
	/** 返回结果的原串 **/
	public String data = "";
    
	/** 业务对象 **/
	public Object payload;
	/** 应用请求配置信息 **/
	public RequestConfig config;

	
	@Override
    public String toString() {
	    return "faultNo:" + this.faultNo + ",data:" + data;
    }
	
	
	
}
