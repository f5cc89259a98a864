/*
 * Outgoing message for a DelayQueue. The constructor takes the target address and port from the
 * RequestConfig, and toBytes encodes the body. getDelay returns zero and compareTo always returns
 * 0, so every queued message is available at once.
 */
package com.bririrex.app.sdk.transport.message;

import java.net.InetAddress;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/** 
 * 消息内容封装类，主要用于UDP协议消息封装
 */
public class DelayedMessage implements Delayed {
    
    /** 消息内容 **/
    public String body;
    protected int delayMillis = 0;
    
    public String label;
    public Object tag;
    public Object extra;

    /**发送message的远程主机 **/
    public InetAddress address;
    /**远程主机开放端口 **/
    public int port;

    /**消息的应用请求配置属性 **/
    public RequestConfig config;

    /** 
     * 构造方法
     * @param config 消息的应用请求配置属性，详见{@link RequestConfig}
     */
    public DelayedMessage(RequestConfig config){
        this.config = config;
        // config must not be null; address is whatever getLocalAddress returns, which is null
        // unless the config's localAddress was assigned.
        this.address = this.config.getLocalAddress();
        this.port = this.config.defaultPort;
    }
    
    public byte[] toBytes() {
        // Encodes with the platform default charset; a null body gives an empty array.
        return body != null ? body.getBytes() : new byte[0];
    }
    
    @Override
    public long getDelay(TimeUnit unit) {
        return 0;
    }

    @Override
    public int compareTo(Delayed o) {
        return compareDelay(o);
    }

    /** 
     * 比较延时，始终返回0
     */
    public int compareDelay(Delayed delayed) {
        return 0;
    }

}
