package com.bririrex.app.sdk.bz.device;

/**
 * 日志文件信息
 */
public class LogFileInfo{
	//文件类型
	public String type;
	//文件名
	public String name;
	//本地
	public String path;
	//云端地址
	public String url;
	//md5
	public String md5;
	//大小
	public int size;
}
