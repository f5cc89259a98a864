package com.bririrex.app.sdk.bz.ddsport.model;

/**
 * @ClassName: WSpeedInfo
 * @Description: 速度
 */
public class WSpeedInfo extends AbsTextIconWater{

    public int type;

    public String speedSegment; //关键点

    public String dashboardFrame;   //曲线背景图
    public String currentPointSize; //始点圆点 大小

    public String currentPointColor; //始点圆点 颜色
    public int currentSpeedLineWidth; //线条粗细
    public String currentSpeedLineColor; //从0点开始线条 颜色

    public String lineColor; //线条颜色

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getFilePath(String localUrl) {
        return  watermarkModel.localUrl + "/" +localUrl;
    }

}
