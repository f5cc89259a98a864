/*
 * Enumerates the commands the app can send to a camera. Each constant pairs a group number with a
 * device API name and, for some, a CGI query fragment; constants marked self carry only that
 * fragment. RemoteOptor passes the group to ServiceFactory to pick the CommandProvider that turns
 * a constant into a URL. Several constants share one API name, for example API_GeneralSave or
 * API_UpdFileMd5, and only the constant itself tells them apart. Going by the section headers,
 * group 1 is device commands, 2 is events, 3 is live, playback and video, 4 is mail and the
 * server, and 5 is GPS and gsensor.
 */
package com.bririrex.app.sdk.command;

import com.bririrex.app.sdk.transport.http.DeviceInfo;

/**
 * 设备命令集合
 */
public enum CameraCommand {

    /** 邮件 */
    MAIL_CMD(4, "API_GetMailboxData"),

    // ===================================== cmd ===========================================
    G_DEV_TYPE(1, "query_devinfo", "query_devinfo"),

    /** 认证请求 */
    DEV_LOGIN_AUTH(1, "API_RequestCertificate"),
    /** 修改认证信息 */
    DEV_LOGIN_MODIFY_AUTH_USER(1, "API_AuthModify", "custom=1&cmd=3003&str="),
    /**
     * Uses the same API name as the user variant above; the two differ only in cmd 3003 versus
     * 3004. The fragment ends in "str=", so a value must follow it.
     */
    DEV_LOGIN_MODIFY_AUTH_PWD(1, "API_AuthModify", "custom=1&cmd=3004&str="), // 修改认证信息
    DEV_LOGIN_SESSION_REQ(1, "API_RequestSessionID",
            "custom=1&cmd=3023"), // 会话请求，对方必须要有认证
    DEV_ROUTER_AUTH_SET(1, "API_SetRouterAuth"), // 设置设备连接的路由器信息，然后发起一个tcping/icmp测试，同时tcpdump抓包
    DEV_ROUTER_STATUS_QUERY(1, "API_GetRouterStatus"), // 查询路由器认证的结果
    DEV_LOGOUT(1, "API_Logout"), // 退出登录
    /**
     * The API name is empty, so this command exists only in its query-string form, like every
     * other constant marked self.
     */
    DEV_HEARTBEAT(1, "", "custom=1&cmd=3016"), // self
    DEV_GET_BASE_INFO(1, "API_GetBaseInfo", "custom=1&cmd=3014"), // 获取设备配置信息
    DEV_GET_POST_CAM_BASE_INFO(1, "API_GetRearCamBaseInfo"),// 获取设备配置信息-后置
    DEV_GET_MODULE_STATE(1, "API_GetModuleState"), // 4G设备查询有没有4G模块
    DEV_REBOOT(1, "API_Reboot"), // 重启
    DEV_REBOOT_WIFI(1, "API_RestartWifi", "custom=1&cmd=3018"), // 重新加载wifi配置
    DEV_GENERAL_QUERY_PARAM(1, "API_GeneralQuery"), // 通用参数查询
    DEV_REALEASE_ASSOCIATION_OPT(1, "API_UnbindWifiNetWork"), // 设备解除关联操作
    DEV_GET_BSSID_CARMERA(1, "API_GetWifiNetWorkInfo"), // 获取摄像机绑定的wifi列表
    DEV_GET_REAR_CAM_CONNECT_INFO(1, "API_GetRearCamConnectInfo"), // 获取后置摄像户连接状态
    DEV_GENERAL_SAVE_PARAM(1, "API_GeneralSave"), // 通用保存
    DEV_SPERAKER_TURN(1, "API_SpeakerTurn"), // 反转扬声器左右声道
    DEV_SEND_MD5_CODE(1, "API_UpdFileMd5"), // 通知设备升级，并发MD5校验码
    /**
     * Same API name as DEV_SEND_MD5_CODE; only the constant separates a dashcam upgrade from a
     * device upgrade.
     */
    DEV_SEND_MD5_CODE_FOR_DEPART(1, "API_UpdFileMd5"), // 通知行车记录仪升级，并发MD5校验码
    DEV_SEND_UPDATE_CMD(1, "", "custom=1&cmd=3013"), // self
    /**
     * Reuses the API name of DEV_GENERAL_SAVE_PARAM.
     */
    DEV_SEND_PHONE_IMEI(1, "API_GeneralSave"), // 发送imei给设备
    DEV_SEND_LOGON_INFO(1, "API_SetLogonInfo"), // 将当前账号登录信息发给dev
    DEV_SDCARD_FORMAT(1, "API_MmcFormat", "custom=1&cmd=3010&par=1"), // 格式化
    DEV_SUPER_DOWNLOAD(1, "API_SuperDownload"), // 超级用户下载 json:{"data":"自定义参数","local_port":动态端口,"url":"发网址"}
    /**
     * The two-argument constructor gives both an empty API name and an empty query string.
     */
    DEV_STOP_CAMERA_UPLOAD_VIDEO(1, ""),  // Dev停止录像文件上传到摄像机
    DEV_STOP_DOWNLOAD_PROGRESS(1, "APP_StopDownload"),  // 让设备停止下载
    SETTING_ButtonMatch(1, "API_ButtonMatch"),    // 设置对码状态

