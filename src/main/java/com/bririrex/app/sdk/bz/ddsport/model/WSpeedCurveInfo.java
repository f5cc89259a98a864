/*
 * Speed curve style settings, kept as raw template strings and ints. isValid always returns true,
 * so no image named here is checked for existence.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

/**
 * @ClassName: WSpeedCurveInfo
 */
public class WSpeedCurveInfo extends AbsTextIconWater{

    public int type;

    public String curveFrame;   //曲线背景图
    public String currentPointSize;  //当前在线的那个点大小

    public String currentPointColor;  //在线的那个点颜色
    public String currentPointName; //在线的那个点图片
    public int lineWidth;  //轨迹线 粗细

    public String lineColor; //轨迹线段颜色
    public String fillColor;     //填充色
    public String speedSegment; //关键点

    @Override
    public boolean isValid() {
        return true;
    }
    @Override
    public String getFilePath(String localUrl) {
        return  watermarkModel.localUrl + "/" +localUrl;
    }
}
