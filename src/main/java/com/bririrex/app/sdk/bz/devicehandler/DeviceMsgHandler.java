/*
 * Turns device commands into request URLs and parameter strings, and passes device replies and
 * pushed messages to one helper. getUrl and getUrlWithParams handle the outgoing side: the
 * command's apiName is the URL, and a per-command switch picks the helper method that builds
 * parameters from the queued request. onResponse drops a reply that carries a fault number and
 * otherwise hands it to the helper method for its command. onMessage does the same for unsolicited
 * messages, keyed by mail message type and usually passed along with the sending device.
 */
package com.bririrex.app.sdk.bz.devicehandler;

import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.CommandProvider;
import com.bririrex.app.sdk.mail.message.MailMsgType;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.handler.DeviceMsgHandlerHepler;
import com.bririrex.app.sdk.wifi.WifiHandler.ScanResultItem;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.utils.Logger;

import org.json.JSONObject;

public class DeviceMsgHandler implements CommandProvider {
  /**
   * A single helper instance serves request building, response parsing and message dispatch, and
   * every switch below delegates to it.
   */
  private DeviceMsgHandlerHepler requestBuilder = new DeviceMsgHandlerHepler();

  @Override
  public String getUrl(CameraCommand cmd) {
    // The URL is only the command's apiName, and getUrlWithParams adds the parameters separately.
    return cmd.apiName;
  }

  @Override
  public String getUrlWithParams(CameraCommand cmd, DelayedMessage request) {
    // A command with no case below falls through the switch and returns this initial empty string,
    // so the method yields no parameters for it.
    String params = "";

    switch (cmd) {
      case DEV_LOGIN_AUTH:
        params = requestBuilder.buildLoginParams(request);
        break;

      // Both credential-change commands expect request.extra to hold the finished parameter String
      // already, and any other type there throws ClassCastException.
      case DEV_LOGIN_MODIFY_AUTH_USER:
      case DEV_LOGIN_MODIFY_AUTH_PWD:
        params = (String)request.extra;
        break;

      case DEV_ROUTER_AUTH_SET:
        // request.extra must be a ScanResultItem holding the router credentials, and a different
        // type throws ClassCastException.
        params = requestBuilder.buildCredentialsJson((ScanResultItem)request.extra);
        break;

      case DEV_SET_DATE:
        // Date setting takes nothing from the request, so the helper builds these parameters on
        // its own.
        params = requestBuilder.buildSystemInfoJson();
        break;

      case DEV_GENERAL_SAVE_PARAM:
        params = requestBuilder.buildParamsJson(request);
        break;

      case DEV_GENERAL_QUERY_PARAM:
        params = requestBuilder.buildStringArrayJson(request);
        break;
      case DEV_SPERAKER_TURN:
        params = requestBuilder.buildSpeakerTurnJson(request);
        break;
      case DEV_SEND_MD5_CODE:
        params = requestBuilder.buildFileMd5Json(request);
        break;
      case DEV_SEND_MD5_CODE_FOR_DEPART:
        params = requestBuilder.buildPartFileMd5Json(request);
        break;
      case DEV_SEND_PHONE_IMEI:
        params = requestBuilder.buildDefaultUserJson(request);
        break;
      case DEV_SEND_LOGON_INFO:
        params = requestBuilder.buildDeviceNameJson(request);
        break;

      case DEV_QUERY_RUN_TIME:
        params = requestBuilder.buildSystemRunTimeJson(request);
        break;

      case DEV_GetLogonInfo:
        params = requestBuilder.buildNumJson(request);
        break;
      case DEV_SUPER_DOWNLOAD:
        params = requestBuilder.buildSwitchJson(request);
        break;

      case DEV_S3_BUCKET_AUTH_SET:
        params = requestBuilder.buildCloudConfigJson(request);
        break;

      case DEV_SET_UUID:
        params = requestBuilder.buildUuidMatchJson(request);
        break;
      
      case DEV_OPR_CALLREQUEST_ACTION:
        params = requestBuilder.passString(request);
        break;
      case DEV_SET_SIM_STATE:
        params = requestBuilder.buildSimStateJson(request);
        break;
      case DEV_PAUSE_SIMCARD_STATE:
        params = requestBuilder.buildDeactivateJson(request);
        break;
      case DEV_GET_SIM_STATE:
        params = requestBuilder.buildFromJson(request);
        break;
      case DEV_GET_BANMASYNC:
        params = requestBuilder.buildRawJson(request);
        break;
    }
    return params;
  }

