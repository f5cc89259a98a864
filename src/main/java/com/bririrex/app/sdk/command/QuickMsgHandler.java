/*
 * Handles data arriving on the quick channel. Each packet is decoded as UTF-8, split on NUL
 * characters into JSON messages, and reordered so that event-occurred and gsensor messages come
 * first. Each message is then dispatched to a MailMsgHandler along with the bound device.
 * onReceive is synchronized because every call reuses one queue.
 */
package com.bririrex.app.sdk.command;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.mail.message.MailMsgHandler;
import com.bririrex.app.sdk.mail.message.MailMsgType;
import com.bririrex.app.sdk.transport.MessageListener;
import com.bririrex.app.sdk.utils.Logger;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * 快速消息处理器
 */
public class QuickMsgHandler implements MessageListener {
    /**
     * A NUL separator. String.split drops trailing empty pieces, so a trailing NUL adds nothing,
     * but two NULs in a row produce an empty piece, which fails to parse and is logged and
     * skipped.
     */
    private static final String DELIMITER = new String(new byte[] { 0x00 });
    private LinkedList<JSONObject> msgQueue = new LinkedList<JSONObject>();
    private Device device;
    private MailMsgHandler dispatcher;

    public QuickMsgHandler(Device device) {
        this.device = device;
        dispatcher = new MailMsgHandler();
    }

    @Override
    public void onStopped(int state) {

    }

    @Override
    public synchronized void onReceive(byte[] data, int len) {
        String[] buffs = null;
        String s = null;
        try {
            // 快速通道统一发送UTF-8数据
            s = new String(data, 0, len, "UTF-8");
            buffs = s.split(DELIMITER);
        } catch (Exception e) {
            Logger.error("QuickMsgHandler", e);
            return;
        }

        // Cleared on each call, so the queue holds only this packet's messages.
        msgQueue.clear();
        JSONObject json;
        for (String buff : buffs) {
            try {
                // 将字符串封装为JSONObject
                json = new JSONObject(buff);
                String msgId = json.getString("msgid");
                // 重要消息直接添加
                if (msgId.equals(MailMsgType.MSG_EventOccured.msgId)) {
                    Logger.info("QuickMsgHandler", json.toString());
                    // Inserting at the head means later priority messages jump ahead of earlier
                    // ones: event A followed by gsensor B is dispatched as B, then A, then any
                    // ordinary messages in arrival order.
                    msgQueue.add(0, json);
                    continue;
                }
                // gsensor优先取
                if (msgId.equals(MailMsgType.MSG_GsensorData.msgId)) {
                    msgQueue.add(0, json);
                    continue;
                }
                msgQueue.add(json);
            } catch (Exception e) {
                Logger.warn("QuickMsgHandler", "buff less than msgData!!!!!  " + buff, e);
                continue;
            }
        }

        // 派发消息
        for (JSONObject msg : msgQueue) {
            // Dispatch errors are swallowed so that one bad message does not stop the rest.
            try {
                dispatcher.dispatchMessage(msg, device);
            } catch (Exception e) {
                continue;
            }
        }
    }

}
