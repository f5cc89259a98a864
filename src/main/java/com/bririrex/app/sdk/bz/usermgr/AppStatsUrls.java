/*
 * Holds static URL strings for app usage statistics, app configuration and device configuration.
 * They are built once, when the class initializes, from host prefixes in ServerApiConfig and from
 * ServerUrls.apiV2Url.
 */
package com.bririrex.app.sdk.bz.usermgr;

/**
 * appUseCountUrl must stay below appStatsApiV2Url, because static fields initialize in textual
 * order and the later field reads the earlier one.
 */
public class AppStatsUrls extends ServerApiConfig {

    //统计api v2普通域名的基础请求url
    public static String appStatsApiV2Url = apiMicHttpPre+"/appstats/api/v2/";

    //统计api v2二级域名的基础请求url
    public static  String appStatsApiV2SecondaryUrl = apiMicHttpsPre+"/appstats/api/v2/";
	
    /**
     * /appstats/api/v2/function/app/use/count
     * 上传app使用时长
     */
    public static String appUseCountUrl = appStatsApiV2Url+"function/app/use/count";
    
    /**
     * 获取App配置
     * /api/v2/app/config
     */
	public static String appConfigUrl = ServerUrls.apiV2Url+"app/config";
	
	/**
	 * 获取设备配置信息,分页获取信息，注册过都能获取到，未登录的人获取自己添加摄像头的配置信息
	 * /api/v2/device/config
	 */
	public static String deviceConfigUrl = ServerUrls.apiV2Url+"device/config";
}
