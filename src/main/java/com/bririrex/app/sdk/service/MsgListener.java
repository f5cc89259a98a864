package com.bririrex.app.sdk.service;

/**
 * 消息监听者
 */
public interface MsgListener {

    /**
     * 收到消息
     *
     * @param msgID   消息ID
     * @param msgData 消息数据
     * @return 已处理本消息
     */
    boolean onMessage(int msgID, Object msgData);
}
