/*
 * Parses each incoming JSON message string and turns it into callbacks on the VodService given to
 * the constructor. handleMessage parses the nested "msg" object; cover and camera-switch results
 * are routed whenever "msg" exists, while status and the other actions need a "from" sender too,
 * which serves as the device uuid. Result handlers reduce each reply to a message id, a payload
 * string and an error flag for onMessageResponse; call events and status updates go out through
 * dispatch.
 */
package com.bririrex.app.sdk.bz.vod.handler;

import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.vod.model.CallRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 消息通知处理 
 */
public class TopvdnMsgHandler {
    private VodService vodCallback;

    public TopvdnMsgHandler(VodService vodCallback){
        this.vodCallback = vodCallback;
    }
    
    /**
     * Success means "rst" is 0; since optInt yields 0 for a missing key, a reply without "rst"
     * also counts as success.
     */
    private void handleSwitchCamResult(JSONObject jo) {
        String msgId = jo.optString("msgid");
        boolean isSuccess = (jo.optInt("rst") == 0)? true : false;
        vodCallback.onMessageResponse(msgId, "", !isSuccess, false);
    }

    /**
     * On "ok", url and covurl are copied when present and non-null; on "fail", simStatus is copied
     * when present. Any other result, including a missing one, gives err true with payload "{}".
     */
    private void handleCaptureResult(JSONObject msgjs) throws JSONException {
        String msgId = msgjs.optString("msgid");
        boolean err = !"ok".equals(msgjs.optString("result"));
        JSONObject data = new JSONObject();
        if("ok".equals(msgjs.optString("result"))) {
            //成功
            if(!msgjs.isNull("url")) {
                data.put("url", msgjs.optString("url"));
            }
            if(!msgjs.isNull("covurl")) {
                data.put("covurl", msgjs.optString("covurl"));
            }
        }
        if("fail".equals(msgjs.optString("result")) && !msgjs.isNull("simStatus")) {
            //失败
            data.put("simStatus", msgjs.optString("simStatus"));
        }
        vodCallback.onMessageResponse(msgId, data.toString(), err, false);
    }

    /**
     * Echoes the raw result string in the payload; err is false only for "ok".
     */
    private void handleParkModeResult(JSONObject msgjs) throws JSONException {
        String msgId = msgjs.optString("msgid");
        JSONObject data = new JSONObject();
        boolean err = !"ok".equals(msgjs.optString("result"));
        if(!msgjs.isNull("result")) {
            data.put("result", msgjs.optString("result"));
        }
        vodCallback.onMessageResponse(msgId, data.toString(), err, false);
    }

    private void handleCoverResult(JSONObject jo) {
        String msgId = jo.optString("msgid");
        boolean err = !"ok".equals(jo.optString("result"));
        // The cover URL itself is the payload, not wrapped in JSON; a missing covurl gives "".
        String url = jo.optString("covurl");
        vodCallback.onMessageResponse(msgId, url, err, false);
    }

    private void handleCallRequest(JSONObject jo) throws java.io.IOException {
        // Parse failures propagate as IOException to handleMessage, which logs them.
        CallRequestMsg msg = CallRequestMsg.omapper.readValue(jo.toString(), CallRequestMsg.class);
        if("call".equals(msg.action)) {
            //来电事件通知
            vodCallback.dispatch(GlobalMsgID.VOD_CALL_REQUEST, msg);
        } else {
            //接听或拒绝来电
            vodCallback.onMessageResponse(msg.msgid, msg.action, false, false);
            // Runs after onMessageResponse, so listeners see a request already answered with the
            // action name.
            vodCallback.dispatch(1114122, msg);
        }
    }

