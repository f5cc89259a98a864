/*
 * Holds what the user reports about one faulty device and turns it into the JSON object
 * RepairApi.applyRepair places in its qualityDevice array. encoding() gathers the fields and calls
 * two helpers: one packs the fault images into a JSON array string, the other builds a terminal
 * info string from the SDK singleton's connected device and phone data at call time. Failures in
 * the helpers are printed and give null instead of throwing.
 */
package com.bririrex.app.sdk.bz.repairmgr.model;

import android.text.TextUtils;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairDevice implements Serializable {
    private static final long serialVersionUID = 4157590290476133369L;
    public String uuid;
    public String sn;
    public String terminalInfo;
    public String faultDes;
    public List<String> faultImg;
    public String partInfo;
    public String model;

    /**
     * uuid and sn become "" when null, while faultDes, partInfo and model are put as-is, so a null
     * one drops its key under org.json. A JSONException makes the whole result null.
     */
    public JSONObject encoding() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("uuid", uuid == null ? "" : uuid);
            jsonObject.put("sn", sn == null ? "" : sn);
            // The terminalInfo field is not read here; the value is rebuilt from the live SDK
            // state each time encoding() runs.
            jsonObject.put("terminalInfo", getTerminalInfo());
            jsonObject.put("faultDes", faultDes);
            // A null list gives "". An empty list makes getImages return null, so the key is
            // dropped. A list whose entries are all null or empty gives "[]".
            jsonObject.put("faultImg", faultImg == null ? "" : getImages());
            jsonObject.put("partInfo", partInfo);
            jsonObject.put("model", model);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Returns the images as a JSON array string, not a nested array, or null when the list is null
     * or empty.
     */
    private String getImages() {
        JSONArray array = null;
        try {
            if (faultImg != null && !faultImg.isEmpty()) {
                array = new JSONArray();
                int size = faultImg.size();
                for (int i = 0; i < size; i++) {
                    String img = faultImg.get(i);
                    if (img != null && !TextUtils.isEmpty(img)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("img", img);
                        // Null or empty entries are skipped and kept entries are appended in order.
                        // For the list ["a", "", "b"], this gives [{"img":"a"},{"img":"b"}].
                        array.put(jsonObject);
                    }
                }
                return array.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Produces a string such as
     * {"appVersion":"...","deviceVersion":"","clientModel":"...","clientVersion":"..."} from
     * SdkCore's current values.
     */
    private String getTerminalInfo() {
        try {
            Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
            String appVersion = SdkCore.getInstance().versionTag;
            // With no connected device the device version is sent as "", so encoding still works
            // while disconnected.
            String deviceVersion = device != null ? device.version : "";
            String clientModel = SdkCore.getInstance().phoneMgr.getPhoneModel();
            String clientVersion = SdkCore.getInstance().phoneMgr.getSystemVersion();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("deviceVersion", deviceVersion);
            jsonObject.put("clientModel", clientModel);
            jsonObject.put("clientVersion", clientVersion);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "RepairDevice{" +
                "uuid='" + uuid + '\'' +
                ", sn='" + sn + '\'' +
                ", terminalInfo='" + terminalInfo + '\'' +
                ", faultDes='" + faultDes + '\'' +
                ", faultImg=" + faultImg +
                ", partInfo='" + partInfo + '\'' +
                ", model='" + model + '\'' +
                '}';
    }
}
