/*
 * Connects the app's devices to a cloud backend in two ways: a Paho MQTT client for point-to-point
 * messages to devices and users, and a VodCloudClient whose JSON replies fill in device, SIM card,
 * rate plan, share and authorization state. Most query methods follow one pattern: call api, go on
 * only when the holder's tag is 0, parse the string value as JSON, copy fields onto the passed
 * model, persist it through devProvider, and return the tag or a server error_code. Queued user
 * operations and device-to-user authority records live both in memory lists and in DAOs, and are
 * pushed to the server when the phone reports internet connectivity or a sync is requested. Two
 * CancelableTimers tick once per second: one polls watched devices' status, the other expires
 * pending request callbacks keyed by message id. onStart must run before anything else, because it
 * creates the api client, DAOs, handler and collections the other methods use.
 */
package com.bririrex.app.sdk.bz.vod.request;

import android.content.Context;

import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.DeviceUrls;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.bz.vod.api.DevUserAuthorityDao;
import com.bririrex.app.sdk.bz.vod.api.LocalSaveUserOptDao;
import com.bririrex.app.sdk.bz.vod.api.VodCloudClient;
import com.bririrex.app.sdk.bz.vod.handler.TopvdnMsgHandler;
import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.bz.vod.model.CallRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.CaptureRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.CloudDevice;
import com.bririrex.app.sdk.bz.vod.model.DevUserAuthorityModel;
import com.bririrex.app.sdk.bz.vod.model.DeviceEvent;
import com.bririrex.app.sdk.bz.vod.model.ImgDownRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.SimHisFlowRecordPlan;
import com.bririrex.app.sdk.bz.vod.model.SimRatePlan;
import com.bririrex.app.sdk.bz.vod.model.SwitchRemoteCamRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.TopvdnMsg;
import com.bririrex.app.sdk.bz.vod.model.VodCamConfInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevShareInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service object that owns the MQTT connection and the cloud request helpers. It is a MsgListener,
 * so onMessage receives the global messages registered in onStart. It is also a CommandCallback,
 * so onSuccess and onFailure are called once onStop has added it as a device state listener.
 */
public class VodService extends AbsService implements CommandCallback,MsgListener {
    private static final String TAG = "VodService";

    /**
     * HTTP client behind every cloud query in this class; each call returns a ValueHolder whose
     * tag 0 means the request succeeded and whose value holds the raw JSON text.
     */
    public VodCloudClient api;
    /**
     * Persists LocalSaveUserOptBean rows so queued operations survive restarts; localSaveOptBeans
     * is its in-memory mirror.
     */
    public LocalSaveUserOptDao localSaveDao;
    /**
     * Persists device authority records; devUserAuthList is its in-memory mirror, and every add,
     * update or remove below changes both together.
     */
    public DevUserAuthorityDao devUserAuthDao;
    
    
    public static String TAG_KEY = "pCUx";
    
    /**
     * Cloud link flag. A successful connect or any arriving MQTT message sets it, connectionLost
     * or a failed connect clears it, and controlLive and respondCall use it to choose the cloud
     * path or the local-device path.
     */
    private boolean connected;
    public TopvdnMsgHandler cloudMessageHandler;
    /**
     * Polling mode read by the status timer on every tick (1, 2 or other) and by onSuccess, which
     * stops polling a device only while it is 0; each startStatusPolling call overwrites it for
     * the single shared timer.
     */
    private int queryType = 0;
    /**
     * Cleared at the start of each type-1 polling round; nothing else in this class reads it.
     */
    public boolean statusCheckPending = false; 
    /**
     * Number of consecutive failed connect attempts inside startCloudService; reset to 0 after a
     * success or after the third failure.
     */
    private int retryCount = 0;
    /**
     * Device list searched by findDeviceByCid and emptied by resetState; it is a LinkedList, so
     * lookups are a linear scan.
     */
    private List<VodDevice> devices;
    /**
     * Pending request callbacks keyed by message id. Every access synchronizes on the map itself,
     * because it is touched both by callers and by the callback timer thread.
     */
    private HashMap<String, PendingRequest> pendingCallbacks;
    private CancelableTimer callbackTimer;
    private CancelableTimer queryTimer;
    /**
     * Devices polled by the status timer. It is copy-on-write because the timer thread iterates it
     * while stopStatusQuery removes entries from inside that same loop; a plain list would throw
     * ConcurrentModificationException there.
     */
    private List<VodDevice> watchedDevices;
    /**
     * Re-entry guard for startCloudService. It is true only while a connect attempt runs, which is
     * also when getLoginState reports 1.
     */
    private boolean startingCloud = false;

    /**
     * Queued user operations waiting to be sent to the server. onStop refills it from
     * localSaveDao, and the insert and delete helpers keep it in step with the DAO.
     */
    public List<LocalSaveUserOptBean> localSaveOptBeans = new ArrayList<>();
    /**
     * Records of which server user each device is authorized to. It is refilled from
     * devUserAuthDao in onStop and searched by uuid in the authority helpers.
     */
    public List<DevUserAuthorityModel> devUserAuthList = new ArrayList<>();
    /**
     * Guard that keeps a second syncLocalToServer from starting while one is still running; it is
     * cleared when the sync finishes.
     */
    private boolean syncingLocal = false;
    
    
    // MQTT 相关变量定义
    private MqttClient mqttClient;
    private String  lastTopic;
    private String  lastPayload;
    
    
    /**
     * Only passes the context to AbsService; all fields are created later, in onStart.
     */
    public VodService(Context context) {
        super(context);
    }
    
    @Override
    public void onStart() {
        // Creates the collaborators in this order because the handler receives this service and
        // the DAOs need the context; the collections must exist before any register call can
        // deliver a message that touches them.
        api=new VodCloudClient();

        localSaveDao = new LocalSaveUserOptDao(context);
        devUserAuthDao = new DevUserAuthorityDao(context);
        
        cloudMessageHandler = new TopvdnMsgHandler(this);
        this.devices = new LinkedList<>();
        this.watchedDevices = new CopyOnWriteArrayList<>();
        this.pendingCallbacks = new HashMap<>();
        // These two registrations are what make onMessage receive PHONE_INTERNET_CONNECTED, which
        // starts a local-to-server sync, and DEVICE_ADD_GET_ALL_INFO, which queues a bind
        // operation.
        SdkCore.getInstance().phoneMgr.register(GlobalMsgID.PHONE_INTERNET_CONNECTED, this);
        SdkCore.getInstance().deviceMgr.register(GlobalMsgID.DEVICE_ADD_GET_ALL_INFO, this);
    }
    
    @Override
    public void onStop() {
        // Adds this service as a device state listener, so onSuccess and onFailure start arriving,
        // and then replaces both in-memory lists with whatever the DAOs currently hold.
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
        
        this.localSaveOptBeans = localSaveDao.queryAll();
        this.devUserAuthList = devUserAuthDao.queryAll();
        
    }
    
    @Override
    public void onRelease() {
    }
    
