package com.bririrex.app.sdk.transport.message;

/** 
 * 服务配置信息的上下文信息
 */
public class ServerAddress {
	/** 传输的远程主机地址 **/
    public String host;
	/** 传输的远程主机对外端口 **/
	public int port;

}
