package com.bririrex.app.sdk.handlers;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.CommandProvider;
import com.bririrex.app.sdk.messages.StatusParser;
import com.bririrex.app.sdk.messages.WifiMsgCode;
import com.bririrex.app.sdk.service.ServiceFactory;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.XmlResponse;
import com.bririrex.app.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NVT 设备命令（custom=1&amp;cmd=NNNN&amp;par=值）：构建地址，读取 XML 应答的状态；
 * 设备的主动通知转成同义的 mail 消息交给同类别的处理器
 */
public class NvtDeviceMsgHandler implements CommandProvider {

    @Override
    public String getUrl(CameraCommand cmd) {
        return cmd.queryParams;
    }

    /** 参数值接在 par=/str= 之后：布尔为 1/0，无参数为空 */
    @Override
    public String getUrlWithParams(CameraCommand cmd, DelayedMessage req) {
        Object value = req.extra;
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
    }

    /** 应答的 Status 作为错误码；版本查询的版本号在 data 里，其它查询的 Value 放进 payload */
    @Override
    public void onResponse(CameraCommand cmd, Response rsp) {
        if (rsp.faultNo != 0 || !(rsp instanceof XmlResponse)) {
            return;
        }
        XmlResponse xml = (XmlResponse) rsp;
        if (cmd == CameraCommand.DEV_GET_VERSION) {
            if (rsp.config instanceof Device) {
                ((Device) rsp.config).version = rsp.data;
            }
            return;
        }
        rsp.faultNo = StatusParser.parseStatus(xml);
        String value = StatusParser.text(xml, "Value");
        if (value != null) {
            rsp.payload = value;
        }
    }

    @Override
    public void onMessage(Device device, Object msgData, JSONObject json) {
        if (!(msgData instanceof WifiMsgCode)) {
            return;
        }
        WifiMsgCode code = (WifiMsgCode) msgData;
        JSONObject msg = json != null ? json : new JSONObject();
        try {
            if (code.key != null) {
                msg.put(code.key, code.value);
            }
        } catch (JSONException e) {
            Logger.warn("NvtDeviceMsgHandler", "", e);
        }
        CommandProvider provider = ServiceFactory.getInstance().getService(code.flag, 0);
        if (provider != null) {
            provider.onMessage(device, code.msgType, msg);
        }
    }
}
