/*
 * G-sensor dashboard item whose validity depends only on dashboardIconName. When that name is set,
 * its file must exist under the template's localUrl, and the inherited icon fields are not
 * checked.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * @ClassName: WGSensorInfo
 */
public class WGSensorInfo extends AbsTextIconWater {

    public int type;

    public String dashboardFrame; //仪表图片
    public String dashboardLineColor; //仪表线条颜色
    public int dashboardLineWidth;  //仪表线条宽度
    public String dashboardIconName; //仪表图案名字
    public String currentPointSize; //当前表针
    public String currentPointColor; //当前表针颜色


    @Override
    public boolean isValid() {
        boolean isValid = true;
        if (!StringUtils.isEmpty(dashboardIconName)) {
            isValid = FileUtils.exists(getFilePath(dashboardIconName));
        }
        return isValid  ;
    }

    @Override
    public String getFilePath(String localUrl) {
        // Throws NullPointerException if setWatermarkModel was never called.
        return  watermarkModel.localUrl + "/" +localUrl;
    }
}
