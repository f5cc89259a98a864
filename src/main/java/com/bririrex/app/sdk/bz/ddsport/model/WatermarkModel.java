/*
 * Template root that owns one instance of each watermark item and the folder path used to resolve
 * image names. localUrl is skipped by Jackson, so it must be set after parsing. isTemplateValid
 * needs the background at localUrl/iconName and then ANDs the item checks, stopping at the first
 * false; elevationInfo is not among them. Items build paths from their own watermarkModel field,
 * which nothing here assigns, so each needs setWatermarkModel(this) before validation.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.utils.FileUtils;

/**
 * @ClassName: WatermarkModel
 */
public class WatermarkModel {

    public static final String TAG = "WatermarkModel";
    public WLogoInfo logoInfo = new WLogoInfo();
    public WTrackInfo trackInfo = new WTrackInfo();
    public WSpeedInfo speedInfo = new WSpeedInfo();
    public WSpeedCurveInfo speedCurveInfo = new WSpeedCurveInfo();
    public WDirectionInfo directionInfo = new WDirectionInfo();
    public WDistanceInfo distanceInfo = new WDistanceInfo();

    public WElevationInfo elevationInfo = new WElevationInfo();
    public WElevationCurveInfo elevationCurveInfo = new WElevationCurveInfo();
    public WTotalElevationInfo totalElevationInfo = new WTotalElevationInfo();
    public WGSensorInfo gsensorInfo = new WGSensorInfo();

    /*
     背景图的名字
     */
    public String iconName;
    /**
     * 模板文件的本地路径
     */
    @JsonIgnore
    public String localUrl;

    public boolean isTemplateValid() {

        boolean background = true;

        if(FileUtils.exists(localUrl+"/"+iconName)){
            background = true;
        }else{
            background = false;
        }

        boolean  isValid = background && logoInfo.isValid() && trackInfo.isValid()
                && speedInfo.isValid() && speedCurveInfo.isValid()
                && directionInfo.isValid() && distanceInfo.isValid() &&  elevationCurveInfo.isValid()
                && totalElevationInfo.isValid() && gsensorInfo.isValid()
                ;

        return isValid  ;
    }

    public String getFilePath(String localUrl){
        return  this.localUrl + "/" + localUrl;
    }


    public Drawable getFilePathDrawable(String localUrl){
        // BitmapFactory.decodeFile returns null when the file is missing or can't be decoded.
        return  new BitmapDrawable(BitmapFactory.decodeFile(this.localUrl + "/" + localUrl));
    }
}
