/*
 * Per-request settings: host name, local port and address, default and fallback ports, session id
 * and response type.
 */
package com.bririrex.app.sdk.transport.message;

import com.bririrex.app.sdk.transport.config.TransportConstants;

import java.net.InetAddress;

/** 
 * 请求配置
 */
public class RequestConfig {
	
	/**域名**/
	public String hostName;
	/**端口**/
	public int localPort = 0;
	/**远程主机**/
	protected InetAddress localAddress = null;
	/**默认端口号**/
	public int defaultPort = TransportConstants.DEFAULT_PORT;
	/**回退端口**/
	public int fallbackPort = TransportConstants.FALLBACK_PORT;
	/**会话id，HTTP命令带在请求头**/
	public String sessionId = "";
	/**应答解析类型：0 JSON，1 XML**/
	public int responseType = 0;
	  	
	
	/**
	 * Returns the protected localAddress, which starts as null; DelayedMessage uses it as its send
	 * address.
	 */
	public InetAddress getLocalAddress() {
	    return localAddress;
	}
}