    // 远程查询设备开机时长
    DEV_QUERY_RUN_TIME(1, "API_GeneralQuery"),
    // 远程查询设备追踪信息
    DEV_QUERY_TrackInfo(1, "API_TrackInfoQuery"),
    //外接摄像机：查询存储卡容量
    DEV_GET_STORAGE_INFO(1, "API_GetStorageInfo"),
    //获取登陆app账号信息
    DEV_GetLogonInfo(1, "API_GetLogonRecord"),

    /** MIC模块开关控制 */
    DEV_MIC_SWITCH(1, "", "custom=1&cmd=2007&par="), // self
    /** 时间水印开关控制 */
    DEV_DATA_IMPRINT_SWITCH(1, "", "custom=1&cmd=2008&par="), // self
    /** 自动录像开关控制 */
    DEV_AUTO_RECODE_SWITCH(1, "", "custom=1&cmd=2012&par="), // self
    /** 移动侦测开关控制 */
    DEV_MOTION_DET_SWITCH(1, "", "custom=1&cmd=2006&par="), // self
    /** 比较光开关 */
    DEV_WDR_SWITCH(1, "", "custom=1&cmd=2004&par="), // self
    /** 恢复出厂设置 */
    DEV_RESET_FACTORY(1, "", "custom=1&cmd=3011"), // self
    /** 获取设备版本号 */
    DEV_GET_VERSION(1, "", "custom=1&cmd=3012"), // self
    /** 设置日期，参数: 取地理位置时间 */
    DEV_SET_DATE(1, "API_SyncDate", "custom=1&cmd=3005&str="), // self
    /** 设置时间 */
    DEV_SET_TIME(1, "", "custom=1&cmd=3006&str="), // self
    /** 设置tv模式 */
    DEV_SET_TVMODE(1, "", "custom=1&cmd=3009&par="), // self
    /** 设置录像间隔时长 */
    DEV_SET_RECORD_INTERVAL_TIME(1, "", "custom=1&cmd=2003&par="), // self
    /**查询sd卡信息*/
    API_GetStorageInfo(1, "API_GetStorageInfo"),
    /**获取卫星AWNA数据*/
    API_GetGpsStarAlmanac(1, "API_GetGpsStarAlmanac"),
    /**sensitivity: 0:正常，1：停车，2：轻微，3：中等，4：强力 without sensitivity selected summary、device_default*/
    DEV_SET_GSENSOR_SENSITIVITY(1, "", "custom=1&cmd=2011&par="), // self
    /**查询设备电量*/
    DEV_GET_BATTERY_STATUS(1, "", "custom=1&cmd=3019"), // self
    /**毫秒后字段是：time_interval：访问s3平台间隔时间*/
    DEV_S3_BUCKET_AUTH_SET(1, "API_S3_AuthSet"),
    /**多毫秒后字段是：time_interval：访问s3平台间隔时间*/
    DEV_S3_BUCKET_AUTH_GET(1, "API_S3_AuthGet"),
    /**查询SD卡状态和误删误格式*/
    DEV_SDCARD_STATUS_QUERY(1, "", "custom=1&cmd=3024"),
    /**通知设备去云平台查升级状态*/
    DEV_QUERY_UPDATE_SOURCE(1, "", "custom=1&cmd=3025"),
    /**通知设备去七牛上查询设备升级上云情况*/
    DEV_QUERY_UPDATE_UPLOAD_URL(1, "", "custom=1&cmd=3026"),
    /**设置设备的uuid*/
    DEV_SET_UUID(1, "API_SetUuid"),
    /** 录像状态查询*/
    DEV_RECORD_STATUS_QUERY(1, "", "custom=1&cmd=2016"),
    // 4G设备命令
    /** 4G设备 查询设备当前支持多少个wifi */
    DEV_GET_CAM_WIFI_CAPACITY(1, "API_GetCamWifiCapacity"),
    /** 4G设备 wifi配置列表查询 */
    DEV_GET_WIFI_NETWORK_INFO(1, "API_GetWifiNetWorkInfo"),
    /** 4G设备 解绑定一个wifi */
    DEV_UNBIND_WIFI_NETWORK(1, "API_UnbindWifiNetWork"),
    /** 4G设备 查询当前设备SIM卡状态，是否插sim卡。 */
    DEV_GET_SIM_STATE(1, "API_GetCamSimState"),
    /** 4G设备 查询当前4G摄像机运行状态，SIM卡流量查询，设备网络连接状态查询。 */
    DEV_GET_4G_CAMERA_STATUS(1, "API_GetCameraState"),

