/*
 * Sends one CameraCommand to a device synchronously and returns the Response. execute uses the
 * given CommandProvider, or else looks one up by the command's group and the device port.
 * doExecute has the provider build the URL and body on a UdpMessage and sends it over the
 * primary-channel transport. Afterwards a session fault is reported to the device manager, the
 * provider post-processes the response, and calls to local devices pause for 100 ms.
 */
package com.bririrex.app.sdk.command;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.ServiceFactory;
import com.bririrex.app.sdk.transport.Downloader;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.UdpMessage;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

/**
 * 摄像机远程操作类
 * 
 */
public class RemoteOptor {

    public static Response execute(Device device, CameraCommand cmd, Object data) {
        return execute(device, cmd, data, null);
    }

    public static Response execute(Device device, CameraCommand cmd, Object data, CommandProvider extra) {
        // With no device, the call returns a Response with faultNo -1 without consulting any
        // provider.
        if (device == null) {
            Response rsp = new Response();
            rsp.faultNo = -1;
            return rsp;
        }

        UdpMessage message = new UdpMessage(device);
        message.tag = cmd;
        // 取命令提供者
        CommandProvider provider = extra;
        if (provider == null) {
            provider = ServiceFactory.getInstance().getService(cmd.group, device.localPort);
        }
        // 执行指令
        Response rsp = null;
        try {
            // Any exception here becomes faultNo 4117, and the call returns at once, skipping
            // onResponse and the pause.
            rsp = doExecute(device.getTransport(Device.primaryChannel), provider, message, data);
        } catch (Exception e2) {
            Logger.error("RemoteOptor", e2);
            rsp = new Response();
            rsp.faultNo = 4117;
            return rsp;
        }
        rsp.config = device;
        // 设置数据会话失效
        if (rsp.faultNo == 1996488773 && SdkCore.getInstance().deviceMgr != null) {
            Logger.info("RemoteOptor", "session错误");
            SdkCore.getInstance().deviceMgr.handleSessionError(device, 0, false);
        }
        // 对该次响应做处理
        try {
            provider.onResponse(cmd, rsp);
        } catch (Throwable e) {
            Logger.error("RemoteOptor", e);
        }
        // 需要暂停
        if(!DeviceUtils.isRemote(device)) {
            // Only non-remote devices pause, which adds 100 ms to every local command.
            TimeUtils.sleep(100L);
        }
        return rsp;
    }

    private static Response doExecute(Downloader transport, CommandProvider provider, UdpMessage message, Object data) {
        // 构建带参数url的url
        String url = provider.getUrl((CameraCommand) message.tag);
        // An empty URL yields a blank Response without sending anything; execute still runs its
        // post-processing on it.
        if(StringUtils.isEmpty(url)) {
            return new Response();
        }
        message.label = url;
        message.sourcePort = ServiceFactory.getInstance().getPort(message.config.localPort);
        message.extra = data;
        // 构建响应的请求参数
        String paramUrl = provider.getUrlWithParams((CameraCommand) message.tag, message);
        message.body = paramUrl;
        // 获取响应数据
        return transport.send(message);
    }

}
