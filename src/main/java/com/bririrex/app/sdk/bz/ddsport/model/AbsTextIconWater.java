package com.bririrex.app.sdk.bz.ddsport.model;

/**
 * @ClassName: AbsTextIconWater
 * @Description: 图标+标题+数值+单位 的水印项
 * 每个区域的坐标为 "x#y#w#h"（按1920x1080或1080x1920的模板坐标），颜色为 "#"分隔
 */
public abstract class AbsTextIconWater extends AbsBaseWater {

    /** 图标 */
    public String iconName;
    public String iconFrame;

    /** 标题 */
    public String titleFrame;
    public String titleFontName;
    public int titleFontSize;
    public String titleTextColor;
    /** 0 左对齐，1 右对齐 */
    public int titleTextAlignment;

    /** 数值 */
    public String valueFrame;
    public int valueFontSize;
    public String valueTextColor;
    public int valueTextAlignment;

    /** 单位 */
    public String unitFrame;
    public String unitFontName;
    public int unitFontSize;
    public String unitTextColor;
    public int unitTextAlignment;
    /** 1 距离单位，需要换算 */
    public int unitType;
}
