package com.bririrex.app.sdk.jni.model.input;

/**
 * SR 分析输入
 */
public class SR_S_INPUT_INFO {
    /** 视频文件名，名字里 14 位的时间 yyyyMMddHHmmss 为视频开始时间 */
    public String videoName;
    /** 设备 SR 数据目录（时间_时长.gsx 文件） */
    public String srFilePath;
    /** 每秒帧数 */
    public int dataRate;
    /** 不为空时把逐帧结果存到该文件 */
    public String dataSavePath;
}