    private void handleDeviceStatus(JSONObject statusjs, String uuid) {
        // The sender uuid picks the device; a missing device or vodDevice only logs and drops the
        // status.
        Device device = SdkCore.getInstance().deviceMgr.getDevByUuid(uuid);
        if(device == null) {
            Logger.info("TopvdnMsgHandler", "get device faild :" + uuid);
            return;
        }
        VodDevice vodDev = device.vodDevice;
        if(vodDev == null) {
            Logger.info("TopvdnMsgHandler", "get voddevice faild status:" + statusjs);
            return;
        }
        
        // optLong and optInt give 0 and optDouble gives NaN for absent keys, so missing fields
        // overwrite earlier values.
        vodCallback.statusCheckPending = true;
        //更新共享信息
        vodDev.shareInfo.currentUsed = statusjs.optLong("livetraf");
        //直播时长
        vodDev.shareInfo.shareTimeDuration = statusjs.optLong("livetime");
        //速度
        vodDev.speed = statusjs.optInt("speed");
        //GPS状态
        vodDev.gpsState = statusjs.optInt("gps");
        //纬度
        vodDev.latitude = statusjs.optDouble("lat");
        //经度
        vodDev.longitude = statusjs.optDouble("lon");
        //方向
        vodDev.latDirection = (float)statusjs.optDouble("latd");
        //后摄像头状态
        vodDev.rearState = statusjs.optInt("rearState");
        //远程操作类型
        vodDev.remoteOptCam = statusjs.optInt("remoteOptCam");
        
        // Sent before the traffic counters, audio flag and currentSpareDataFlow below are
        // refreshed.
        vodCallback.dispatch(1114120, vodDev);
        
        device.params.usedDirTraffic = statusjs.optLong("useddir");
        device.params.usedFreeTraffic = statusjs.optLong("usedfree");
        // Only mic == 1 means audio on; any other value or a missing key means off.
        device.params.isAudioOn = statusjs.optInt("mic") == 1? true : false;
        //剩余流量
        vodDev.shareInfo.currentSpareDataFlow = device.params.totalDirTraffic + device.params.totalFreeTraffic - device.params.usedDirTraffic - device.params.usedFreeTraffic;
        
        // Spare flow was computed above as total direct plus total free minus both used amounts,
        // e.g. 1000 + 500 - 300 - 200 = 1000.
        SdkCore.getInstance().deviceMgr.dispatch(1114115, device);
        vodCallback.dispatch(17825808, device);
    }

    public void handleMessage(String message) {
        try {
            Logger.info("TopvdnMsgHandler", "msg:" + message);
            JSONObject msgjs = new JSONObject(message);
            
            if(msgjs.has("msg")) {
                // optString returns the "msg" value as text whether it was sent as a nested object
                // or an encoded string, so it is parsed again here.
                JSONObject topvdnMsg = new JSONObject(msgjs.optString("msg"));
                if(topvdnMsg.has("action")) {
                    String action = topvdnMsg.optString("action");
                    if("coverRst".equals(action)) {
                        handleCoverResult(topvdnMsg);
                    }else if("switchCamRst".equals(action)) {
                        handleSwitchCamResult(topvdnMsg);
                    }
                }
            }
            
            Logger.info("TopvdnMsgHandler", "msgjs.has(TopvdnMsg.MSG) = " + msgjs.has("msg") + ", msgjs.has(TopvdnMsg.FROM) = " + msgjs.has("from"));
            // Status and the actions below need the sender id; the cover and camera-switch branch
            // above does not.
            if(msgjs.has("msg") && msgjs.has("from")) {
                String from = msgjs.optString("from");
                JSONObject topvdnMsg = new JSONObject(msgjs.optString("msg"));
                Logger.info("TopvdnMsgHandler", "topvdnMsg = " + topvdnMsg);
                if(topvdnMsg.has("status")) {
                    handleDeviceStatus(topvdnMsg.optJSONObject("status"), from);
                }
                
                if(topvdnMsg.has("action")) {
                    Logger.info("TopvdnMsgHandler", "topvdnMsg.has(TopvdnMsg.ACTION) true");
                    String action = topvdnMsg.optString("action");
                    Logger.info("TopvdnMsgHandler", "action:" + action);

                    if ("call".equals(action) || "accept".equals(action)
                            || "rejuct".equals(action)) {
                        handleCallRequest(topvdnMsg);
                    }else if("captureRst".equals(action) || "downRst".equals(action)) {
                        //截屏/下载结果
                        handleCaptureResult(topvdnMsg);
                    }else if("startParkModeRst".equals(action) || "startStandByRst".equals(action)) {
                        //停车模式/待机结果
                        handleParkModeResult(topvdnMsg);
                    }
                } else {
                    Logger.info("TopvdnMsgHandler", "topvdnMsg.has(TopvdnMsg.ACTION) false");
                }
            }
        } catch (Exception e) {
            // Every exception from parsing or the handlers ends here and is logged with the raw
            // message; nothing is rethrown.
            Logger.error("TopvdnMsgHandler", message + ":" + e.getMessage());
        }
    }

}
