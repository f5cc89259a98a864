package com.bririrex.app.sdk.transport.message;

import com.bririrex.app.sdk.transport.http.DeviceInfo;

/** 
 * HTTP服务器地址
 */
public class HttpServerAddress extends ServerAddress {
    /**http协议**/
	public String scheme = "http";
    /**网络主机根路径**/
	public String path = DeviceInfo.DEFAULT_PATH;
}
