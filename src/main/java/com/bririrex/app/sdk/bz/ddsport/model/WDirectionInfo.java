/*
 * Direction item whose isValid decides which images must exist in the template folder.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * @ClassName: WDirectionInfo
 */
public class WDirectionInfo extends AbsTextIconWater {

    public String compassIconName;  //方针图片文件名
    public String compassIconFrame;
    public String needleIconName;//指针图片文件名
    public String needleIconFrame;
    public int type;

    @Override
    public boolean isValid() {

        boolean isValid = true;
        // With type 1, both the compass and needle images must exist. Other types check the
        // inherited icon only when iconFrame is set.
        if (type == 1|| type == 1){
            if (!FileUtils.exists(getFilePath(compassIconName))
                    ||!FileUtils.exists(getFilePath(needleIconName))){
                return false;
            }
        }else{
            if (!StringUtils.isEmpty(iconFrame)) {
                isValid = FileUtils.exists(getFilePath(iconName));
            }
        }

        return isValid ;
    }

    @Override
    public String getFilePath(String localUrl) {
        // Throws NullPointerException if setWatermarkModel was never called.
        return  watermarkModel.localUrl + "/" +localUrl;
    }
}
