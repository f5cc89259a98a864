/*
 * Holds a camera's stream capabilities and current stream settings as plain public fields. Device
 * reads some of them directly: networkType 2 marks a WiFi relay, a positive wifiMode means a WiFi
 * mode is present, isRecording enables small-stream URLs, and networkType is also passed when
 * building share URLs.
 */
package com.bririrex.app.sdk.bz.device;

/**
 * 摄像头能力
 */
public class StreamConfig {
    public String resolutionRatio; // 分辨率
    public int bitRate; // 比特率
    public int frameRate = 30; // 帧率
    public int sampleRate; // 采样率
    public String audioType; // 音频编码
    public int curStreamType = 1;//当前流模式
    public int curFrameRate = 30;//当前帧率
    public int curLiveMode = -1;
    public boolean isLiveAudio = false;
    public boolean isRecording = false;
    public int wifiMode = 0;
    public int networkType = 0;
    public int networkMode = 0;
    public int wifiCapacity;
    public boolean supportStream;
    public boolean versionSupported;
    public int netType;
    public int aspectMode;
    public int level; //关联设备的级数
    public boolean thumbSupported; //支持回放缩略图
    public boolean thumbEnabled = true;
	
    @Override
    public String toString() {
        // Prints only the stream and network fields; level, aspectMode and the thumbnail flags are
        // left out.
        return "resolutionRatio:" + resolutionRatio + ",bitRate:" + bitRate + ",frameRate:" + frameRate + ",sampleRate:" + sampleRate
                + ",audioType:" + audioType+"| curStreamType:"+curStreamType+",curFrameRate:"+curFrameRate+"curLiveMode: "+curLiveMode+",wifiMode:"+wifiMode+",networkType:"+networkType+",networkMode:"+networkMode;
    }
}
