/*
 * Base for every watermark item in a template. It maps a rectangle given in design units onto the
 * real video frame and parses the '#'-separated strings the template uses. initData picks a
 * 1920x1080 design space for landscape or 1080x1920 for portrait. Subclasses resolve asset names
 * against the template held in watermarkModel.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

import android.graphics.Color;

import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * @ClassName: AbsBaseWater
 * @Description: 基础显示界面
 * 背景图
 */
public abstract class AbsBaseWater {

    private static final String TAG = "AbsBaseWater";

    //模板的引用
    public WatermarkModel watermarkModel;

    public int screenW  = 0;
    public int screenH = 0;

    /**
     * Real pixels per design unit on each axis. These are 0 until initData runs, so every value
     * scaled from them is 0 before that.
     */
    public float screenScaleX = 0f;
    public float screenScaleY = 0f;

    /**
     * 每项水印的公共属性区域
     */
    public int leftMargin = 0;
    public int topMargin = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int SPACEWITH = 10;

    /*
     背景图的名字
     */
    public String backgroundIconName;
    public String backgroundIconFrame;

    public void setWatermarkModel(WatermarkModel watermarkModel) {
        this.watermarkModel = watermarkModel;
    }

    /**
     * 初始化数据
     * @param horizontal 是否横屏
     * @param location 坐标
     */
    public void initData(int videoW, int videoH , boolean horizontal, String location) {

        // Example: a 720x1280 video in landscape gives screenW 1280, screenH 720, and both scales
        // 1280/1920 = 720/1080 ≈ 0.667.
        if(horizontal){
            screenW = videoW > videoH ? videoW : videoH;
            screenH = videoW > videoH ? videoH : videoW;

            screenScaleX = screenW / 1920f;
            screenScaleY = screenH / 1080f;

        }else{
            screenW = videoW > videoH ? videoH : videoW;
            screenH = videoW > videoH ? videoW : videoH;

            screenScaleX = screenW / 1080f;
            screenScaleY = screenH / 1920f;
        }

        // location needs at least four '#'-separated integers x#y#w#h, or this throws. At scale
        // 0.667, "100#50#300#150" gives margins 66 and 33 and a size of 200 by 100 after
        // truncation.
        String[] xywh = getCommSplite(location);

        leftMargin = (int) (Integer.valueOf(xywh[0]) * screenScaleX);
        topMargin = (int) (Integer.valueOf(xywh[1]) * screenScaleY);
        viewWidth = (int) (Integer.valueOf(xywh[2]) * screenScaleX);
        viewHeight = (int) (Integer.valueOf(xywh[3]) * screenScaleY);
        // Scales the current value in place, so a second call on the same object shrinks the gap
        // again (10, then 6, then 4).
        SPACEWITH = (int) (SPACEWITH * screenScaleX);


    }

    /**
     * 检测模板文件有效性
     */
    public abstract boolean isValid();

    public boolean isNeedDraw(){
        return !StringUtils.isEmpty(backgroundIconFrame);
    }

    /**
     * 解析#的速度区间
     */
    public static String[] getSpliteSpeed(String speedSection,boolean mIsAnimator){

        // With the flag set, -100 is put in front as an extra section, so "20#40" becomes "-100",
        // "20", "40". Each part must parse as a float or a NumberFormatException escapes.
        if(mIsAnimator){
            //插入了－100 这个特殊值
            speedSection = speedSection.replace(speedSection,"-100#" + speedSection);
        }

        String[] strings = speedSection.split("#");
        float[] floatspeed = new float[strings.length];

        //切割字符转换成Float
        for(int index = 0; index < strings.length; index ++){
            floatspeed[index] = Float.valueOf(strings[index]);
        }
        return strings;
    }


    /**
     * 解析出公共参数 #切割
     * @param location 坐标
     */
    public String[] getCommSplite(String location){
        String[] xywh = location.split("#");
        return xywh;
    }


    /**
     * 解析颜色
     */
    public int[] getSpliteColor(String colors){

        // There is one color int per '#'-separated part. Color.parseColor throws
        // IllegalArgumentException on a part it can't parse.
        String[] colorString = colors.split("#");
        int[] spliteColors = new int[colorString.length];

        //切割字符转换成颜色值
        for(int i = 0; i < colorString.length; i ++){

            if(colorString[i].contains("")){
                colorString[i] = colorString[i].replace("",    "#");
                spliteColors[i] = Color.parseColor(colorString[i]);
            }else {
                Logger.error(TAG, "Color format is error");
                spliteColors[i] =  Color.GREEN;
            }
        }
        return spliteColors;
    }

    public abstract String getFilePath(String localUrl);


}
