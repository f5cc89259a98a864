package com.bririrex.app.sdk.jni.model.output;

/**
 * 一次驾驶事件：类型 1 加速、2 减速、3 右转、4 左转、7 右变道、8 左变道
 */
public class SR_S_RES_INFO {
    public int type;
    /** 开始帧 */
    public int start;
    /** 持续帧数 */
    public int length;
    /** 开始时间，毫秒 */
    public double startTime;
}
