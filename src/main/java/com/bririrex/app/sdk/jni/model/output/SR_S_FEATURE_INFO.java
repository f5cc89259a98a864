package com.bririrex.app.sdk.jni.model.output;

/**
 * SR 分析结果：逐帧的轨迹位置(米)、加速度(g)、俯仰/侧倾角(度)和事件
 */
public class SR_S_FEATURE_INFO {
    public int length;
    public float[] sx;
    public float[] sy;
    public float[] gx;
    public float[] gy;
    public float[] pitch;
    public float[] bend;
    /** 转弯 */
    public SR_S_RES_BUF turnBuf;
    /** 变道 */
    public SR_S_RES_BUF changeLaneBuf;
    /** 加减速 */
    public SR_S_RES_BUF accXBuf;
}
