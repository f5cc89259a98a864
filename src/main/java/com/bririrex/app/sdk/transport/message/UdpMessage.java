/*
 * DelayedMessage for UDP that adds a source port, defaulting to TransportConstants.SOURCE_PORT;
 * the target address and port still come from the config.
 */
package com.bririrex.app.sdk.transport.message;

import com.bririrex.app.sdk.transport.config.TransportConstants;

/** 
 * 基于UDP协议传输的请求消息封装
 */
public class UdpMessage extends DelayedMessage{
    
    /**源端口**/
    public int sourcePort = TransportConstants.SOURCE_PORT;

    /** 
     * 构造方法
     * @param config
     */
    public UdpMessage(RequestConfig config) {
        super(config);
    }
}