    /** 4G设备 设置SIM卡状态，停用SIM卡或者启用SIM卡 */
    DEV_SET_SIM_STATE(1, "API_SetCamSimState"),
    /** 4G设备 停用SIM卡状态 */
    DEV_PAUSE_SIMCARD_STATE(1, "API_SetCamSimState"),
    /** 4G设备 获取SIM卡流量信息 */
    DEV_GET_SIM_FLOW_INFO(1, "API_QueryFlow"),
    //查询上次测试日期
    DEV_GET_TEST_DATE(1, "API_GetTestdate"),
    // 查询视频状态，是否处于视频传输
    DEV_QUERY_VOD_STATUS_INFO(1, "API_GetTopvdnStat"),
    // 停止正在进行的视频直播
    DEV_STOP_VOD_LIVE_ACTION(1, "API_StopTopvdnLive"),
    // 发起视频建立连接的请求操作
    DEV_OPR_CALLREQUEST_ACTION(1, "API_SetTopvdnMediaCallQeq"),
    // 查询视频数据网络通道信息
    DEV_QUERY_NET_DATA_INFO(1, "API_GetDataNetInfo"),
    // 查询停车模式事件列表
    DEV_QUERY_PARKING_EVENT_LIST(1, "APP_ParkingEventListReq"),
    // 清空停车模式事件列表
    DEV_CLEAR_PATKING_EVENT_LIST(1, "APP_ParkingEventListClear"),
    // 查询车辆连接电源状态
    DEV_GET_CONNECT_ACC_STATUS(1, "API_Get_ConnectAccStatus"),
    //查询前摄后摄每个文件大小
    RES_GET_EACH_FILE_SIZE(1, "API_GetEachFileSize"),

    // ==================================== 资源相关 ===========================================
    RES_GET_EVENT_NUM_FOR_STATIS(1, "APP_EventListReq"), // 事件列表请求
    RES_GET_GPS_GSENSOR_REFRESH(1, "API_GpsGsensorRefresh"), // 事件补传
    DEV_GET_AUTHQUERY(1, "API_AuthQuery "), // 新的认证查询
    DEV_GET_BANMASYNC(1, "API_BanMaSync"), // 对码
    DEV_GET_BANMAUNBIND(1, "API_BanMaUnbind"), // 解除绑定

    // ==================================== 服务 ===========================================
    // 此命令字自定义不给设备，只客户端使用
    SERVER_LOGOUT(4),
    // ==================================== 直播控制相关 ===========================================
    LIVE_VIDEO_CAP_SET(3, "APP_AvCapSet", ""), /** 直播分辨率 */
    LIVE_VIDEO_CAP_REQ(3, "APP_AvCapReq", ""), /** live分辨率 查询 */
    LIVE_MODE_QUERY(3, "API_PlayModeQuery", ""), /** 模式查询 */
    /**
     * Carries both forms: an API name and the cmd 1001 fragment.
     */
    LIVE_CAMERACAPTURE(3, "API_CameraCapture", "custom=1&cmd=1001"),                                  // 抓拍
    /**
     * A fragment ending in "par=" takes its parameter value directly after it.
     */
    LIVE_LIVE_CTRL(3, "", "custom=1&cmd=2015&par="), // self 直播操作