  @Override
  public void onResponse(CameraCommand cmd, Response response) {
    // A nonzero fault number is logged and handling stops here, so no helper method runs and
    // response.payload stays as received.
    if (response.faultNo != 0) {
      Logger.d("DeviceMsgHandler", "faultNo:" + response.faultNo);
      return;
    }

    // A command without a case is ignored and its response is left unchanged.
    switch (cmd) {
      case DEV_GetLogonInfo:
        // This is the only case that writes back into the response: the parsed info list replaces
        // the raw payload for whoever reads response.payload next.
        response.payload = requestBuilder.parseInfoList(response);
        break;
      // The remaining cases pass the whole response to a helper method chosen per command, and no
      // return value is used.
      case DEV_QUERY_RUN_TIME:
        requestBuilder.applyRunTime(response);
        break;
      case DEV_PAUSE_SIMCARD_STATE:
        requestBuilder.applySimDeactivated(response);
        break;
      case DEV_GET_SIM_STATE:
        requestBuilder.applySimCardInfo(response);
        break;
      case G_DEV_TYPE: {
        requestBuilder.applyBasicDeviceInfo(response);
        break;
      }
      case DEV_LOGIN_SESSION_REQ: {
        requestBuilder.applyAcSessionId(response);
        break;
      }
      case DEV_GET_BASE_INFO: {
        requestBuilder.applyDeviceStatus(response);
        break;
      }
      case DEV_GET_POST_CAM_BASE_INFO:
        requestBuilder.applyMacAddrInfo(response);
        break;
      case DEV_GET_MODULE_STATE: {
        requestBuilder.applyDeviceConfig(response);
        break;
      }
      case DEV_QUERY_TrackInfo: {
        requestBuilder.applyTripStatsMsg(response);
        break;
      }
      case DEV_ROUTER_STATUS_QUERY: {
        requestBuilder.applyAuthValid(response);
        break;
      }
      case DEV_S3_BUCKET_AUTH_GET: {
        // parseCloudConfig is called only for its effect, and unlike parseInfoList any result it
        // returns is not stored in the response.
        requestBuilder.parseCloudConfig(response);
        break;
      }
      case API_GetStorageInfo: {
        requestBuilder.applyStorageInfo(response);
        break;
      }
      case DEV_GET_WIFI_NETWORK_INFO:
        requestBuilder.applyAssociationDevices(response);
        break;
      case DEV_GET_CAM_WIFI_CAPACITY:
        requestBuilder.applyWifiMode(response);
        break;
      case DEV_QUERY_VOD_STATUS_INFO:
        requestBuilder.applyShareInfo(response);
        break;
      case RES_GET_GPS_GSENSOR_REFRESH:
        requestBuilder.handlerGpsAndGsensorRefresh(response);
        break;
      case DEV_GET_TEST_DATE: {
        requestBuilder.applyDateTime(response);
        break;
      }

      case DEV_QUERY_NET_DATA_INFO:
        requestBuilder.applyNetworkTraffic(response);
        break;
      case DEV_GET_4G_CAMERA_STATUS:
        requestBuilder.applyCamStatus(response);
        break;
      case DEV_GET_SIM_FLOW_INFO:
        requestBuilder.applyDataTraffic(response);
        break;
      case RES_GET_EACH_FILE_SIZE:
        requestBuilder.applyStorageQuota(response);
        break;
      case DEV_GET_AUTHQUERY:
        requestBuilder.applyWifiCredentials(response);
        break;
      case RES_GET_EVENT_NUM_FOR_STATIS:
        requestBuilder.applyRecordNum(response);
        break;
      case DEV_GET_REAR_CAM_CONNECT_INFO:
        requestBuilder.applyRearCamState(response);
        break;
      case DEV_QUERY_PARKING_EVENT_LIST:
        requestBuilder.applyPushEvents(response);
        break;
      case DEV_GET_CONNECT_ACC_STATUS:
        requestBuilder.applyAccStatus(response);
        break;
    }
  }

  @Override
  public void onMessage(Device device,Object msgType, JSONObject msgJsonObject) {
    // msgType must be a MailMsgType: any other type throws ClassCastException, and a null value
    // makes the enum switch throw NullPointerException.
    switch ((MailMsgType) msgType) {
      case MSG_TopvdnStatus:
        requestBuilder.applyShareLive(device, msgJsonObject);
        break;
      case MSG_CallTopVdnMedia:
        requestBuilder.forwardDeviceMessage(device, msgJsonObject);
        break;
      case MSG_MMCWarning:
        requestBuilder.applyErrorCode(device, msgJsonObject);
        break;
      case MSG_RecordSizeWarning:
        // This is the only message handled without the sending device, so the helper gets just the
        // JSON body.
        requestBuilder.applyEnableResult(msgJsonObject);
        break;
      case MSG_PowerDown:
        requestBuilder.mailCameraPowerOff(device, msgJsonObject);
        break;
      case  MSG_ButtonMatch:
        requestBuilder.handleCameraRet(device, msgJsonObject);
        break;
      case MSG_ButtonBattery:
        requestBuilder.handleButtonBattery(device, msgJsonObject);
        break;
      case MSG_CameraNeedUpdate:
        requestBuilder.handleRetResult(device, msgJsonObject);
        break;
      case MSG_SetRouterAuth:
        requestBuilder.applyUpdateFlag(device, msgJsonObject);
        break;
      case MSG_UpdateFailed:
        // MSG_CameraNeedUpdate and MSG_UpdateFailed both reach handleRetResult, so only the JSON
        // content tells the helper which message arrived.
        requestBuilder.handleRetResult(device, msgJsonObject);
        break;
      case MSG_RecordStatusChanged:
        requestBuilder.applyRecordStatus(device, msgJsonObject);
        break;
      case MSG_TrackInfoChanged:
        requestBuilder.applyTripStats(device, msgJsonObject);
        break;
      case MSG_EDogStatusChanged:
        requestBuilder.applyEdogStatus(device, msgJsonObject);
        break;
      case MSG_OtherWifiStateChanged:
        requestBuilder.dispatchAssociation(device, msgJsonObject);
        break;
      case MSG_BindWifiResult:
        requestBuilder.handleRelationshipReply(device, msgJsonObject);
        break;
      case MSG_BindWifiBegin:
        requestBuilder.handleRelationship(device, msgJsonObject);
        break;
      case MSG_ModuleState:
        requestBuilder.saveDeviceConfig(device, msgJsonObject);
        break;
      case MSG_RearCamStateChanged:
        requestBuilder.dispatchRearCam(device, msgJsonObject);
        break;
      case MSG_WiFi_To_Sta:
        requestBuilder.handleSsidChange(device, msgJsonObject);
        break;
      case MSG_4GStatusChange:
        requestBuilder.dispatchCamStatus(device, msgJsonObject);
        break;
      case MSG_4GPlugStatus:
        requestBuilder.dispatchPlugStatus(device, msgJsonObject);
        break;
      // Message types not listed are ignored.
      default:
    }
  }

}
