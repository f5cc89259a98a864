package com.bririrex.app.sdk.messages;

import com.bririrex.app.sdk.transport.message.XmlResponse;

import org.w3c.dom.NodeList;

/**
 * 读取 NVT 设备 XML 应答（&lt;Function&gt;&lt;Cmd/&gt;&lt;Status/&gt;&lt;Value/&gt;&lt;/Function&gt;）中的状态、值
 */
public class StatusParser {

    /**
     * 第一个 Status 的整数值；未解析出文档时保留原 faultNo，无 Status 为 0，非整数为 4116
     */
    public static int parseStatus(XmlResponse rsp) {
        if (rsp.document == null) {
            return rsp.faultNo;
        }
        String status = text(rsp, "Status");
        if (status == null) {
            return 0;
        }
        try {
            return Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            return 4116;
        }
    }

    /** 第一个 tag 元素的文本，没有为 null */
    public static String text(XmlResponse rsp, String tag) {
        if (rsp.document == null) {
            return null;
        }
        NodeList list = rsp.document.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }
}