    PLAYBACK_FILE_LIST_QUERY(3, "APP_PlaybackListReq"), // 回放文件表请求
    PLAYBACK_FILE_LIST_QUERY_POST_CAM(3, "APP_PlaybackListReq_RearCam"), // 回放文件表请求 后置
    PLAYBACK_LIVE_SWITCH(3, "APP_PlaybackLiveSwitch"), // 回放 播放直播源 开关
    SET_VIDEO_LOCK(3, "API_SetLockFile"), // 设置锁定回放,录像
    QUERY_VIDEO_LOCK_LIST(3, "APP_LockedListReq"), // 查询锁定列表
    SET_CAPTURE_SIZE(3, "", "custom=1&cmd=1002&par="), // self 设置抓图分辨率
    SET_RECORD_SIZE(3, "", "custom=1&cmd=2002&par="), // self
    SET_LIVE_SIZE(3, "", "custom=1&cmd=2010&par="), // self
    PLAY_MODE_SWITCH(3, "", "custom=1&cmd=3001&par="), // self
    // ================ 视频控制 =================
    /** 视频录像开关 */
    VIDEO_RECORD_OPT(3, "API_RecordOpt", "custom=1&cmd=2001&par="), // self
    /** 视频剪辑（输入视频集合或者文件） json:数据为目录或文件: {"data":["数据文件路径：
     * 1、video[mi][yyMMddHHmmss_vt]_start[yyMMddHHmmss]_dur[yyMMddHHmmss]_hasgsensor[mi].MP4
     * 2、video[mi][yyMMddHHmmss].MP4
     * 3、目录，后面带\，不带\默认为文件"],"save_dir/file":"保存目录/TEST/VideoCut","time_interval":"视频间隔时长单秒",
     * "filename":"","hasgsensor":mi,"cmd":"VideoCut"}*/
    VIDEO_RECORD_SETCLIPREGION(3, "API_SetClipRegion"),
    /** 视频剪辑查询处理进度 */
    VIDEO_RECORD_GETCLIPREGION(3, "API_GetClipRegion"),

    // ========== GPS Gsensor ============
    GPS_STATE_QUERY(5, "API_GetGpsState"), // gps查询 API_GetGpsState
    /**
     * Group 5, the same group as every GPS and gsensor command below.
     */
    GPS_SET_PACKBACK_FILE(5, "API_SetGpsDownloadInfo"), // gps回放信息设置 API_SetGpsDownloadInfo
    GPS_SET_TrackDivideTime(5, "API_TrackDivideTime"), // 轨迹分段时间设置 API_TrackDivideTime
    GPS_FILE_TAR_QUERY(5, "API_GpsFileListReq"), // gps增量查询
    GSENSOR_FILE_TAR_QUERY(5, "API_GsensorFileListReq"), // gsensor增量查询
    TRACK_FILES_QUERY(5, "API_TrackList"), /** 历史轨迹查询 */

    // ==================================== 事件 ===========================================
    RES_EVENT_DEL(2, "APP_DeleteEvent", "custom=1&cmd=4003&str="), // self
    RES_EVENT_QUERY(2, "APP_EventListReq", "custom=1&cmd=3015"), // self
    /**
     * Front and rear event queries share the cmd 3015 fragment; only the API name differs.
     */
    RES_EVENT_QUERY_REAR(2, "APP_EventListReq_RearCam", "custom=1&cmd=3015"); // self事件查询

    /**
     * RemoteOptor passes this value with the device's local port to ServiceFactory.getService to
     * choose the provider.
     */
    public int group;
    /**
     * Empty for query-string-only commands and null for SERVER_LOGOUT, which uses the one-argument
     * constructor.
     */
    public String apiName;
    /**
     * Empty when the constructor gets no fragment, and null only for the one-argument constructor.
     */
    public String queryParams;

    /**
     * Used only by SERVER_LOGOUT, which the section comment marks as client-side only; apiName and
     * queryParams stay null.
     */
    private CameraCommand(int group) {
        // Every constructor writes this same literal into the static DeviceInfo.baseUrl. The field
        // therefore holds this path once the enum class has initialized, whichever constructor ran
        // last.
        DeviceInfo.baseUrl = "/vcam/cmd.cgi?cmd=";
        this.group = group;
    }

    private CameraCommand(int group, String method) {
        DeviceInfo.baseUrl = "/vcam/cmd.cgi?cmd=";
        this.group = group;
        this.apiName = method;
        // Defaults to an empty string, so constants built this way never expose a null query
        // string.
        queryParams = "";
    }

    private CameraCommand(int group,String method, String queryParams) {
        DeviceInfo.baseUrl = "/vcam/cmd.cgi?cmd=";
        this.group = group;
        this.apiName = method;
        this.queryParams = queryParams;
    }
}
