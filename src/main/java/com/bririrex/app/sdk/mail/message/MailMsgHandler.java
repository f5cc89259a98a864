/*
 * Turns a camera command response into per-message service callbacks. onResponse checks the fault
 * number first. For a JSON response it reads the "msg" array, puts event messages ahead of the
 * others in a shared queue and hands each entry to dispatchMessage. dispatchMessage parses the
 * entry's "data" string as JSON and resolves its MailMsgType. It then calls the service registered
 * for that type's category and the request's local port, treating the request config as the
 * Device.
 */
package com.bririrex.app.sdk.mail.message;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.CommandProvider;
import com.bririrex.app.sdk.service.ServiceFactory;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.RequestConfig;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mail 消息包处理器
 */
public class MailMsgHandler implements CommandProvider {

    /**
     * Reused across responses and cleared at the start of each one.
     */
    private LinkedList<JSONObject> messageQueue = new LinkedList<>();

    @Override
    public void onResponse(CameraCommand command, Response resp) {

        if (resp.faultNo != 0) {
            Logger.d("MailMsgHandler", "faultNo:" + resp.faultNo);
            // Only these two fault numbers stop loading on the device; any other fault is just
            // logged.
            if (resp.faultNo == 1996488770
                    || resp.faultNo == 1996488765) {
                ((Device) resp.config).keepLoading = false;
            }
        } else if (resp instanceof JsonResponse) {
            JSONObject resultJson = ((JsonResponse) resp).json;
            try {
                messageQueue.clear();
                JSONArray arrary = resultJson.getJSONArray("msg");
                for (int i = 0; i < arrary.length(); i++) {
                    JSONObject mJson = arrary.getJSONObject(i);
                    // event 事件优先分发
                    if (mJson.getString("msgid").equals(MailMsgType.MSG_EventOccured.msgId)) {
                        // Inserting each event at the head reverses event order: events E1 and E2
                        // plus another message O give the queue E2, E1, O.
                        messageQueue.add(0, mJson);
                    } else {
                        messageQueue.add(mJson);
                    }
                }
                for (JSONObject queueMsg : messageQueue)
                    dispatchMessage(queueMsg, resp.config);
            } catch (Throwable throwable) {
                // Any error, such as a missing "msg" array or field, stops the remaining messages
                // of this response; messages already dispatched are not undone.
                Logger.logThrowable("MailMsgHandler", throwable);
            }
        }
    }

    public void dispatchMessage(JSONObject queueMsg, final RequestConfig config) throws JSONException {
        String msgid = queueMsg.getString("msgid");
        String data = queueMsg.getString("data");
        // The "data" field holds a JSON string, so it is parsed a second time here.
        final JSONObject dataJson = new JSONObject(data);
        MailMsgType MailmsgType = MailMsgType.fromMsgId(msgid);
        // Unrecognised msgid values are skipped after fromMsgId has logged them.
        if (MailmsgType == null) {
            return;
        }
        ServiceFactory.getInstance().getService(MailmsgType.category, config.localPort)
                .onMessage((Device) config, MailmsgType, dataJson);
    }

    @Override
    public String getUrlWithParams(CameraCommand cmd, DelayedMessage msg) {
        // Returns an empty string; getUrl uses the command's apiName alone.
        return "";
    }

    @Override
    public String getUrl(CameraCommand cmd) {
        return cmd.apiName;
    }

    @Override
    public void onMessage(Device device, Object obj, JSONObject msgJson) {
        // Always throws; messages are delivered through dispatchMessage instead.
        throw new UnsupportedOperationException();
    }
}
