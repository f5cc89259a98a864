/*
 * Keeps a device module's status as a raw JSON string with the device uuid and a busy flag, and
 * rebuilds a JSON text from them on request.
 */
package com.bririrex.app.sdk.bz.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModuleState {
    private String state = "";
    public String uuid = "";
    /** 模块正忙（如 4G 模块占用中），此时不做后台下载 */
    public boolean busy;
    
    public void setState(String state) {
        // A null state is stored as an empty string, so getState never returns null.
        this.state = state;
        if(this.state==null){
            this.state = "";
        }
        this.validateState();
    }
    
    @JsonIgnore
    public String getState() {
        return state;
    }

    private void validateState() {
        if(StringUtils.isEmpty(this.state)) {
        }
    }
    
    @JsonIgnore
    public String toJsonString(){
        // uuid is put before the state is parsed, so when the state is empty or not a JSON object
        // the parse error is logged and the result holds only uuid.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uuid", this.uuid);
            jsonObject.put("status", new JSONObject(this.state));
        } catch (JSONException e) {
            Logger.w("DeviceModuleState", e);
        }
        
        Logger.d("DeviceModuleState", jsonObject.toString());
        return jsonObject.toString();
    }
}
