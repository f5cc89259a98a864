/*
 * Elevation item. It is valid unless iconFrame is set and the iconName file is missing, where the
 * path is the template's localUrl, then '/', then the name.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * @ClassName: WElevationInfo
 */
public class WElevationInfo extends AbsTextIconWater {

    public int type;

    @Override
    public boolean isValid() {
        boolean isValid = true;
        if (!StringUtils.isEmpty(iconFrame)) {
            isValid = FileUtils.exists(getFilePath(iconName));
        }
        return isValid  ;
    }

    @Override
    public String getFilePath(String localUrl) {
        return  watermarkModel.localUrl + "/" +localUrl;
    }
}