    /**
     * Connects to the broker with a fresh client id. On failure it sleeps 50 ms and calls itself
     * again, giving at most three attempts per outer call: the third failure sets retryCount to 3,
     * resets it to 0 and gives up with connected false. The uuid and cid parameters are not used
     * for the connection; they are only forwarded to the retry call.
     */
    public void startCloudService(String uuid, String cid) {
        if (startingCloud) {
            Logger.info(TAG, "startCloudService isStartingCloudService");
            return;
        }
        Logger.info(TAG, "isStartingCloudService = true");
        startingCloud = true;
        // The id returned by phoneMgr.init() is used as the MQTT client id and, in the topic
        // builders below, as the origin id of every point-to-point topic.
        String clientId = SdkCore.getInstance().phoneMgr.init();

        // In-memory persistence keeps Paho's in-flight QoS state in RAM only, so nothing is
        // written to app storage and that state is lost with the process.
        org.eclipse.paho.client.mqttv3.persist.MemoryPersistence persistence = new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence();

        try {
            Logger.info(TAG, "clientId = " +clientId);
            // Any previous client is disconnected and closed before a new one replaces the field,
            // so its network thread and socket are released and two clients never share the same
            // id.
            closeMqttClient();
            mqttClient = new MqttClient(ServerApiConfig.mqttBrokerUrl, clientId, persistence);

            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker drops earlier subscriptions and queued messages for
            // this id, which is why subscribe runs again after every connect.
            options.setCleanSession(true);
            options.setUserName("MQTT_USERNAME");
            options.setPassword("MQTT_PASSWORD".toCharArray());
            
            Logger.info(TAG, "Connecting to broker: "+ServerApiConfig.mqttBrokerUrl);

			// The callback is installed before connect so that no message delivered right after
			// the connection opens is missed.
			mqttClient.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {

					Logger.info(TAG, "connectionLost throwable = " + cause);
					// Only the flag is cleared; there is no automatic reconnect here, so a new
					// startCloudService or login call is needed to reconnect.
					connected = false;
				}

				@Override
				public void messageArrived(String topic, MqttMessage mqttMessage) {
				    // Any incoming message proves the link is up, so the flag is set even if the
				    // previous state was disconnected.
				    connected = true;
				    Logger.info(TAG, "messageArrived topic = " + topic + ", mqttMessage = " + mqttMessage);
					// Handler exceptions are caught here because an exception thrown out of
					// messageArrived makes the Paho client drop the connection.
					try {
						Logger.info(TAG, "AcceptCloudMessageListener accept="
								+ mqttMessage.toString());
						cloudMessageHandler.handleMessage(mqttMessage.toString());
					} catch (Exception e) {
						Logger.error(TAG, "handleMessage failed: " + e);
					}
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
					Logger.info(TAG, "deliveryComplete iMqttDeliveryToken = " + token);
				}
			});

            
            // connect blocks until the broker accepts or refuses; a refusal or network error
            // throws MqttException and jumps to the catch below.
            mqttClient.connect(options);
            connected = true;
            Logger.info(TAG, "Connected");
            // Subscribed only after connect succeeds, since the clean session carries no
            // subscription over from earlier connections.
            mqttClient.subscribe("0", 0);
            Logger.info(TAG, "subscribe 0");
        } catch (MqttException ex) {
            Logger.info(TAG, "reason " + ex.getReasonCode());
            Logger.info(TAG, "msg " + ex.getMessage());
            Logger.info(TAG, "loc " + ex.getLocalizedMessage());
            Logger.info(TAG, "cause " + ex.getCause());
            Logger.info(TAG, "excep " + ex);
            Logger.error(TAG, ex.toString());
            
            connected = false;
        }
        
        Logger.info(TAG, "isStartingCloudService = false");
        // Cleared before any retry, so the recursive call below gets past the re-entry guard at
        // the top.
        startingCloud = false;
        if (!connected) {
            TimeUtils.sleep(50);
            retryCount++;
            Logger.info(TAG, "retryStartCloudNum = "+retryCount);
            // With three failures allowed: failures one and two recurse, the third resets the
            // counter and stops, leaving connected false for the caller to see.
            if(retryCount >=3) {
                retryCount = 0;
                connected = false;
            }else {
                startCloudService(uuid,cid);
            }
        } else {
            retryCount = 0;
        }
        
    }
    
    /**
     * Paho throws when disconnect is called on a client that is not connected, so disconnect is
     * attempted only when isConnected is true; close then releases the client either way.
     */
    private void closeMqttClient() {
        if (mqttClient == null) {
            return;
        }
        try {
            if (mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
            mqttClient.close();
        } catch (MqttException e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Resets the cached topic and payload and drops the connection, but leaves the client object
     * in place; the next startCloudService closes it and builds a new one. Any error is only
     * logged.
     */
    public void init(){
        try{
            this.lastTopic = null;
            this.lastPayload = null;
            connected = false;
            
            if (mqttClient != null) {
                mqttClient.disconnect();
                Logger.info(TAG, "Disconnected");
            }
        }catch (Exception e){
            Logger.error(TAG, e.getStackTrace().toString());
        }
    }

    public boolean isCloudConnected() {
        return connected;
    }

    /** 云端登录状态：0 未登录，1 登录中，2 已连接 */
    public int getLoginState() {
        // Connected takes priority: during a connect attempt connected is false and startingCloud
        // true, giving 1; after success connected is true and the result is 2 whatever
        // startingCloud holds.
        return connected ? 2 : startingCloud ? 1 : 0;
    }
    
    public List<VodDevice> getDevices() {
        return this.devices;
    }
    
    /**
     * Returns the first device whose deviceCId equals cid, or null when cid is empty or nothing
     * matches.
     */
    public VodDevice findDeviceByCid(String cid) {
        if (!StringUtils.isEmpty(cid)) {
            for (VodDevice device : this.devices) {
                if (cid.equals(device.deviceCId)) {
                    return device;
                }
            }
        }
        return null;
    }
    
    /**
     * Copies cover_url onto the device only when the request succeeds. A JSON error leaves
     * coverUrl unchanged and still returns 0, so 0 means the request succeeded, not that the cover
     * was read.
     */
    public int fetchDeviceCover(VodDevice vodDevice) {
        ValueHolder<?> vh = api.getDeviceInfo(vodDevice);
        if (vh.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) vh.value);
                vodDevice.coverUrl = resp.optString("cover_url");
            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
        }

        return vh.tag;
    }
    
    /**
     * With the cloud link up, a stop first marks the device's access state private and then sends
     * stopLive over MQTT, while a start sends startLive. Without the link, only a stop for the
     * currently connected local device with the same cid can succeed; every other case, including
     * any start, returns -1.
     */
    public int controlLive(VodDevice vodDevice, boolean isStop) {
        Logger.info(TAG, "isOnline:"+connected+"isStop:"+isStop);
        if(connected){
            int retCode = -1;
            
            if(isStop){
                vodDevice.confInfo.setAssecceState(VodCamConfInfo.ASSECE_PRIVATE);
                retCode = stopLive(vodDevice);
            }else{
                ValueHolder<String> valueHolder = sendPoint2PointMessage(vodDevice, new TopvdnMsg("startLive").getSendMsg());
                retCode = valueHolder.tag;
            }
            return retCode;
        }else{
            int retCode = -1;
            Device cDev = SdkCore.getInstance().deviceMgr.getCurConnectDev();
            if(isStop && cDev != null && cDev.isConnected){
                // The device manager's local stop is used only when the target cid matches the
                // connected device, so a stop meant for another device is not sent to the wrong
                // one.
                if(vodDevice.deviceCId.equals(cDev.vodDevice.deviceCId)){
                    retCode = SdkCore.getInstance().deviceMgr.stopVodLive(cDev).faultNo;
                }
            }
            return retCode;
        }
    }
    
    /**
     * Sends stopLive to the device's point-to-point topic; returns 0 when the publish succeeded
     * and -1 otherwise.
     */
    public int stopLive(VodDevice vodDevice) {
        ValueHolder<String> valueHolder = sendPoint2PointMessage(vodDevice, new TopvdnMsg("stopLive").getSendMsg());
        return valueHolder.tag;
    }    
    
    /**
     * Returns only the request tag; the response body is not inspected.
     */
    public int deleteDevices(String[] uuids) {
        ValueHolder<?> valueHolder = api.unbindCids(uuids);
        return valueHolder.tag;
    }    
    
    
    /**
     * A non-null error_code in the reply is passed to ServerUtils.checkResult and returned without
     * touching the device. Otherwise the SIM status fields are copied over. A JSON error is only
     * logged, yet the device is still persisted and the tag 0 returned.
     */
    public int fetchSimCardStatus(Device dev){
        ValueHolder<?> valueHolder = api.checkSimStatus(dev);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                if(!resp.isNull("error_code")) {
                	ServerUtils.checkResult((String)valueHolder.value);
                	return resp.optInt("error_code");
                }
                else {
                    dev.simCardParamInfo.lifeState = resp.optString("status");
                    dev.simCardParamInfo.lastModifyDate = resp.optLong("activated_date");
                    dev.simCardParamInfo.assistantflag = resp.optInt("statusFlag");
                    dev.simCardParamInfo.freeRatePlan = resp.optDouble("freeRatePlan");
                    dev.simCardParamInfo.freeMonths = resp.optInt("freeMonths");
                    dev.simCardParamInfo.freeDays = resp.optInt("freeDays");
                    dev.simCardParamInfo.ratePlanType = resp.optInt("ratePlanType");
                }
                
            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
            SdkCore.getInstance().deviceMgr.devProvider.update(dev);
        }
        return valueHolder.tag;
    }
    /**
     * The live URL sits inside error_info, which is itself a JSON string and must be parsed a
     * second time. Any failure, whether network, server code or JSON, yields an empty string
     * rather than null.
     */
    public String getLiveUrl(String cid){
        String url = "";
        ValueHolder<?> valueHolder = api.fetchCloudInfo(cid);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                int error_code = resp.optInt("error_code");
                if(error_code==0){
                    String error_info = resp.optString("error_info");
                    JSONObject jo = new JSONObject(error_info);
                    url = jo.optString("liveUrl");
                }else {
                	ServerUtils.checkResult((String)valueHolder.value);
                }
            } catch (JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
                Logger.debug(TAG, e);
            }
        }
        return url;
    }
    
    /**
     * Needs a category field in the reply, otherwise returns -1. Life state, lastModifyDate and
     * flag are replaced only when the server reports a newer change. Example: stored 100,
     * activated 90, deactivated 120, half 0 gives 120 > 100, so the state updates and
     * lastModifyDate becomes max(90, 120, 0) = 120. Category, hasSimMsg and expiryDate are always
     * copied.
     */
    public int checkSimCardLifeState(Device dev){
        ValueHolder<?> valueHolder = api.simFirstAction(dev);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                Logger.debug(TAG, "js:"+resp.toString());
                if(resp.has("category")) {
                    long activated_date = resp.optLong("activated_date");
                    long deactivated_date = resp.optLong("deactivated_date");
                    long half_deactivated_date = resp.optLong("half_deactivated_date");
                    // An activated_date of 0 or less always forces the update, so a reply without
                    // dates still refreshes the life state.
                    if( activated_date<=0 || activated_date>dev.simCardParamInfo.lastModifyDate
                        || (deactivated_date>dev.simCardParamInfo.lastModifyDate) 
                        || (half_deactivated_date>dev.simCardParamInfo.lastModifyDate) ){
                        dev.simCardParamInfo.lifeState = resp.optString("status");
                        long lastModifyDate  = activated_date;
                        // Takes the latest of the three timestamps in two steps, so the next call
                        // compares against the newest change of any kind.
                        lastModifyDate = lastModifyDate>deactivated_date ? lastModifyDate:deactivated_date ;
                        lastModifyDate = lastModifyDate>half_deactivated_date ? lastModifyDate:half_deactivated_date ;
                        dev.simCardParamInfo.lastModifyDate = lastModifyDate;
                        dev.simCardParamInfo.assistantflag = resp.optInt("flag");
                    }
                    // A missing category is stored as -1 and a missing hasSimMsg counts as false.
                    dev.simCardParamInfo.simCardType = resp.optInt("category",-1);
                    dev.simCardParamInfo.hasSimMsg = resp.optInt("hasSimMsg",0) == 1;
                    dev.simCardParamInfo.expiryDate = resp.optLong("expiryDate");
                    Logger.debug(TAG, "checkSimcardLifeState dev.simCardParamInfo:"+dev.simCardParamInfo.toString());
                }else{
                	return -1;
                }
                
            } catch (JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
                Logger.debug(TAG, e);
            }
            SdkCore.getInstance().deviceMgr.devProvider.update(dev);
            
            // Reads the flag after the update above. When set, one pending SIM event is fetched
            // and, once it carries both an iccid and an event type, handed to the push service
            // just like a pushed message.
            if(dev.simCardParamInfo.hasSimMsg) {
            	ValueHolder<?> holder = api.querySimEvent(dev);
            	if (holder.tag == 0) {
            		try {
            			JSONObject resp = new JSONObject((String) holder.value);
            			Logger.debug(TAG, "js:"+resp.toString());
            			
            			VPushMsg pushMsg = new VPushMsg();
            			pushMsg.msgType = resp.optInt("msgType", -1);
            			pushMsg.msgTheme = resp.optString("msgTheme");
            			pushMsg.msgContent = resp.optString("msgContent");
            			pushMsg.extend = resp.optString("extend");

            			// extend is a nested JSON string holding the event id, iccid, type and
            			// creation time; each field keeps -1 or empty when absent.
            			if(!StringUtils.isEmpty(pushMsg.extend)) {
            				JSONObject js = new JSONObject(pushMsg.extend);

            				pushMsg.msgId = js.optLong("id", -1);
            				pushMsg.iccid = js.optString("iccid");
            				pushMsg.eventType = js.optInt("type", -1);
            				pushMsg.msgCreatTime = js.optLong("createTime", -1);
            			}
            			Logger.info(TAG, pushMsg.toString());
            			
            			if (!StringUtils.isEmpty(pushMsg.iccid) && pushMsg.eventType != -1) {
            				VPushService.getInstance().onPushMsgArrive(pushMsg, false);
            			}
            			
            		} catch (JSONException e) {
            			e.printStackTrace();
            		}
            	}
            }
        }
        return valueHolder.tag;
    }
    
    /**
     * Iterates over a copy of the device list, so changes to the manager's list during the slow
     * network calls do not affect this loop; only cloud-capable devices are queried.
     */
    public void checkAllSimLifeState() {
        List<Device> devs = SdkCore.getInstance().deviceMgr.getDevList();
        List<Device> devicesAll = new ArrayList<>();
        devicesAll.addAll(devs);
        for (Device dev : devicesAll) {
            if(dev.isSupportCloudConnect()) {
                checkSimCardLifeState(dev);
            }
        }
    }
    
    /**
     * Same copy-then-loop pattern as checkAllSimLifeState, calling querySimCardFlow for each
     * cloud-capable device.
     */
    public void queryAllSimFlow() {
        List<Device> devs = SdkCore.getInstance().deviceMgr.getDevList();
        List<Device> devicesAll = new ArrayList<>();
        devicesAll.addAll(devs);
        for (Device dev : devicesAll) {
            if(dev.isSupportCloudConnect()) {
                querySimCardFlow(dev);
            }
        }
    }
    
    /**
     * totalFlow, usedFlow, remainFlow and expiryDate are required through getX; a missing one
     * throws, so fields read before it are already updated. For example, when remainFlow is absent
     * the total and used values change but the remainder and expiry keep their old values, and the
     * device is still persisted.
     */
    public int querySimCardFlow(Device dev){
        ValueHolder<?> valueHolder = api.queryCardByIccid(dev.simCardParamInfo.simCcid);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                if(!resp.isNull("error_code")) {
                	ServerUtils.checkResult((String)valueHolder.value);
                	return resp.getInt("error_code");
                }
                else {
                    dev.simCardParamInfo.dataTotalTraffic = resp.getDouble("totalFlow");
                    dev.simCardParamInfo.dataUsedTraffic = resp.getDouble("usedFlow");
                    dev.simCardParamInfo.dataRemainTraffic = resp.getDouble("remainFlow");
                    dev.simCardParamInfo.expiryDate = resp.getLong("expiryDate");
                    
                    dev.simCardParamInfo.dataUsedThisMonth = resp.optDouble("usedMonth");
                    // planStatus falls back to 2 when the reply omits it.
                    dev.simCardParamInfo.planStatus = resp.optInt("planStatus", 2);
                }
                
            } catch (JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
                Logger.debug(TAG, e);
            }
            SdkCore.getInstance().deviceMgr.devProvider.update(dev);
        }
        return valueHolder.tag;
    }
    
    /**
     * Reads limitFlow from the account info reply and stores it on this device's SIM info; the
     * request itself does not depend on the device.
     */
    public int queryLimitBuyFlow(Device dev){
        ValueHolder<?> valueHolder = api.getAccountInfo();
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                dev.simCardParamInfo.LimitBuyMaxFlow = resp.getDouble("limitFlow");
            } catch (JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
                Logger.debug(TAG, e);
            }
            SdkCore.getInstance().deviceMgr.devProvider.update(dev);
        }
        return valueHolder.tag;
    }
    
    public void refreshAllSimPlans() {
        List<Device> devs = SdkCore.getInstance().deviceMgr.getDevList();
        List<Device> devicesAll = new ArrayList<>();
        devicesAll.addAll(devs);
        for (Device dev : devicesAll) {
            if(dev.isSupportCloudConnect()) {
                querySimPlans(dev);
            }
        }
    }
    
    /**
     * Parses one page of monthly usage records. Rate plan types 1, 0 and 3 each fill a single
     * slot, so a repeated type keeps the last entry; types 2 and 4 are appended to lists, and
     * unknown types are ignored. A JSON error part-way returns the records built before it.
     */
    public List<SimHisFlowRecordPlan> querySimHisFlowRecords(String ccid, int page){
    	List<SimHisFlowRecordPlan> records = new ArrayList<SimHisFlowRecordPlan>();
        ValueHolder<?> valueHolder = api.queryCardsByPage(ccid,page);
        if (valueHolder.tag == 0) {
            try {
                JSONArray jarray = new JSONArray((String) valueHolder.value);
                
                for (int i = 0; i < jarray.length(); i++) {
                	SimHisFlowRecordPlan simHisFlowRecord = new SimHisFlowRecordPlan();                   
                    
                    JSONObject jsonSimRecord = jarray.optJSONObject(i);

                    simHisFlowRecord.month = jsonSimRecord.optString("month");
                    simHisFlowRecord.dateRange = jsonSimRecord.optString("dateRange");
                    simHisFlowRecord.totalFlow = jsonSimRecord.optDouble("totalFlow", 0.0);
                    simHisFlowRecord.usedFlow = jsonSimRecord.optDouble("usageFlow", 0.0);
                    JSONArray jsonArrayPlan = jsonSimRecord.optJSONArray("ratePlan");
                    // Records without a ratePlan array are still added, with empty plan slots.
                    if (jsonArrayPlan != null) {
	                    for(int k = 0; k < jsonArrayPlan.length(); k++) {
	                    	JSONObject jsonSimrateplan = jsonArrayPlan.getJSONObject(k);
	                    	
	                    	if (jsonSimrateplan.optInt("ratePlanType") == 1) {
	                    		// 主资费
	                    		simHisFlowRecord.mainRateplan = new SimRatePlan(1);
	                    		simHisFlowRecord.mainRateplan.setRatePlanFlow(jsonSimrateplan.optDouble("ratePlanFlow", 0.0));
	                    	} else if (jsonSimrateplan.optInt("ratePlanType") == 2) {
	                    		// 增值资费
	                    		SimRatePlan plan = new SimRatePlan(2);
	                    		plan.setRatePlanFlow(jsonSimrateplan.optDouble("ratePlanFlow", 0.0));
	                    		plan.setPrunchaseTime(jsonSimrateplan.optLong("ratePlanDate", 0));
	                    		simHisFlowRecord.incrementRateplans.add(plan);
	                    	} else if (jsonSimrateplan.optInt("ratePlanType") == 0) {
	                    		// 免费资费
	                    		simHisFlowRecord.freeRateplan = new SimRatePlan(0);
	                    		simHisFlowRecord.freeRateplan.setRatePlanFlow(jsonSimrateplan.optDouble("ratePlanFlow", 0.0));
	                    	} else if (jsonSimrateplan.optInt("ratePlanType") == 3) {
	                    		// 活动资费
	                    		simHisFlowRecord.activiRateplan = new SimRatePlan(3);
	                    		simHisFlowRecord.activiRateplan.setRatePlanFlow(jsonSimrateplan.optDouble("ratePlanFlow", 0.0));
	                    	} else if(jsonSimrateplan.optInt("ratePlanType") == 4) {
	                    		SimRatePlan plan = new SimRatePlan(4);
	                    		plan.setRatePlanFlow(jsonSimrateplan.optDouble("ratePlanFlow", 0.0));
	                    		plan.setPrunchaseTime(jsonSimrateplan.optLong("ratePlanDate", 0));
	                    		simHisFlowRecord.incrementRateplans4Ucpaas.add(plan);
	                    	}
	                    }
	                    
	                    // Only the type-4 list is sorted, and only when it holds more than one
	                    // plan; the type-2 list keeps the server's order.
	                    if (simHisFlowRecord.incrementRateplans4Ucpaas != null && simHisFlowRecord.incrementRateplans4Ucpaas.size() > 1) {
	                    	// 按购买时间从新到旧排序
	                    	Collections.sort(simHisFlowRecord.incrementRateplans4Ucpaas, new Comparator() {
	                            @Override
	                            public int compare(Object arg0, Object arg1) {
	                                SimRatePlan photo0 = (SimRatePlan) arg0;
	                                SimRatePlan photo1 = (SimRatePlan) arg1;
	                                // Orders by purchase time, newest first: for times 200 and 100
	                                // it returns -1, so 200 comes first; equal times return 0 and
	                                // keep their relative order.
	                                int flag = photo0.getPrunchaseTime() > photo1.getPrunchaseTime() ? -1 : (photo0.getPrunchaseTime() < photo1.getPrunchaseTime() ? 1 : 0);
	                                return flag;
	                            }
	                        });
	                    }
                    }
                    
                    
                    records.add(simHisFlowRecord);
                    
                }
            } catch (JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
                Logger.debug(TAG, e);
            }
        }
	Logger.debug(TAG, records.toString());
        return records;
    }
    
    /**
     * Returns 0 when the request or parsing fails. optDouble without a fallback returns NaN when
     * the key is absent, so callers can receive NaN.
     */
    public double getPointsDiscountRate(){
            double pointsDiscountRate = 0;
            ValueHolder<?> valueHolder = api.getCardList();
            if (valueHolder.tag == 0) {
                try {
                    JSONObject resp = new JSONObject((String) valueHolder.value);
                    pointsDiscountRate = resp.optDouble("pointsDiscountRate");
                } catch (JSONException e) {
                    Logger.debug(TAG, e);
                }
            }
            return pointsDiscountRate;
    }
    
    
    /**
     * Loads this month's plans and the standby plans for the SIM. Each standby plan is cut into
     * monthly slices that run from the 27th to the 26th at 23:59:59. Both sorted lists replace the
     * device's in-memory lists and its stored plan rows. If the reply lacks usingPlans or
     * standbyPlans, nothing is cleared or written.
     */
    public int querySimPlans(Device dev) {
        List<BoughtRatePlan> boughtRatePlans = new ArrayList<>();
        ValueHolder<?> valueHolder = api.queryTrafficByIccid(dev.simCardParamInfo.simCcid);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                JSONArray curMonthRatePlanArr = resp.getJSONArray("usingPlans");
                JSONArray boughtRatePlanArr = resp.getJSONArray("standbyPlans");
                List<BoughtRatePlan> curMonthPlans = new ArrayList<>();
                List<BoughtRatePlan> boughtRatePlans1 = new ArrayList<>();
                
                for(int i = 0; i < curMonthRatePlanArr.length(); i++) {
                	curMonthPlans.add(parseBoughtRatePlan((JSONObject) curMonthRatePlanArr.get(i), dev.simCardParamInfo));
                }
                
                for(int i = 0; i < boughtRatePlanArr.length(); i++) {
                	boughtRatePlans1.add(parseBoughtRatePlan((JSONObject) boughtRatePlanArr.get(i), dev.simCardParamInfo));
                }
                
                Logger.debug(TAG, "usingPlans:" + curMonthPlans.toString() + "  standbyPlans:" + boughtRatePlans1.toString());
                
                // Example: effective Jan 10, expiry Mar 27 00:00 gives slices Jan 10 to Jan 26
                // 23:59:59, Jan 27 to Feb 26 23:59:59, and Feb 27 to Mar 26 23:59:59; the loop
                // then stops because effCal equals the expiry. A plan whose effective date is not
                // before its expiry gives no slices.
                for (BoughtRatePlan plan : boughtRatePlans1) {
                	Calendar expCal = Calendar.getInstance();
                	expCal.setTimeInMillis(plan.getExpiryDate());
                	Calendar effCal = Calendar.getInstance();
                	effCal.setTimeInMillis(plan.getEffectiveDate());
                	while(effCal.getTimeInMillis() < expCal.getTimeInMillis()) {
                		// 规定所有资费生效时间是当月27号
                		// 在此拆分跨多个月的增值包
                		BoughtRatePlan plan2 = new BoughtRatePlan();
                		plan2.setSimRatePlan(plan.getSimRatePlan());
                		plan2.setSimInfo(plan.getSimInfo());
                		plan2.setEffectiveDate(effCal.getTimeInMillis());
                		Calendar tmpExp = Calendar.getInstance();
                    	// Calendar.set does not clear the millisecond field, so tmpExp keeps the
                    	// current millisecond; the checks below divide by 1000 and compare whole
                    	// seconds for that reason.
                    	tmpExp.set(effCal.get(Calendar.YEAR), effCal.get(Calendar.MONTH), 26, 23, 59, 59);
                    	// Once effCal is already on or past the 26th 23:59:59 of its month, the
                    	// slice end moves to the 26th of the next month. When effCal falls exactly
                    	// on that second, the slice start is also moved to the 27th at midnight.
                    	if(effCal.getTimeInMillis()/1000 >= tmpExp.getTimeInMillis()/1000) {
                    		if(effCal.getTimeInMillis()/1000 == tmpExp.getTimeInMillis()/1000) {
                    			effCal.set(tmpExp.get(Calendar.YEAR), tmpExp.get(Calendar.MONTH), 27, 0, 0, 0);
                    			plan2.setEffectiveDate(effCal.getTimeInMillis());
                    			tmpExp.set(effCal.get(Calendar.YEAR), effCal.get(Calendar.MONTH), 26, 23, 59, 59);
                    			tmpExp.add(Calendar.MONTH, 1);
                    		} else {
                    			tmpExp.set(effCal.get(Calendar.YEAR), effCal.get(Calendar.MONTH), 26, 23, 59, 59);
                    			tmpExp.add(Calendar.MONTH, 1);
                    		}
                    	}
                    	plan2.setExpiryDate(tmpExp.getTimeInMillis());
                    	// The next slice always starts on the 27th at midnight after the current
                    	// end. The last slice still ends on a 26th, even when that is past the
                    	// plan's own expiry.
                    	effCal.set(tmpExp.get(Calendar.YEAR), tmpExp.get(Calendar.MONTH), 27, 0, 0, 0);
                		boughtRatePlans.add(plan2);
                	}

                }
                
                // Both lists are sorted by BoughtRatePlan's natural order before being stored. The
                // in-memory lists are cleared and refilled rather than replaced, so holders of
                // those list objects see the new contents.
                Collections.sort(curMonthPlans);
                dev.simCardParamInfo.curMonthPlans.clear();
                dev.simCardParamInfo.curMonthPlans.addAll(curMonthPlans);
                
                Collections.sort(boughtRatePlans);
                dev.simCardParamInfo.boughtRatePlans.clear();
                dev.simCardParamInfo.boughtRatePlans.addAll(boughtRatePlans);
                
                
                // Deleting every stored plan for the iccid before inserting keeps the table from
                // piling up duplicate rows across refreshes.
                SdkCore.getInstance().deviceMgr.vodDao.deleteBySimCcid(dev.simCardParamInfo.simCcid);
                
                SdkCore.getInstance().deviceMgr.vodDao.insertPlans(curMonthPlans);
                SdkCore.getInstance().deviceMgr.vodDao.insertPlans(boughtRatePlans);
                
                
            } catch (JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
            	Logger.debug(TAG, e);
            }

        }
        return valueHolder.tag;
    }
    
    /**
     * Missing keys are only logged, and the plan is returned with whatever was set before the
     * failure. If expiryDate is missing, the SimRatePlan is never attached and getSimRatePlan
     * stays unset. The SIM info is attached in every case.
     */
    public synchronized BoughtRatePlan parseBoughtRatePlan(JSONObject json, SimCardParamInfo info){
        BoughtRatePlan plan = new BoughtRatePlan();
        SimRatePlan ratePlan = new SimRatePlan();
        try {
            plan.setExpiryDate(json.getLong("expiryDate"));
            plan.setEffectiveDate(json.getLong("effectiveDate"));
            plan.setSimRatePlan(ratePlan);
            plan.getSimRatePlan().setRatePlanPrice(json.getDouble("price"));
            plan.getSimRatePlan().setRatePlanFlow(json.getDouble("flow"));
            plan.getSimRatePlan().setRatePlanType(json.getInt("type"));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        plan.setSimInfo(info);
        return plan;
    }
    
    /**
     * Returns auditStatus on success and the non-zero tag when the request fails; a JSON error
     * falls through and returns the tag, which is then 0.
     */
    public int queryAuditStatus(String cid) {
        ValueHolder<?> valueHolder = api.queryTradeStatus(cid);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                return resp.getInt("auditStatus");
            } catch(JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
                Logger.debug(TAG, e);
            }
        }
        return valueHolder.tag;
    }
    
    /**
     * A non-zero error_code is passed to checkResult, but tradeId and totalFee are still copied
     * from the nested error_info whenever it is non-empty. The server's error_code is the return
     * value.
     */
    public int createPayOrder(HashMap<String, String> params, TradeResult tradeResult){
        ValueHolder<?> valueHolder = api.changeRatePlan(params);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                if(resp.getInt("error_code") != 0) {
                	ServerUtils.checkResult((String)valueHolder.value);
                }
                String errorInfo = resp.optString("error_info");
                if (!StringUtils.isEmpty(errorInfo)) {
                    JSONObject orderInfo = new JSONObject(errorInfo);
                    tradeResult.tradeId = orderInfo.optString("tradeId");
                    tradeResult.totalFee = orderInfo.optDouble("totalFee");
                }
                return resp.getInt("error_code");
            } catch (JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
                Logger.debug(TAG, e);
            }
        }
        return valueHolder.tag;
    }
    
    /**
     * On error_code 0 the SIM is marked deactivated by the user, with lastModifyDate in seconds,
     * and persisted. Returns the server code, or -1 when the request or parsing fails.
     */
    public int deactivateSimCard(Device dev) {
        ValueHolder<?> valueHolder = api.deactivateSim(dev);
        int result = valueHolder.tag;
        try {
            if (result == 0) {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                int error_code = resp.getInt("error_code");
                if(error_code==0) {
                    dev.simCardParamInfo.lifeState = "DEACTIVATED_NAME";
                    dev.simCardParamInfo.assistantflag = SimCardParamInfo.SIM_STOP_REASON_USER;
                    dev.simCardParamInfo.lastModifyDate = System.currentTimeMillis()/1000;
                    SdkCore.getInstance().deviceMgr.devProvider.update(dev);
                }else {
                	ServerUtils.checkResult((String)valueHolder.value);
                }
                return error_code;
            }
        } catch (JSONException e) {
            Logger.debug(TAG, e);
        }
        return -1;
    }

    /**
     * Success is indicated by the absence of error_code, in which case status, flag and date are
     * copied and 0 is returned. A present code goes through checkResult and is returned; request
     * or JSON failures give -1.
     */
    public int refreshSimState(Device dev){
        ValueHolder<?> valueHolder = api.activateSim(dev);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                if(resp.isNull("error_code")){
                    dev.simCardParamInfo.lifeState = resp.getString("status");
                    dev.simCardParamInfo.assistantflag = resp.getInt("statusFlag");
                    dev.simCardParamInfo.lastModifyDate = resp.getLong("date");
                    SdkCore.getInstance().deviceMgr.devProvider.update(dev);
                    return 0;
                }else{
                	ServerUtils.checkResult((String)valueHolder.value);
                    return resp.getInt("error_code");  
                }

            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
        }
        return -1;
    }
 
    /**
     * Fills the caller's map with renewal plans keyed by packageId; a repeated packageId replaces
     * the earlier list. The map is cleared only after buyMonthsLimit and ratePlans have been read,
     * so a malformed reply leaves the old contents, while an error inside the loop leaves a
     * partial map. Returns buyMonthsLimit, or 0 on failure.
     */
    public synchronized int querySalesRatePlans(HashMap<Long, List<SimRatePlan>> simRatePlans, String iccid, int type) {
    	ValueHolder<?> valueHolder = api.setRatePlanType(iccid, type);
    	int buyMonthsLimit = 0;
            if (valueHolder.tag == 0) {
                try {
                	JSONObject resp = new JSONObject((String) valueHolder.value);
                    buyMonthsLimit = resp.getInt("buyMonthsLimit");
                    JSONArray ratePlans = resp.getJSONArray("ratePlans");
                    simRatePlans.clear();
                    for (int i = 0; i < ratePlans.length(); i++) {
                        JSONObject simRatePlanObj = (JSONObject) ratePlans.get(i);
                        long packageId = simRatePlanObj.getLong("packageId");
                        JSONArray ratePlanArr = simRatePlanObj.getJSONArray("renewals");
                        List<SimRatePlan> ratePlanList = new ArrayList<>();
                        
                        for (int j = 0; j < ratePlanArr.length(); j++) {
				JSONObject json = (JSONObject) ratePlanArr.get(j);
                            SimRatePlan simRatePlan = new SimRatePlan();
				simRatePlan.setId(json.optInt("id"));
                            simRatePlan.setRatePlanFlow(json.optDouble("flow"));
                            simRatePlan.setRatePlanPrice(json.optDouble("price"));
			    simRatePlan.setRatePlanOriginPrice(json.optDouble("originPrice"));
                            simRatePlan.setPriority(json.optInt("priority"));
                            simRatePlan.setRegion(json.optInt("region"));
                            simRatePlan.setDuration(json.optInt("duration"));
                            simRatePlan.setEffectType(json.optInt("effectType"));
                            simRatePlan.setMergeFlow(json.optDouble("mergeFlow"));
			    simRatePlan.setRatePlanCode(json.optString("ratePlanCode"));
                            simRatePlan.setRatePlanType(type);
				// ratePlanDiscount is set only when present and non-null; otherwise SimRatePlan's
				// own default stays.
				if (!json.isNull("ratePlanDiscount")){
					simRatePlan.ratePlanDiscount = json.optDouble("ratePlanDiscount");
				}
                            ratePlanList.add(simRatePlan);
                        }
					
                        simRatePlans.put(packageId, ratePlanList);
                    }
				Logger.info(TAG, "querySalesRatePlan simRatePlans = " + simRatePlans);
                }
                catch(JSONException e) {
                	ServerUtils.checkResult((String)valueHolder.value);
                	Logger.debug(TAG, e);
                }
            }
            return buyMonthsLimit;
    }
    
    /**
     * Returns the server's error_code, or -1 when the request fails or the reply cannot be parsed.
     */
    public int verifyDevices(String[] uuids) {
        ValueHolder<?> valueHolder = api.fetchDevicesByUuids(uuids);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                return resp.getInt("error_code");
            } catch (Exception e) {
                Logger.error(TAG, e.getStackTrace().toString());
            }
        }
        return -1;
    }
    
    /**
     * After error_code 0, each uuid is recorded locally as authorized to userId with an empty
     * nickname, through the same upsert used everywhere else.
     */
    public int authorizeDevices(long userId, String[] uuids) {
        ValueHolder<?> valueHolder = api.removeDevicesByUuids(uuids);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);

                int error_code = resp.getInt("error_code");

                if(error_code==0){
                    for (int i=0; i<uuids.length; i++){
                        saveDevUserAuthority(new DevUserAuthorityModel(uuids[i],userId,""));
                    }
                }
                
                return error_code;
            } catch (Exception e) {
                Logger.error(TAG, e.getStackTrace().toString());
            }
        }
        return -1;
    }
    
    /**
     * Returns the server's error_code; -1 covers both request and parse failures.
     */
    public int uploadDevices(long userId, List<CloudDevice> devices) {
        ValueHolder<?> valueHolder = api.uploadDevices(userId, devices);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                return resp.getInt("error_code");
            } catch (Exception e) {
                Logger.error(TAG, e.getStackTrace().toString());
            }
        }
        return -1;
    }
    
    /**
     * Only calls api.registerPushId; the MQTT client is not touched here.
     */
    public void logoutCloud() {
        api.registerPushId();
    }

    /* 登录后的云端账号流程（AccountService）：setUser、resetState、各项同步，已开通时 start 再 login */
    private User cloudUser;

    /**
     * Stores the user that syncDevices and registerUser act on; until it is set both of them do
     * nothing useful.
     */
    public void setUser(User user) {
        this.cloudUser = user;
    }

    /** 换用户时清掉上一个用户的搜索结果和状态轮询 */
    public void resetState() {
        // retryCount is reset along with the lists, so a new user starts with a full set of three
        // connect attempts.
        devices.clear();
        watchedDevices.clear();
        retryCount = 0;
    }

    /**
     * Does nothing until setUser has given a user; the sync itself runs on a pool thread.
     */
    public void syncDevices() {
        if (cloudUser != null) {
            syncUserDataAsync(cloudUser);
        }
    }

    public void syncStates() {
        // Runs the whole SIM check on a pool thread because each device costs one or two blocking
        // requests.
        ThreadPoolManager.submitTask(new NamedTask("sync_sim_states") {
            @Override
            public void execute() {
                checkAllSimLifeState();
            }
        });
    }

    public void syncShares() {
        ThreadPoolManager.submitTask(new NamedTask("sync_share_states") {
            @Override
            public void execute() {
                // Copies the device list before looping, so the manager can change it while share
                // states are being queried.
                for (Device dev : new ArrayList<>(SdkCore.getInstance().deviceMgr.getDevList())) {
                    if (dev.isSupportCloudConnect()) {
                        queryShareState(dev.vodDevice);
                    }
                }
            }
        });
    }

    /** 在云端开通当前用户的账号，成功时账号名和密码记入用户，返回 0 */
    public int registerUser() {
        // Returns -1 without a user. Credentials are copied from a successful reply; the return
        // value comes from cloudUser.isRegisterTopvdn() after that, not from the response tag.
        if (cloudUser == null) {
            return -1;
        }
        ValueHolder<String> vh = api.registerUser(cloudUser.serverUserId);
        if (vh.tag == 0) {
            try {
                JSONObject resp = new JSONObject(vh.value);
                cloudUser.cloudName = resp.optString("cloudName");
                cloudUser.cloudPassword = resp.optString("cloudPassword");
            } catch (JSONException e) {
                ServerUtils.checkResult(vh.value);
                Logger.debug(TAG, e);
            }
        }
        return cloudUser.isRegisterTopvdn() ? 0 : -1;
    }

    /** 断开上一个连接，等 login 重新连 */
    public void start() {
        init();
    }

    public void login(String cloudName, String cloudPassword) {
        startCloudService(cloudName, cloudPassword);
    }
    
    
    
    /**
     * Scans the whole list and keeps the last record with a matching uuid; that record leaves the
     * memory list and the DAO deletes by uuid. Nothing happens when no record matches.
     */
    public void removeDevUserAuthority(Device device){
        DevUserAuthorityModel model = null;
        for(DevUserAuthorityModel model1 : devUserAuthList){
            model = model1.devUuid.equals(device.devUuid) ? model1 : model;
        }
        if(model != null){
            devUserAuthList.remove(model);
            devUserAuthDao.deleteByDevUuid(device.devUuid);
        }
    }
    
    /**
     * Same last-match removal as removeDevUserAuthority, keyed directly by uuid.
     */
    public void removeDevUserAuthorityByUuid(String uuid){
        DevUserAuthorityModel model = null;
        for(DevUserAuthorityModel model1 : devUserAuthList){
            model = model1.devUuid.equals(uuid) ? model1 : model;
        }
        if(model != null){
            devUserAuthList.remove(model);
            devUserAuthDao.deleteByDevUuid(uuid);
        }
    }
    
    /**
     * Upsert by device uuid, using the last matching record. An existing record is replaced only
     * when the user id or nickname differs, and it takes over the old id so the DAO updates the
     * same row; a new uuid is appended and inserted.
     */
    public void saveDevUserAuthority(DevUserAuthorityModel devUserAuthorityModel) {
        LogcatUtils.logMessage(TAG, "insertDevUserAuthRe");
        Logger.debug(TAG, "devUserAuthorityModel:"+devUserAuthorityModel.toString());
        DevUserAuthorityModel model = null;
        for (DevUserAuthorityModel model1 : devUserAuthList) {
            model = model1.devUuid.equals(devUserAuthorityModel.devUuid) ? model1 : model;
        }

        if (model != null) {
            if ((model.userId!=devUserAuthorityModel.userId) || !model.nickName.equals(devUserAuthorityModel.nickName)) {
            	devUserAuthorityModel.id = model.id;
            	devUserAuthList.remove(model);
            	devUserAuthList.add(devUserAuthorityModel);
            	devUserAuthDao.updateModel(devUserAuthorityModel);
            }
        } else {
        	devUserAuthList.add(devUserAuthorityModel);
        	devUserAuthDao.insertModel(devUserAuthorityModel);
        }
    }
    
    // 0: not authorized, 1: authorized to the current user, 2: authorized to another user
    public int getDevUserAuthState(Device dev){
        DevUserAuthorityModel model = null;

        for (DevUserAuthorityModel model1 : devUserAuthList) {
            model = model1.devUuid.equals(dev.devUuid) ? model1 : model;
        }
        int state = 0;
        
        if (model == null) {
            state = 0;
        } else {
            User user = SdkCore.getInstance().userMgr.getCurrentUser();
            if(user != null && user.isLogon){
                if(model.userId == user.serverUserId){
                    state = 1;
                }else{
                    state = 2;
                }
            }
        }
        return state;
    }
    
    /**
     * Returns the nickname of the last record matching the device, or an empty string when there
     * is none.
     */
    public String getDevUserNickName(Device dev){
        DevUserAuthorityModel model = null;
        for(DevUserAuthorityModel model1 : devUserAuthList){
            model = model1.devUuid.equals(dev.devUuid) ? model1 : model;
        }
        return model != null ? model.nickName : "";
    }
    
    /**
     * error_code 0 records the device as authorized to this user and returns 0. Codes 629143 and 2
     * record the previous authorizer, read from the nested error_info, and return that code. Any
     * other code drops the local record and returns -1, as do request and parse failures.
     */
    public int bindDevice(User user, String uuid){
        int errorCode = -1;
        ValueHolder<?> valueHolder = api.queryDeviceByUuid(uuid);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                errorCode = resp.getInt("error_code");
                if(errorCode == 0){
                    saveDevUserAuthority(new DevUserAuthorityModel(uuid,user.serverUserId,user.nickName));
                    return 0;
                }else if(errorCode == 629143 || errorCode == 2){//other people device, error_code: 629143
                    String error_info = resp.optString("error_info");
                    JSONObject object = new JSONObject(error_info);
                    int preAuthUserId = object.optInt("preAuthUserId");//userId
                    String preAuthUserNickName = object.optString("preAuthUserNickName");//name
                    DevUserAuthorityModel model = 
                            new DevUserAuthorityModel(uuid,preAuthUserId,preAuthUserNickName);
                    saveDevUserAuthority(model);
                    return errorCode;
                }else{
                    removeDevUserAuthorityByUuid(uuid);
                }
                
            } catch (Exception e) {
                Logger.error(TAG, e.getStackTrace().toString());
            }
        }
        
        return -1;
    }
    
    public List<DeviceEvent> queryDeviceEvents(String cid) {
        ValueHolder<?> valueHolder = api.getByPathId(cid);
        List<DeviceEvent> events = new ArrayList<>();
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                int error_code = resp.getInt("error_code");
                if(error_code==0){
                    String error_info = resp.getString("error_info");
                    JSONObject errorInfoJson = new JSONObject(error_info);
                    JSONArray eventAndStatusList = errorInfoJson.getJSONArray("eventAndStatusList");
                    // Example: recordType 1 with curStatus 3 gives setEventType(3, 1); recordType
                    // 2 uses eventType; any other recordType stores 0 with that recordType.
                    for (int i=0; i<eventAndStatusList.length();i++){
                        DeviceEvent event = new DeviceEvent();
                        
                        JSONObject eventJson = eventAndStatusList.getJSONObject(i);
                        int recordType = eventJson.getInt("recordType");
                        // recordType 1: status change, 2: event
                        event.setEventType(
                                recordType==1?eventJson.getInt("curStatus"):
                                    recordType==2?eventJson.getInt("eventType"):0, recordType);
                        event.time = eventJson.getLong("time");
                        events.add(event);
                    }
                    
                }
            } catch (JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
            	Logger.debug(TAG, e);
            }
        }
        
        return events;
    }
    
    /**
     * Builds Device objects from the user's server device list, mapping cid to both devMac and
     * vodDevice.deviceCId. SIM fields are filled only when simIccid is non-empty, with simSupport
     * set to 1. Returns an empty list when the request fails; a parse error part-way returns the
     * devices already built, without pairing.
     */
    public List<Device> getRemoteDevices(long serverUserId){
        ValueHolder<?> valueHolder = api.getUserDeviceList(serverUserId);
        List<Device> devList = new ArrayList<>();
        if (valueHolder.tag == 0) {
            try {
                JSONArray resp = new JSONArray((String) valueHolder.value);
                for (int i=0; i<resp.length();i++){
                    JSONObject js = resp.getJSONObject(i);
                    Device dev = new Device();
                    dev.devType = js.optInt("devType");
                    dev.deviceName = js.optString("deviceName");
                    dev.macAddr = js.optString("macAddr");
                    dev.devUuid = js.optString("uuid");
                    dev.host = js.optString("ipAddrStr");
                    dev.password = js.optString("wifiPwd");
                    dev.bssid = js.optString("bssid");
                    dev.ssid = js.optString("ssid");
                    
                    dev.devMac = js.optString("cid");
                    dev.vodDevice.deviceCId = dev.devMac;
                    dev.vodDevice.devUuid = dev.devUuid;
                    dev.model = js.optString("model");
                    dev.version = js.optString("version");
                    dev.lastAccessDate = js.optLong("lastUseDate");
                    // bindedPhoneFlag receives this phone's client id, the same value used as the
                    // MQTT client id.
                    dev.bindedPhoneFlag = SdkCore.getInstance().phoneMgr.init();
                    dev.cameraNo= js.optString("sn");

                    String iccid = js.optString("simIccid");
                    if(!StringUtils.isEmpty(iccid)){
                        dev.simCardParamInfo.simSupport = 1;
                        dev.simCardParamInfo.simCcid = iccid;
                        dev.simCardParamInfo.lifeState = js.optString("simState");
                        dev.simCardParamInfo.assistantflag = js.optInt("simAssistantflag");
                        dev.simCardParamInfo.lastModifyDate = js.optLong("simDate");
                        dev.simCardParamInfo.simCardType = js.optInt("category");
                    }
                    devList.add(dev);
                }
                pairRearCameras(devList);
            } catch (JSONException e) {
            	ServerUtils.checkResult((String)valueHolder.value);
                Logger.debug(TAG, e);
            }
        }
        return devList;
    }
    /**
     * Links a front device to its rear-camera device by ssid: for a front ssid of "CAM1" the
     * partner is the device whose ssid is "CAM1_ddp_rear". Both are marked as repeaters, the rear
     * one becomes the first-found child, and the search stops at that first match.
     */
    public void pairRearCameras(List<Device> devList){
        for(int i=0;i<devList.size();i++){
            Device dev = devList.get(i);
            //需要组成手机后视模块的设备就是后视频模块自己，只保存前路、后路分组设备的前路信息
            //这样各模块统一展示时，只要展示前路，就可以知道是分组设备
            if(dev.model.equals("BelteTix X2Pro") || dev.model.equals("BelteTix X2Pro_Overseas") || dev.model.equals("BelteTix S801")){
                for(int j=0;j<devList.size();j++){
                    Device tempDev = devList.get(j);
                    if(tempDev!=null && tempDev.ssid.equals(dev.ssid+"_ddp_rear")) {
                        dev.deviceKind = Device.devTypeRepeater;
                        tempDev.deviceKind = Device.devTypeRepeater;
                        if (dev.children == null) {
                            dev.children = new ArrayList<>();
                        }
                        dev.children.add(tempDev);
                        tempDev.setParentDevice(dev);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * True only when a record for this uuid names the current user. Unlike getDevUserAuthState,
     * the user's isLogon flag is not checked.
     */
    public boolean isAuthorizedDevice(Device dev){
        User currUser = SdkCore.getInstance().userMgr.getCurrentUser();
        if(currUser != null){
            for(DevUserAuthorityModel model : devUserAuthList){
                if(model.devUuid.equals(dev.devUuid) && model.userId == currUser.serverUserId){
                    return true;
                }
            }
        }
        return false;
    }
    

    
    /**
     * msgContent must be JSON with uuid and curStatus. Unknown devices and statuses equal to the
     * stored one are skipped, so a repeated push neither persists nor dispatches again. Any parse
     * error is only logged.
     */
    public void handleStatusPush(VPushMsg newMsg){
        try {
            JSONObject js = new JSONObject(newMsg.msgContent);
            String uuid = js.getString("uuid");
            Device dev = SdkCore.getInstance().deviceMgr.getDevByUuid(uuid);
            int newStatus = js.getInt("curStatus");

            
            if(dev == null || dev.workingStatus == newStatus){//脏数据或者已经处理过就不处理
                return;
            }
            dev.workingStatus = newStatus;
            
            SdkCore.getInstance().deviceMgr.devProvider.update(dev);
            dispatch(17825812, dev);

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
    
    /**
     * Relies on LocalSaveUserOptBean's equals, so an equal bean already queued is neither added
     * again nor inserted twice into the DAO.
     */
    public void insertLocalSaveOptBean(LocalSaveUserOptBean localSaveUserOptBean){
        LogcatUtils.logMessage(TAG, "insertLocalSaveOptBean");
        if(!localSaveOptBeans.contains(localSaveUserOptBean)){
            Logger.debug(TAG, "insertLocalSaveOptBean  localSaveUserOptBean:"+localSaveUserOptBean.toString());
            localSaveOptBeans.add(localSaveUserOptBean);
            localSaveDao.insertBean(localSaveUserOptBean);
        }
        
    }
    
    /**
     * Removes the bean from memory and deletes its row by id, but only when an equal bean is in
     * the list.
     */
    public void deleteLocalSaveOptBean(LocalSaveUserOptBean localSaveUserOptBean){
        LogcatUtils.logMessage(TAG, "deleteLocalSaveOptBean");
        if(localSaveOptBeans.contains(localSaveUserOptBean)){
            localSaveOptBeans.remove(localSaveUserOptBean);
            localSaveDao.deleteById(localSaveUserOptBean.id);
        }
    }
    
    /**
     * pubType 1 marks the device public and any other value private, but only after the request
     * succeeds.
     */
    public int setDevicePublic(VodDevice device, int pubType) {
        ValueHolder<?> valueHolder = api.getPageByIdAndType(device.deviceCId, pubType);
        if (valueHolder.tag == 0) {
            device.isPublic = pubType == 1 ? true : false;
        }
        
        return valueHolder.tag;
    }
    
    
    public int onPhoneConnectedResult() {
        return -1;
    }
    
    /**
     * The cloud path publishes to the device's topic and then, only if that worked, to the caller
     * user msg.fname; the return code is that of the last send. Without the link, only the
     * connected local device with the same cid is tried, using msg.toString() instead of
     * getSendMsg().
     */
    public int respondCall(CallRequestMsg msg, boolean accept) {
        int retCode = -1;
        
        if (accept) {
            msg.action = "accept";
        }else {
            msg.action = "rejuct";
        }

        if (connected) {
            // dst is an online device
            VodDevice vodDevice = this.findDeviceByCid(msg.cid);
            ValueHolder<String> valueHolder = sendPoint2PointMessage(vodDevice, msg.getSendMsg());
            retCode = valueHolder.tag;
            if (retCode == 0) {
                valueHolder = sendToUser(msg.fname, SdkCore.getInstance().phoneMgr.init(), msg.getSendMsg());
                retCode = valueHolder.tag;
            }
            
            return retCode;
        } else {
            Device cDev = SdkCore.getInstance().deviceMgr.getCurConnectDev();

            if(cDev != null && cDev.isConnected){
                if(msg.cid.equals(cDev.vodDevice.deviceCId)){
                    retCode = SdkCore.getInstance().deviceMgr.callRequest(cDev, msg.toString()).faultNo;
                }
            }
            
            return retCode;
        }
    }

    /**
     * Unlike the other requests, this one goes out through the HTTP api rather than MQTT, and the
     * callback is registered with PendingRequest's default timeout. A failed send calls onCancel
     * at once; a null callback just skips that step.
     */
    public void requestCall(String cid, User srcUser, RequestCallback callback) {
        CallRequestMsg msg = new CallRequestMsg(cid, srcUser, "call");
        int retCode = -1;
        
        String payload = TopvdnMsg.creatCallRequestMsg(cid, msg);
        
        ValueHolder<?> valueHolder = api.sendRawMessage(payload);
        retCode = valueHolder.tag;

        if (callback != null) {
            if (retCode == 0) {
                addPendingCallback(msg.msgid, callback);
            } else {
                callback.onCancel();
            }
        }
    }
    
    /**
     * Registers with two allowed responses, so the callback entry survives the first reply and is
     * removed after the second or on timeout; a failed publish calls onCancel right away.
     */
    public int requestCapture(VodDevice vodDevice, RequestCallback callback, long timeout) {
        TopvdnMsg msg = new CaptureRequestMsg(vodDevice, "capture");
        ValueHolder<String> valueHolder = this.sendPoint2PointMessage(vodDevice, msg.getSendMsg());
        int retCode = valueHolder.tag;

        if (callback != null) {
            if (retCode == 0) {
                addTimedCallback(msg.msgid, callback, timeout, 2);
            } else {
                callback.onCancel();
            }
        }
        
        return retCode;
    }

    /**
     * Same pattern as requestCapture, but the entry is removed after a single response.
     */
    public int requestSwitchCam(VodDevice vodDevice, RequestCallback callback, long timeout) {
        TopvdnMsg msg = new SwitchRemoteCamRequestMsg(vodDevice, "switchCam");
        ValueHolder<String> valueHolder = this.sendPoint2PointMessage(vodDevice, msg.getSendMsg());
        int retCode = valueHolder.tag;

        if (callback != null) {
            if (retCode == 0) {
                addTimedCallback(msg.msgid, callback, timeout, 1);
            } else {
                callback.onCancel();
            }
        }
        return retCode;
    }

    /**
     * Sends a "down" request naming the file and waits for one response within timeout
     * milliseconds.
     */
    public int requestImageDownload(VodDevice vodDevice, String filename, RequestCallback callback, long timeout) {
        TopvdnMsg msg =new ImgDownRequestMsg("down", filename);
        ValueHolder<String> valueHolder = this.sendPoint2PointMessage(vodDevice, msg.getSendMsg());
        int retCode = valueHolder.tag;

        if (callback != null) {
            if (retCode == 0) {
                addTimedCallback(msg.msgid, callback, timeout, 1);
            } else {
                callback.onCancel();
            }
        }
        return retCode;
    }
    
    /**
     * Sends startStandBy and expects one response; any failure before registration calls onCancel.
     */
    public int requestStandBy(VodDevice vodDevice, RequestCallback callback, long timeout) {
        TopvdnMsg msg = new CaptureRequestMsg("startStandBy");
        ValueHolder<String> valueHolder = this.sendPoint2PointMessage(vodDevice, msg.getSendMsg());
        int retCode = valueHolder.tag;

        if (callback != null) {
            if (retCode == 0) {
                addTimedCallback(msg.msgid, callback, timeout, 1);
            } else {
                callback.onCancel();
            }
        }
        
        return retCode;
    }

    /**
     * Returns the device's status, or -1 for a null device or a failed request. The cid argument
     * is used as a uuid both for the request and for finding the local Device, whose workingStatus
     * is kept in step.
     */
    public int queryRemoteDevLineState(VodDevice vodDevice, String cid){
        int retcode = -1;
        if(vodDevice == null){
            Logger.error(TAG, "queryRemoteDevLineState vodDevice == nul, return.");
            return retcode;
        }
            
        ValueHolder<?> valueHolder = api.queryDeviceStatusByUuid(cid);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                if(!resp.isNull("mqtt")){
                    vodDevice.mqttStatus = resp.getInt("mqtt");
                }
                
                if(!resp.isNull("status")){
                    vodDevice.status = resp.getInt("status");
                    Device dev = SdkCore.getInstance().deviceMgr.getDevByUuid(cid);
                    if(dev != null){
                        dev.workingStatus = vodDevice.status;
                    }
                }

                // Example: status 3 with MQTT online gives isOnline true; status 2, or MQTT
                // offline, gives false.
                boolean cloudOnline =  (vodDevice.status==1 || vodDevice.status==3) ? true: false;
                vodDevice.isOnline = vodDevice.isMqttOnline() && cloudOnline;

                dispatch(17825812, (Object) null);
                return vodDevice.status;
            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
        }
        return retcode;
    }
    
    public void addDevice(String topic, String payload, TransferListener listener) {
        api.sendRawMessage(payload);
    }
    
    /**
     * Returns 0 only when error_code is present and 0; a missing or non-zero code gives -1, a
     * failed request returns its tag, and a JSON error returns the tag 0.
     */
    public int updateDeviceConfig(String payloadCid, String cid, int cfgType){
        String url = getUrlByType(cfgType);
        ValueHolder<?> valueHolder = api.sendControlCommand(payloadCid, cid, cfgType, url);
        if (valueHolder.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) valueHolder.value);
                if(!resp.isNull("error_code")) {
                    int error_code = resp.optInt("error_code");
                    if(error_code == 0){
                        return 0;
                    }else{
                        return -1;
                    }
                }
                return -1;
            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
        }
        return valueHolder.tag;
    }
    
    /**
     * 101 selects the config URL and 102 the command URL; any other type sends an empty URL.
     */
    private String getUrlByType(int cfgType){
        String url = "";
        switch (cfgType){
            case 101:
                url = DeviceUrls.getConfigUrl();
                break;
            case 102:
                url = DeviceUrls.getCommandUrl();
                break;
            default:
                break;
        }
        return url;
    }
    
    /**
     * Sends an empty share URL with flag 0; the local flag is cleared only on success.
     */
    public int setDeviceUnshared(VodDevice device) {
        ValueHolder<?> vh = api.updateShareStatus(device.deviceCId, "", 0);
        if (vh.tag == 0) {
            device.isShared = false;
        }
        return vh.tag;
    }
    
    /**
     * The local flag is set only after the server accepts the URL.
     */
    public int setDeviceShared(VodDevice device, String sharedUrl) {
        ValueHolder<?> vh = api.updateShareStatus(device.deviceCId, sharedUrl, 1);
        if (vh.tag == 0) {
            device.isShared = true;
        }
        return vh.tag;
    }
    
    /**
     * isShare and isPublic count as true only when equal to 1; missing keys read as false.
     */
    public int queryShareState(VodDevice device) {
        ValueHolder<?> vh = api.queryShareInfo(device.devUuid);
        if (vh.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) vh.value);
                
                boolean isShared = 1 == resp.optInt("isShare");
                boolean isPublic = 1 == resp.optInt("isPublic");
                device.isShared = isShared;
                device.isPublic = isPublic;
                
            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
        }
        
        return vh.tag;
        
    }
    
    /**
     * Runs two blocking queries in sequence and ignores their results, so on failure the returned
     * shareInfo holds whatever was stored before.
     */
    public VodDevShareInfo getShareInfo(VodDevice device) {
        queryDeviceStatus(device);
        queryShareUsers(device);
        
        
        return device.shareInfo;
    }
    
    /**
     * Each entry needs name and coverPath, so one bad entry aborts the whole update before
     * merging. The merge goes into the existing list object rather than replacing it, then
     * shareInfo is dispatched.
     */
    private int queryShareUsers(VodDevice vodDevice) {
        ValueHolder<?> vh = api.queryShareList(vodDevice.devUuid);
        if (vh.tag == 0) {
            try {
                JSONArray resp = new JSONArray((String) vh.value);
                List<User> vodUsers = new ArrayList<>();
                for (int i = 0; i < resp.length(); i++) {
                    JSONObject js = resp.getJSONObject(i);
                    User vodUser = new User();
                    vodUser.loginName = js.getString("name");
                    vodUser.coverPath = js.getString("coverPath");
                    
                    vodUsers.add(vodUser);
                }
                mergeUserList(vodDevice.shareInfo.getShareUserList(), vodUsers);
                
                dispatch(1114118, vodDevice.shareInfo);
            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
        }
        
        return vh.tag;
    }
    
    /**
     * Uses User.equals. Example: dest [A, B] and src [B, C] become [A, B, C] after the add pass
     * and [B, C] after the remove pass; surviving users keep their places and new ones are
     * appended.
     */
    private void mergeUserList(List<User> dest, List<User> src) {
        for (User user : src) {
            if (!dest.contains(user)) {
                dest.add(user);
            }
        }
        
        // 从已查看列表中找到新列表中没有的，则删除
        Iterator<User> iter = dest.iterator();
        while (iter.hasNext()) {
            User user = iter.next();
            if (!src.contains(user)) {
                iter.remove();
            }
        }
    }
    
    /**
     * Returns the stored total, so after a failed request the previous value comes back.
     */
    public int queryWatchedTotal(VodDevice vodDevice) {
        ValueHolder<?> vh = api.queryFlowRecord(vodDevice.deviceCId);
        if (vh.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) vh.value);
                vodDevice.shareInfo.watchedTotalNum = resp.optInt("totalWatcher");
            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
        }
        
        return vodDevice.shareInfo.watchedTotalNum;
    }
    
    /**
     * Returns an empty list when the request fails; the three arguments are passed to the api
     * unchanged.
     */
    public List<VodDevice> searchDevices(VLatLng center, VLatLng test, int capabilityType) {
        List<VodDevice> devices = new ArrayList<>();
        ValueHolder<?> vh = api.queryGpsTrack(center, test, capabilityType);
        if (vh.tag == 0) {
            devices = parseDeviceList((String) vh.value);
        }
        
        return devices;
    }
    
    /**
     * A parse error part-way returns the devices built before it.
     */
    private List<VodDevice> parseDeviceList(String json) {
        List<VodDevice> devices = new ArrayList<>();
        try {
            JSONArray resp = new JSONArray(json);
            for (int i = 0; i < resp.length(); i++) {
                JSONObject js = resp.getJSONObject(i);
                VodDevice device = new VodDevice();
                device.deviceCId = js.optString("cid");
                device.isOnline = js.optBoolean("isOnline");
                device.rtmpUrl = js.optString("liveAddress");
                device.shareInfo.watchingNum = js.optInt("onlinePerson");
                device.speed = js.optInt("speed");
                device.latitude = js.optDouble("latitude");
                device.longitude = js.optDouble("longitude");
                device.status = js.optInt("workStatus");
                device.bindvyouUserName = js.optString("name");
                device.bindUserId = js.optLong("userId");
                device.bindUserCoverUrl = js.optString("coverPath");
                
                devices.add(device);
            }
        } catch (JSONException e) {
            Logger.debug(TAG, e);
        }
        
        return devices;
    }
    
    /**
     * Returns null when the request or parsing fails, and an empty string when liveAddress is
     * missing.
     */
    public String queryLiveUrl(VodDevice vodDevice) {
        ValueHolder<?> vh = api.queryPlaybackByCid(vodDevice.deviceCId);
        if (vh.tag == 0) {
            try {
                JSONObject resp = new JSONObject((String) vh.value);
                vodDevice.rtmpUrl = resp.optString("liveAddress");
                return vodDevice.rtmpUrl;
            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
        }
        
        return null;
    }
    
    /**
     * workStatus 4 is folded into 3, and an offline device is forced to 0. Example: online with 4
     * gives 3, offline with 2 gives 0. The updated device is dispatched after every successful
     * parse.
     */
    public int queryDeviceStatus(VodDevice vodDevice) {
        ValueHolder<?> vh = api.queryOrderDetail(vodDevice.devUuid);
        if (vh.tag == 0 && vodDevice != null) {
            try {
                JSONObject resp = new JSONObject((String) vh.value);
                vodDevice.latitude = resp.optDouble("latitude");
                vodDevice.longitude = resp.optDouble("longitude");
                vodDevice.speed = resp.optInt("speed");
                vodDevice.isOnline = resp.optBoolean("isOnline");
                vodDevice.status = resp.optInt("workStatus");
                vodDevice.status = vodDevice.status == 4 ? 3 : vodDevice.status;

                vodDevice.shareInfo.watchingNum = resp.optInt("onlinePerson");
                vodDevice.shareInfo.watchedTotalNum = resp.optInt("totalWatcher");
                
                if(!vodDevice.isOnline){
                    vodDevice.status = 0;
                }
                
                dispatch(1114120, vodDevice);
            } catch (JSONException e) {
                Logger.debug(TAG, e);
            }
        }
        
        return vh.tag;
    }
    
    /**
     * The message's cid field is set to the device's uuid, not its deviceCId.
     */
    public int sendDeviceCommand(VodDevice device, String action) {
        TopvdnMsg msg = new TopvdnMsg(action);
        msg.cid = device.devUuid;
        ValueHolder<String> vh = sendPoint2PointMessage(device, msg.getSendMsg());
        return vh.tag;
    }
    
    /**
     * One shared timer ticks every second for all watched devices. Mode 1 runs every 5 ticks, mode
     * 2 every 25, and any other value every 10. Devices are appended without a duplicate check,
     * and the timer is created only when none exists, so later calls only add devices and change
     * the mode.
     */
    public void startStatusPolling(Device device, int queryType) {
        this.queryType = queryType;
        
        this.watchedDevices.add(device.vodDevice);
        if (this.queryTimer == null) {
            this.queryTimer = new CancelableTimer("startQueryRemoteDevStatus");
            this.queryTimer.schedule(new TimerTask() {
                // Counters live in this TimerTask instance, so they start again from 0 whenever
                // the timer is recreated after being stopped.
                long tick        = 0;
                int  statusErrors = 0;
                int  lineErrors   = 0;
        
                // Once errNum reaches maxNum, every watched device is marked offline with status
                // 0, dispatched, and all polling stops, which also drops the timer.
                private void reportErrors(int errNum, int maxNum) {
                    if (errNum >= maxNum) {
                        for (VodDevice device : watchedDevices) {
                            device.isOnline = false;
                            device.status = 0;
                            dispatch(1114120, device);
                        }
                        Logger.info(TAG, "handlerError errNum = " + errNum + ", maxNum = " + maxNum
                                + ", stopQueryRemoteDevStatus");
                        stopStatusQuery(null);
                    }
                }
        
                @Override
                public void run() {
                    int ret = 0;
                    switch (VodService.this.queryType) {
						case 1:
							// tick starts at 0 and the delay is 0, so the first round runs at
							// once; after that it runs every 5 seconds.
							if(tick % 5 == 0) {
								statusCheckPending = false;
								// The first failing request ends the round, and the devices after
								// it wait for the next round.
								for(int i = 0; i < watchedDevices.size(); i++) {
									VodDevice vodDev = watchedDevices.get(i);
									ret = sendDeviceCommand(vodDev,"querryStatus");//查询在线状态
									if(ret != 0) {
										break;
									}
									ret = queryShareUsers(vodDev);//查询分享设备的用户列表
									if(ret != 0) {
										break;
									}
								}
								tick = 0;
								// Five failed rounds in a row, about 25 seconds, trigger
								// reportErrors; one good round resets the count.
								if (ret != 0) {
									lineErrors++;
									reportErrors(lineErrors, 5);
								}else {
									lineErrors = 0;
								}
							}
							break;
						case 2:
							// Mode 2 rounds run every 25 seconds, and three consecutive failures,
							// about 75 seconds, stop polling.
							if(tick % 25 == 0) {
								for(VodDevice device : watchedDevices) {
									ret = queryDeviceStatus(device);
									if(ret != 0) {
										break;
									}

									ret = queryShareUsers(device);
									if(ret != 0) {
										break;
									}
								}
								tick = 0;
								if (ret != 0) {
									statusErrors++;
									reportErrors(statusErrors, 3);
								}else {
									statusErrors = 0;
								}
							}
							break;
						
						
						default:
							// The default mode only refreshes share users and never counts errors.
							if(tick % 10 == 0) {
								for(VodDevice device : watchedDevices) {
									queryShareUsers(device);
								}
								tick = 0;
							}
							break;
					}
                    tick++;
                    // device is the one passed to the call that created the timer, so its SIM
                    // state is checked on every tick even after it has left the watch list.
                    if(device.simCardParamInfo.isHalfDeactivatedState()){
                        stopStatusQuery(device.vodDevice);
                    }
                    // Any watched device whose local SIM is half-deactivated is dropped; removing
                    // it inside this loop is possible because the list is copy-on-write.
                    for (VodDevice watched : watchedDevices) {
                        Device watchedDev = SdkCore.getInstance().deviceMgr.getDevByUuid(watched.devUuid);
                        if (watchedDev != null && watchedDev.simCardParamInfo.isHalfDeactivatedState()) {
                            stopStatusQuery(watched);
                        }
                    }
                }
        
            }, 0, 1000);
        }
    }
    
    /**
     * null removes every watched device. The timer is cancelled only when the list ends up empty,
     * so polling goes on for the others.
     */
    public void stopStatusQuery(VodDevice vodDevice) {
        if (vodDevice == null) {
            this.watchedDevices.clear();
        } else {
            this.watchedDevices.remove(vodDevice);
        }
        
        if (this.queryTimer != null && this.watchedDevices.size() == 0) {
            this.queryTimer.cancel();
            this.queryTimer = null;
        }
    }

	/**
	 * Filled by createPayOrder from the nested error_info of the order reply.
	 */
	static public class TradeResult {
        public String tradeId;
        public double totalFee;
    }

    @Override
    public boolean onMessage(int what, Object obj1) {
        switch (what) {
            case GlobalMsgID.PHONE_INTERNET_CONNECTED:
                Logger.debug(TAG,"GlobalMsgID.PHONE_INTERNET_CONNECTED:");
                onPhoneConnected();
                break;
            case GlobalMsgID.DEVICE_ADD_GET_ALL_INFO:
                Logger.debug(TAG," GlobalMsgID.DEVICE_ADD_GET_ALL_INFO:");
                User currentUser = SdkCore.getInstance().userMgr.getCurrentUser();
                if(currentUser != null && currentUser.isLogon){
                    Device dev = (Device)obj1;
                    Logger.debug(TAG," GlobalMsgID.DEVICE_ADD_GET_ALL_INFO:dev:"+dev.toString());
                    // Queues a bind operation (type 2, not yet synced) for the newly added device,
                    // but only while a user is logged on.
                    insertLocalSaveOptBean(new LocalSaveUserOptBean(currentUser.serverUserId,dev.devUuid, 2,false));
                }
                break;
            default:
                break;
        }
        return false;
    }
    
    public void onPhoneConnected() {
        syncLocalToServer(true);
    }
    
    /**
     * The guard prevents overlapping syncs. In async mode it is cleared in onFinish after the pool
     * task ends; in sync mode it is cleared right after syncOnce returns on the caller's thread.
     */
    public void syncLocalToServer(boolean isAysn) {
        if(syncingLocal){
            Logger.debug(TAG, "isSysnLocalToServering:"+syncingLocal);
            return;
        }
        syncingLocal = true;
        //若非上次备份未完成,则执行本次
        Logger.debug(TAG, "sysnLocalSaveToServer() localSaveUserOptBeanList:"+localSaveOptBeans.toString());
        if(isAysn){
            ThreadPoolManager.submitTask(new NamedTask("sync_local_to_server"){
                @Override
                public void execute() {
                    syncOnce();
                }

                @Override
                protected void onFinish() {
                    syncingLocal = false;
                }
            });
        }else{
            syncOnce();
            syncingLocal = false;
        }
    }
    
    /**
     * Does nothing without a logged-on user. It sorts the queue, keeps the current user's entries,
     * runs each unsynced operation, deletes the ones that succeeded or were already synced, and
     * then reconciles the full device list with the server.
     */
    private void syncOnce(){
        User user = SdkCore.getInstance().userMgr.getCurrentUser();
        if (user == null || !user.isLogon) {
            return;
        }
        
        Collections.sort(localSaveOptBeans);
        Logger.debug(TAG, "after localSaveUserOptBeanList:"+localSaveOptBeans.toString());
        
        List<LocalSaveUserOptBean> locNedSyncLists = new ArrayList<>();
        for(int index = 0; index < localSaveOptBeans.size(); index++){
            LocalSaveUserOptBean item = localSaveOptBeans.get(index);
            if(localSaveOptBeans.get(index).userServerId == user.serverUserId){
                locNedSyncLists.add(item);
            }
        }
        Logger.debug(TAG, "after locNedSyncLists:"+locNedSyncLists.toString());
        
        //同步到服务端成功之后，将本地同步数据集合从本地Map移除
        List<LocalSaveUserOptBean> nedRemovedLists = new ArrayList<>();
        for(int index = 0; index < locNedSyncLists.size(); index++){
            LocalSaveUserOptBean item = locNedSyncLists.get(index);
            //若已经同步过，不再同步
            if(item.isSyncServer){
                nedRemovedLists.add(item);
                continue;
            }

            // operateType 0: verify, 1: authorize, 2: bind
            switch (item.operateType){
                case 0:
                    //验证设备
                    if(verifyDevices(new String[] {item.devUuid}) == 0){
                        nedRemovedLists.add(item);
                    }
                    break;
                case 1:
                    if(authorizeDevices(item.userServerId,new String[]{item.devUuid}) == 0){
                        nedRemovedLists.add(item);
                    }
                    
                    break;
                case 2:
                	// A bind uploads the device and, for a grouped device, its first child in the
                	// same request. If the device is no longer known locally, the item stays
                	// queued.
                	List<CloudDevice> nedUploadCloudDevs = new ArrayList<>();
                	Device device = SdkCore.getInstance().deviceMgr.getDevByUuid(item.devUuid);
                	if(device != null) {
                		// 不管是不是设备分组，都得先把本地的设备信息传到服务器，
                		nedUploadCloudDevs.add(toCloudDevice(device, user));
                		if(device.isRootWithChildren()) {
                			nedUploadCloudDevs.add(toCloudDevice(device.getFirstChild(), user));
                		}
                	
                		if(uploadDevices(item.userServerId, nedUploadCloudDevs) == 0){
                			nedRemovedLists.add(item);
                		}
                	}
                    break;
                default:
                    break;
            }
            
        }
        
        //同步成功，删除
        for(int index = 0; index < nedRemovedLists.size(); index++){
            LocalSaveUserOptBean item = nedRemovedLists.get(index);
            deleteLocalSaveOptBean(item);
        }

        syncDevicesWithServer(user);
    }
    
    
    /**
     * Only verify operations (type 0) are sent here; others stay queued for syncOnce. The queue is
     * read unsorted and without the syncingLocal guard before the same device reconciliation runs.
     */
    public void syncUserDataAsync(User user) {
        Logger.debug(TAG, "syncLocalToServer");
        ThreadPoolManager.submitTask(new NamedTask("sync_local_to_server") {
            @Override
            public void execute() {
                List<LocalSaveUserOptBean> nedRemovedLists = new ArrayList<>();
                for (int i = 0; i < localSaveOptBeans.size(); i++) {
                    LocalSaveUserOptBean item = localSaveOptBeans.get(i);
                    if (item.userServerId != user.serverUserId) {
                        continue;
                    }
                    if (item.isSyncServer) {
                        nedRemovedLists.add(item);
                        continue;
                    }
                    
                    switch (item.operateType) {
                        case 0:
                            // 验证设备
                            if (verifyDevices(new String[] { item.devUuid }) == 0) {
                                nedRemovedLists.add(item);
                            }
                            break;
                        default:
                            break;
                    }
                    
                }
                
                //同步成功，删除
                for (int index = 0; index < nedRemovedLists.size(); index++) {
                    LocalSaveUserOptBean item = nedRemovedLists.get(index);
                    deleteLocalSaveOptBean(item);
                }
                
                syncDevicesWithServer(user);
            }
        });
    }
    
    /**
     * Reconciles by Device.equals. A local device missing remotely is uploaded if never bound,
     * else removed locally; a remote device missing locally is added; a device on both is uploaded
     * when isNedUpToServer says so. SIM devices are then bound.
     */
    public void syncDevicesWithServer(User user) {
        // get user all devices from server.
        List<Device> remoteDevs = getRemoteDevices(user.serverUserId);
        Logger.debug(TAG, "after getRemoteDevs remoteDevs:"+remoteDevs.toString());

        List<Device> devs = SdkCore.getInstance().deviceMgr.getDevList();
        List<Device> localDevs = new ArrayList<>();
        localDevs.addAll(devs);
        Logger.debug(TAG, "after getDevs localDevs:"+localDevs.toString());

        // 需要更新到服务器的本地设备
        List<Device> nedUpdateDev = new ArrayList<>();
        // 需要新增到本地的设备：本地没有，云端有
        List<Device> nedAddLocalDevs = new ArrayList<>();
        // 本地要删除的设备：服务器没有
        List<Device> nedLocalDelDevs = new ArrayList<>();

        // 远程设备为空时，全部本地设备都要更新到服务器
        if (remoteDevs.size() == 0) {
            nedUpdateDev.addAll(localDevs);
        } else {
            for (Device localDev : localDevs) {
                // 如果本地设备远程不存在，如果未同步，则更新到服务器，否则从本地删除
                if (!remoteDevs.contains(localDev) && !localDev.cloudBound) {
                    nedUpdateDev.add(localDev);
                }

                if (!remoteDevs.contains(localDev) && localDev.cloudBound) {
                    nedLocalDelDevs.add(localDev);
                }
                if (remoteDevs.contains(localDev)) {
                    CloudDevice remoteDevice = toCloudDevice(remoteDevs.get(remoteDevs.indexOf(localDev)), user);
                    boolean ready = remoteDevice.isNedUpToServer(toCloudDevice(localDev, user));
                    if (ready) {
                        nedUpdateDev.add(localDev);
                    }
                }
            }
        }

        Logger.debug(TAG, "after nedLocalDelDevs:"+nedLocalDelDevs.toString());
        Logger.debug(TAG, "after nedUpdateDev:"+nedUpdateDev.toString());

        for (Device remoteDev : remoteDevs) {
            if (!localDevs.contains(remoteDev)) {
                nedAddLocalDevs.add(remoteDev);
            }
        }

        Logger.debug(TAG, "after nedAddLocalDevs:"+nedAddLocalDevs.toString());

        // Local removals and additions are applied before the refresh dispatch, so listeners see
        // the merged list.
        SdkCore.getInstance().deviceMgr.removeDevices(nedLocalDelDevs);
        SdkCore.getInstance().deviceMgr.addDevices(nedAddLocalDevs);
        dispatch(264705, (Object) null);

        List<CloudDevice> eds = toCloudDevices(nedUpdateDev, user);
        // 同步到服务器成功，则将标记cloudBound设为true
        if (uploadDevices(user.serverUserId, eds) == 0) {
            for (Device updateDev : nedUpdateDev) {
                updateDev.cloudBound = true;
                SdkCore.getInstance().deviceMgr.devProvider.update(updateDev);
            }
        }

        bindSimDevices(user);

    }
    
    /**
     * Iterates a copy of the device list; only SIM-capable devices are bound, and those the server
     * confirms with 0 are marked cloudOnline and persisted.
     */
    public void bindSimDevices(User user) {
        List<Device> devs = SdkCore.getInstance().deviceMgr.getDevList();
        List<Device> devicesAll = new ArrayList<>();
        devicesAll.addAll(devs);
        for (Device dev : devicesAll) {
            if (dev != null) {
                if(dev.isSupportSim()){ 
                    if(bindDevice(user, dev.devUuid) == 0) {
                        dev.cloudOnline = true;
                        SdkCore.getInstance().deviceMgr.devProvider.update(dev);
                    }
                }
            }
        }
    }
    
    private List<CloudDevice> toCloudDevices(List<Device> devs, User user) {
        List<CloudDevice> eds = new ArrayList<>();
        for (Device dev : devs) {
            eds.add(toCloudDevice(dev, user));
        }
        return eds;
    }
    
    /**
     * A null device yields an empty CloudDevice. isOpenSl is 1 only for a device with a parent,
     * and iccid is sent only when simSupport is 1. The pushId comes from the push manager at call
     * time.
     */
    private CloudDevice toCloudDevice(Device dev, User user) {
        CloudDevice ed = new CloudDevice();
        if (dev != null) {
            ed.bssid = dev.bssid;
            ed.ssid = dev.ssid;
            ed.deviceName = dev.deviceName;
            ed.devType = dev.devType;
            ed.uuid = dev.devUuid;
            ed.ipAddrStr = dev.host;
            ed.macAddr = dev.macAddr;
            ed.model = dev.model;
            ed.runTime = dev.runTime;
            ed.wifiPwd = dev.password;
            ed.cid = dev.devMac;
            ed.lastUseDate = dev.lastAccessDate;
            ed.sn = dev.cameraNo;
            ed.version = dev.version;
            ed.testDate = dev.startTime;
            ed.orderNum = dev.displayName;
            ed.pushId = SdkCore.getInstance().pushMgr.getPushId();

            ed.isOpenSl = dev.hasParent()?1:0;
            if (dev.simCardParamInfo.simSupport == 1) {
                ed.iccid = dev.simCardParamInfo.simCcid;
            }

            // The user's saved location wins, with every "·" turned into "/", so "A·B" becomes
            // "A/B"; only when it is empty is a live location requested.
            if (user != null && !StringUtils.isEmpty(user.location)) {
                ed.location = user.location;
                if (ed.location.indexOf("·") != -1) {
                    ed.location = ed.location.replaceAll("·", "/");
                }

            } else {
                // 如果用户信息里没有保存，则实时获取
                VLocationInfo locationInfo = SdkCore.getInstance().locationMgr
                        .getLocation(5);
                if (locationInfo != null && !StringUtils.isEmpty(locationInfo.getAddressWithSeparator("/"))) {
                    ed.location = locationInfo.getAddressWithSeparator("/");
                }
            }
        }

        return ed;
    }
    
    /**
     * Registers under the lock and starts the expiry timer if needed; the timeout comes from
     * PendingRequest's one-argument constructor.
     */
    public void addPendingCallback(String msgid, RequestCallback callback) {
        PendingRequest pendingRequest = new PendingRequest(callback);
        pendingRequest.startTime = System.currentTimeMillis();
        
        synchronized (pendingCallbacks) {
            this.pendingCallbacks.put(msgid, pendingRequest);
            this.checkCallbackTimer();
        }
    }
    
    /**
     * retries is the number of responses after which the entry is removed; the timer still removes
     * it once timeout milliseconds have passed.
     */
    public void addTimedCallback(String msgid, RequestCallback callback, long timeout, int retries) {
        PendingRequest pendingRequest = new PendingRequest(callback, timeout);
        pendingRequest.startTime = System.currentTimeMillis();
        pendingRequest.retryCount = retries;
        
        synchronized (pendingCallbacks) {
            this.pendingCallbacks.put(msgid, pendingRequest);
            this.checkCallbackTimer();
        }
    }
    
    /**
     * Each response increases attemptCount and calls exactly one callback method. With retryCount
     * 2, the first response leaves the entry in place and the second removes it. Callbacks run
     * outside the lock so slow callback code does not hold it.
     */
    public void onMessageResponse(String msgid, String result, boolean isCanceled, boolean isTimeout) {
        PendingRequest pendingRequest;
        synchronized (pendingCallbacks) {
            pendingRequest = this.pendingCallbacks.get(msgid);
        }
        Logger.debug(TAG, "msgid:"+msgid+" resp:"+result+" isError:"+isCanceled);
        if (pendingRequest != null) {
            pendingRequest.attemptCount += 1;
            
            if (isCanceled) {
                pendingRequest.callback.onCancel();
            } else if (isTimeout) {
                pendingRequest.callback.onTimeout();
            } else {
                pendingRequest.callback.onResult(result);
            }
            
            // An unknown or already removed msgid only rechecks the timer, so late responses after
            // a timeout are dropped.
            if (pendingRequest.attemptCount >= pendingRequest.retryCount) {
                synchronized (pendingCallbacks) {
                    this.pendingCallbacks.remove(msgid);
                }
            }
        }
        
        this.checkCallbackTimer();
    }
    
    /**
     * Keeps the timer running only while requests are pending; callers may already hold the lock,
     * which is fine because Java monitors are reentrant.
     */
    private void checkCallbackTimer() {
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.isEmpty()) {
                this.stopCallbackTimer();
            } else {
                this.startCallbackTimer();
            }
        }
    }
    
    /**
     * Checks pending requests once per second; removal goes through the iterator, the only way to
     * delete from a HashMap view while iterating it.
     */
    private void startCallbackTimer() {
        if (this.callbackTimer == null) {
            this.callbackTimer = new CancelableTimer("msgCallbackHandlerTimer");
            this.callbackTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis();
                    
                    synchronized (pendingCallbacks) {
                        Iterator<PendingRequest> iterator = pendingCallbacks.values().iterator();
                        while (iterator.hasNext()) {
                            PendingRequest pendingRequest = iterator.next();
                            
                            // Example: startTime 10,000 ms and timeoutMillis 5,000 expire on the
                            // first tick at or after 15,000 ms, so the actual timeout can run up
                            // to a second late.
                            long timeElapsed = currentTime - pendingRequest.startTime;
                            if (timeElapsed >= pendingRequest.timeoutMillis) {
                                iterator.remove();
                                pendingRequest.callback.onTimeout();
                                
                                checkCallbackTimer();
                            }
                        }
                    }
                }
            }, 0, 1000);
        }
    }
    
    private void stopCallbackTimer() {
        if (this.callbackTimer != null) {
            this.callbackTimer.cancel();
            this.callbackTimer = null;
        }
    }

    /**
     * Stops polling the reporting device only when the last polling mode passed was 0.
     */
    @Override
    public void onSuccess(Device device) {
        if (queryType == 0) {
            stopStatusQuery(device.vodDevice);
        }
    }

    @Override
    public void onFailure(Device device) {
        
    }
    
    
    
    /**
     * Publishes at QoS 2 to a fresh per-call topic. The returned holder never carries a value; its
     * tag is 0 when published and -1 when the topic is empty or the publish fails.
     */
    public ValueHolder<String> sendPoint2PointMessage(VodDevice dstDevice, String message) {
        // dst is an online device
        String topic = this.getPoint2PointTopic(dstDevice);
        
        int retCode = -1;
        if (!StringUtils.isEmpty(topic)) {
            retCode = this.publishMessage(topic, message, 2);
        }
        
        ValueHolder<String> valueHolder = new ValueHolder<String>(null, retCode);
        
        return valueHolder;
    }
    
    /**
     * Wraps the message in a to-user payload and publishes it to "0/<user>/<clientId>", which has
     * no trailing slash and no salt.
     */
    public ValueHolder<String> sendToUser(String uuid, String clientId, String message) {
        String topic = this.getPointToPointTopicByUser(uuid);
        int retCode = -1;
        
        String payload = TopvdnMsg.creatToUserMsg(uuid, clientId, message);
        
        if (!StringUtils.isEmpty(topic)) {
            retCode = this.publishMessage(topic, payload, 2);
        }
        
        ValueHolder<String> valueHolder = new ValueHolder<String>(null, retCode);
        
        return valueHolder;
    }
    
    /**
     * Example: device uuid "dev1" and client id "c9" give "0/dev1/c9/4821/". The salt is a random
     * number from 0 to 999999, so repeated sends use different topics. Returns null when either id
     * is empty.
     */
    private String getPoint2PointTopic(VodDevice dstDevice) {
        // topic: 0/dstDevUuid/orgClientId/random/
        String dstDevUuid = dstDevice.devUuid;
        String orgClientId = SdkCore.getInstance().phoneMgr.init();
        String topic = null;
        
        if (!StringUtils.isEmpty(dstDevUuid) && !StringUtils.isEmpty(orgClientId)) {
            String salt = String.valueOf(new Random().nextInt(1000000));
            topic = "0" + "/" + dstDevUuid + "/" + orgClientId + "/" + salt + "/";
        } else {
            Logger.error(TAG, "getPoint2PointTopic dstClientId is empty or orgClientId is empty, return null.");
        }
        
        return topic;
    }
    
    private String getPointToPointTopicByUser(String dstUser) {
        // topic: 0/dstUser/orgClientId
        String orgClientId = SdkCore.getInstance().phoneMgr.init();
        String topic = null;
        
        if (!StringUtils.isEmpty(dstUser) && !StringUtils.isEmpty(orgClientId)) {
            String salt = dstUser + "/";
            topic = "0" + "/" + salt + orgClientId;
        } else {
            Logger.error(TAG, "getPoint2PointTopic dstClientId is empty or orgClientId is empty, return null.");
        }
        
        return topic;
    }
    
    /**
     * Returns -1 when there is no client or Paho throws. MqttClient.publish blocks the caller
     * until the QoS exchange completes, so QoS 2 sends wait for the full handshake. getBytes uses
     * the platform default charset, which is UTF-8 on Android.
     */
    private int publishMessage(String topic, String message, int qos) {
        Logger.info(TAG, "Publishing topic = " + topic + ", message = " + message + ", qos = " + qos);
        int retCode = 0;

        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setQos(qos);
        if (mqttClient == null) {
            return -1;
        }
        try {
            mqttClient.publish(topic, mqttMessage);

            Logger.info(TAG, "Message published");
        } catch (MqttException ex) {
            Logger.info(TAG, "reason " + ex.getReasonCode());
            Logger.info(TAG, "msg " + ex.getMessage());
            Logger.info(TAG, "loc " + ex.getLocalizedMessage());
            Logger.info(TAG, "cause " + ex.getCause());
            Logger.info(TAG, "excep " + ex);
            Logger.error(TAG, ex.toString());

            retCode = -1;
        }

        return retCode;
    }
}
