package com.bririrex.app.sdk.transport.handler;

import com.bririrex.app.sdk.transport.message.Response;

/** 
 * 消息应答（URI请求）基础数据解析器
 */
public interface ResponseHandler {
    
    /** 
     * 处理响应数据
     */
    public Response parse(String data, int statusCode);
    
}
