/*
 * Answers yes-or-no questions about a device's firmware version, capability flags and connection
 * state, mostly in light of the global app variant and config switches. The version checks drop
 * the first character of the device version before comparing it with VersionUtil. The isAny
 * methods treat a null device as meaning every device held by the application's device manager,
 * and they return true at the first match.
 */
package com.bririrex.app.sdk.bz.devicehandler;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.GlobalConfig.AppVariant;
import com.bririrex.app.sdk.SdkApplication;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.utils.VersionUtil;

public class DeviceStateUtil {

    /**
     * Returns true only when the Custom_NE variant is active or video recording is disabled, and
     * VersionUtil.compare also ranks the trimmed device version as not lower.
     */
    public static boolean isAtLeastMinimumForCustomNe(Device device){
        return ((AppVariant.Custom_NE == GlobalConfig.variant || GlobalConfig.isVideoRecordDisabled())
            && VersionUtil.compare(device.version.substring(1), "".substring(1)) >= 0);
    }
    
    public static Boolean isAtLeastMinimum(Device device){
        // Stays false for a model that needs no version check unless the Custom_NE variant and
        // model-tag test select the second branch.
        Boolean isAtLeastMinimum = false;
        if(DeviceUtils.needsVersionCheck(device.model)){
            if(VersionUtil.compare(device.version.substring(1), "".substring(1)) >= 0){
                isAtLeastMinimum = true;
            }else{
                isAtLeastMinimum = false;
            }
        }else if(AppVariant.Custom_NE == GlobalConfig.variant && "".equals(DeviceUtils.getModelTag(device.model))){
            if(VersionUtil.compare(device.version.substring(1), "".substring(1)) >= 0){
                isAtLeastMinimum = true;
            }else{
                isAtLeastMinimum = false;
            }
        }
        return isAtLeastMinimum;
    }
    
    /**
     * With a null device, checks every known device.
     */
    public static boolean isAnyOnline(Device device){
        // A null device means every device in the manager's list, and an empty list gives false.
        if(device == null){
            for(Device tmpDevice : SdkApplication.getInstance().deviceMgr.getDevList()){
                if(tmpDevice.isConnected){
                    return true;
                }
            }
            return false;
        }else{
            return device.isConnected;
        }
    }
    
    /**
     * With a null device, checks every known device.
     */
    public static boolean isAnyFlagSet(Device device){
        if(device == null){
            for(Device tmpDevice : SdkApplication.getInstance().deviceMgr.getDevList()){
                // Checks the supportGps flag, and the loop returns true at the first device that
                // has it.
                if(tmpDevice.supportGps){
                    return true;
                }
            }
            return false;
        }else{
            return device.supportGps;
        }
    }
    
    /**
     * With a null device, checks every known device.
     */
    public static boolean isAnyStatusOne(Device device){
        if(device == null){
            for(Device tmpDevice : SdkApplication.getInstance().deviceMgr.getDevList()){
                // Only a workingStatus of exactly 1 counts, and any other value does not.
                if(tmpDevice.workingStatus == 1){
                    return true;
                }
            }
            return false;
        }else{
            return device.workingStatus == 1;
        }
    }
    
    public static boolean isCustomPlatform() {
        // Returns true for either of two custom app variants, or whenever user binding is
        // disabled, whatever the variant.
        return AppVariant.Custom_philips == GlobalConfig.variant
            || AppVariant.Custom_volvo == GlobalConfig.variant
            || GlobalConfig.isUserBindDisabled();
    }
    
    public static boolean isFlagged(Device device) {
        // The answer depends only on the device model, through DeviceUtils.isFlaggedModel.
        if(DeviceUtils.isFlaggedModel(device.model)){
            return true;
        }
        return false;
    }
}
