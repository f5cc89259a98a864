/*
 * Describes one command or response message for a camera channel, carrying an action, a cid and a
 * msgid. The string constants name the actions, results and JSON keys. toString serializes the
 * object to JSON with a shared Jackson mapper, and getSendMsg returns that text. The static creat*
 * helpers wrap payload text in org.json envelopes and return "" if building fails. Parcelable
 * support writes action, cid and msgid in that order, and CREATOR reads them back in the same
 * order.
 */
package com.bririrex.app.sdk.bz.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.Serializable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopvdnMsg implements Parcelable, Serializable {
    private static final long serialVersionUID = -2349120986646451266L;
    private static String     tag              = "TopvdnMsg";
    /**
     * Shared by every instance's toString.
     */
    public static ObjectMapper omapper = JsonUtils.createMapper();
    /**
     * Routing targets. FORWARD_TO_CAM is the value written under "Forward" in creatCallRequestMsg.
     */
    public static int FORWARD_UNDO = 0;
    public static int FORWARD_TO_CAM = 1;
    public static int FORWARD_TO_USER = 2;

    // cmd
    public final static String ACTION_QUERY_STATUS         = "querryStatus";
    public final static String ACTION_START_STANDBY         = "startStandBy";
    public final static String ACTION_START_PARKINGMODE    = "startParkMode";
    public final static String ACTION_START_LIVE                 = "startLive";
    public final static String ACTION_CLOSE_LIVE                 = "stopLive";
    public final static String ACTION_COVER                 = "cover";
    public final static String ACTION_CAPTURE             = "capture";
    public final static String ACTION_CALL                = "call";
    public final static String ACTION_OPEN_MIC                 = "micOpen";
    public final static String ACTION_CLOSE_MIC                 = "micClose";
    public final static String ACTION_DOWN_QUALITIMG       = "down";
    public final static String ACTION_SWITCH_REMOTE_CAM    = "switchCam";

    // responce
    public final static String ACTION_ACCEPT               = "accept";
    public final static String ACTION_REJUCT               = "rejuct";
    public final static String ACTION_START_STANDBY_RST   = "startStandByRst";
    public final static String ACTION_START_PARKINGMODE_RST   = "startParkModeRst";
    public final static String ACTION_COVER_RST               = "coverRst";
    public final static String ACTION_CAPTURE_RST             = "captureRst";
    public final static String ACTION_DOWN_QUALITIMG_RST       = "downRst";
    public final static String ACTION_SWITCH_REMOTE_CAM_RST       = "switchCamRst";

    public final static String ACTION_FAIL                 = "fail";
    public final static String ACTION_OK                 = "ok";

    public final static String MSG         = "msg";
    public final static String FROM         = "from";
    public final static String ACTION         = "action";
    public final static String STATUS         = "status";


    /**
     * Construct a new, empty TopvdnMsg.
     */
    public TopvdnMsg(){
        // The id is a random number from 0 to 99999, so two messages can share an id.
        msgid=String.valueOf(new Random().nextInt(100000));
    }

    public TopvdnMsg(String action){
        this.action = action;
        msgid = String.valueOf(new Random().nextInt(100000));
    }

    /**
     * Keeps the caller's msgid instead of drawing a random one.
     */
    public TopvdnMsg(String action,String msgid){
        this.action = action;
        this.msgid = msgid;
    }

    /**
     * Defaults to an empty string rather than null.
     */
    public String cid = "";
    public String msgid;

    public String action;

    /**
     * Produces {"msgcontent":{"cids":[cid],"msg":<text>,"Forward":1}}. The payload is the text
     * from msg.getSendMsg(), so it is embedded as a JSON string, not as a nested object.
     */
    public static String creatCallRequestMsg(String cid,CallRequestMsg msg){
        String msgStr = "";
        try {
            JSONObject msgjobj = new JSONObject();
            JSONObject content = new JSONObject();
            JSONArray jsonarray = new JSONArray();
            jsonarray.put(cid);
            content.put("cids", jsonarray);
            content.put("msg", msg.getSendMsg());
            content.put("Forward", FORWARD_TO_CAM);
            msgjobj.put("msgcontent", content);
            msgStr =msgjobj.toString();
        } catch (JSONException e) {
            Logger.print(tag, e);
        }
        return msgStr;
    }

    /**
     * Produces a flat object with "msg", "from" and "to" keys. It returns "" if a JSONException
     * occurs.
     */
    public static String creatToUserMsg(String to, String from,String msg){
        String msgStr = "";
        try {
            JSONObject msgobj = new JSONObject();
            msgobj.put("msg", msg);
            msgobj.put("from", from);
            msgobj.put("to", to);
            msgStr =msgobj.toString();
        } catch (JSONException e) {
            Logger.print(tag, e);
        }
        return msgStr;
    }

    public static String creatToCamMsg(String msg){
        String msgStr = "";
        try {
            JSONObject msgjobj = new JSONObject();
            msgjobj.put("msg", msg);
            msgStr =msgjobj.toString();
        } catch (JSONException e) {
            Logger.print(tag, e);
        }
        return msgStr;
    }

    @JsonIgnore
    public String getSendMsg() {
        return  this.toString();
    }

    @Override
    public String toString() {
        String str = "";
        try {
            // Jackson writes the public fields and visible getters. It logs on every call, and on
            // failure the method returns "".
            str = omapper.writeValueAsString(this);
            Logger.debug(tag, "toString="+str);
        } catch (JsonProcessingException e) {
            Logger.print(tag, e);
        }
        return str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(action);
        dest.writeString(cid);
        dest.writeString(msgid);
    }

    public static final Parcelable.Creator<TopvdnMsg> CREATOR = new Parcelable.Creator<TopvdnMsg>()
    {
        @Override
        public TopvdnMsg createFromParcel(Parcel in) {
            getClass().getClassLoader();

            // The no-argument constructor assigns a random msgid, which the read below then
            // replaces.
            TopvdnMsg p = new TopvdnMsg();
            p.action =in.readString();
            p.cid =in.readString();
            p.msgid =in.readString();

            return p;
        }

        @Override
        public TopvdnMsg[] newArray (int size) {
            return new TopvdnMsg[size];
        }
    };

}
