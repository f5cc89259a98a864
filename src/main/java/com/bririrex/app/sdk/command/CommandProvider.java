package com.bririrex.app.sdk.command;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;

import org.json.JSONObject;

/**
 * 指令协议提供者
 *
 */
public interface CommandProvider {

    /**
     * 取对应的url
     */
    String getUrl(CameraCommand command);

    /**
     * 取带参url
     */
    String getUrlWithParams(CameraCommand command, DelayedMessage dMessage);

    /**
     * 响应的通用处理
     */
    void onResponse(CameraCommand command, Response rsp);

    /**
     * 收到消息的通用处理
     */
    void onMessage(Device device, Object msgData, JSONObject json);
}
