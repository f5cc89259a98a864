package com.bririrex.app.sdk.bz.gps.model;

/**
 * 轨迹范围信息
 */
public class TrackPair {
	/** 轨迹起点信息 */
    public GpsRmcInfo first; 
    /** 轨迹终点信息 */
    public GpsRmcInfo second;
}
