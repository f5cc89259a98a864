package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 统计项定义：名称、上传编码、配置类型（计数类按功能分组；状态类 1=app设置, 2=设备设置）及状态取值
 */
public class StatisticConstant {

    /** 计数类统计项 */
    public enum STATISTIC_COUNT_INFO {
        CAMERA_CONNECT_COUNT("camera_connect_count", 1001, 6),
        COMMUNITY_ATTENTION("community_attention", 1002, 4),
        COMMUNITY_COMMENT("community_comment", 1003, 4),
        COMMUNITY_DOWNLOAD_PICTURE("community_download_picture", 1004, 4),
        COMMUNITY_DOWNLOAD_VIDEO("community_download_video", 1005, 4),
        COMMUNITY_RESFAV("community_resfav", 1006, 4),
        CONTENT_PICTURE("content_picture", 1007, 3),
        CONTENT_TRACK("content_track", 1008, 3),
        CONTENT_TRAFFIC("content_traffic", 1009, 3),
        CONTENT_VIDEO("content_video", 1010, 3),
        MAIN_FUNCTION_CUT("main_function_cut", 1011, 1),
        MAIN_FUNCTION_DATA_OVERLAY("main_function_data_overlay", 1012, 1),
        MAIN_FUNCTION_DELETE_LOCATION("main_function_delete_location", 1013, 1),
        MAIN_FUNCTION_DOWNLOAD_PHONE("main_function_download_phone", 1014, 1),
        MAIN_FUNCTION_DOWNLOAD_VIDEO("main_function_download_video", 1015, 1),
        MAIN_FUNCTION_DOWNLOAD_VIDEO_END("main_function_download_video_end", 1016, 1),
        MAIN_FUNCTION_DOWNLOAD_VIDEO_START("main_function_download_video_start", 1017, 1),
        MAIN_FUNCTION_EDIT_FRIEND("main_function_edit_friend", 1018, 1),
        MAIN_FUNCTION_EDIT_FRIEND_CIRCLE("main_function_edit_friend_circle", 1019, 1),
        MAIN_FUNCTION_EDIT_ONROAD("main_function_edit_onroad", 1020, 1),
        MAIN_FUNCTION_EDIT_OTHER("main_function_edit_other", 1021, 1),
        MAIN_FUNCTION_EDIT_PHONE("main_function_edit_phone", 1022, 1),
        MAIN_FUNCTION_EDIT_QQ("main_function_edit_qq", 1023, 1),
        MAIN_FUNCTION_EDIT_SHARE_NUM("main_function_edit_share_num", 1024, 1),
        MAIN_FUNCTION_EDIT_VIDEO("main_function_edit_video", 1025, 1),
        MAIN_FUNCTION_EDIT_VIDEO_SUCCESS("main_function_edit_video_success", 1026, 1),
        MAIN_FUNCTION_EDIT_WEIBO("main_function_edit_weibo", 1027, 1),
        MAIN_FUNCTION_MUSIC_OVERLAY("main_function_music_overlay", 1028, 1),
        MAIN_FUNCTION_PLAYBACK_CUT("main_function_playback_cut", 1029, 1),
        MAIN_FUNCTION_PLAYBACK_CUT_SUCCESS("main_function_playback_cut_success", 1030, 1),
        MAIN_FUNCTION_PREVIEW_PHONE("main_function_preview_phone", 1031, 1),
        MAIN_FUNCTION_PREVIEW_PHONE_SUCCESS("main_function_preview_phone_success", 1032, 1),
        MAIN_FUNCTION_SHARE_ONROAD_BEFORE("main_function_share_onroad_before", 1033, 1),
        MAIN_FUNCTION_SHARE_ONROAD_TOTAL("main_function_share_onroad_total", 1034, 1),
        MAIN_FUNCTION_SHARE_OTHER_BEFORE("main_function_share_other_before", 1035, 1),
        MAIN_FUNCTION_SHARE_PAGE("main_function_share_page", 1036, 1),
        MAIN_FUNCTION_SHARE_QQ_BEFORE("main_function_share_qq_before", 1037, 1),
        MAIN_FUNCTION_SHARE_WECHAT_BEFORE("main_function_share_wechat_before", 1038, 1),
        MAIN_FUNCTION_SHARE_WEIBO_BEFORE("main_function_share_weibo_before", 1039, 1),
        MAIN_FUNCTION_UPDATE_COVER("main_function_update_cover", 1040, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_1("main_function_video_download_during_1", 1041, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_2("main_function_video_download_during_2", 1042, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_3("main_function_video_download_during_3", 1043, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_4("main_function_video_download_during_4", 1044, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_5("main_function_video_download_during_5", 1045, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_6("main_function_video_download_during_6", 1046, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_7("main_function_video_download_during_7", 1047, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_8("main_function_video_download_during_8", 1048, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_9("main_function_video_download_during_9", 1049, 1),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_10("main_function_video_download_during_10", 1050, 1),
        OTHER_ONLINE_TIME("other_online_time", 1051, 5),
        OTHER_SETUP_TIME("other_setup_time", 1052, 5),
        REMOTE_TAKE_PICTURE("remote_take_picture", 1053, 7),
        REMOTE_TAKE_PICTURE_SUCCESS("remote_take_picture_success", 1054, 7),
        SHARE_FRIEND("share_friend", 1055, 2),
        SHARE_FRIEND_CIRCLE("share_friend_circle", 1056, 2),
        SHARE_QQ("share_qq", 1057, 2),
        SHARE_URL("share_url", 1058, 2),
        SHARE_WEIBO("share_weibo", 1059, 2);

        public String name;
        public final int code;
        public final int configType;

        public void setStatisticName(String name) {
            this.name = name;
        }

        STATISTIC_COUNT_INFO(String name, int code, int configType) {
            this.name = name;
            this.code = code;
            this.configType = configType;
        }
    }

    /** 状态类统计项 */
    public enum STATISTIC_STATUS_INFO {
        APP_AUTO_DOWNLOAD_PHOTOS("app_auto_download_photos", 2001, 1, 1),
        APP_STORAGE_MANAGEMENT("app_storage_management", 2002, 1, 1),
        APP_TRAVEL_DATA_STORAGE("app_travel_data_storage", 2003, 1, 1),
        DEV_BOOTPROMPT_TONE("dev_bootprompt_tone", 2004, 2, 2),
        DEV_CAMERA_RELATED_TIME("dev_camera_related_time", 2005, 2, 2),
        DEV_CAMERA_RELATED_VIDEO("dev_camera_related_video", 2006, 2, 2),
        DEV_PARKING_MONITORING("dev_parking_monitoring", 2007, 2, 2),
        DEV_PHOTOGRAPHY_MODE("dev_photography_mode", 2008, 2, 2),
        DEV_RECORDING_SESSION("dev_recording_session", 2009, 2, 2),
        DEV_TIME_WATERMARK("dev_time_watermark", 2010, 2, 2),
        DEV_UPDATE_PASSWORD("dev_update_password", 2011, 2, 2);

        public final String name;
        public final int code;
        public final int configType;
        public final int type;

        STATISTIC_STATUS_INFO(String name, int code, int configType, int type) {
            this.name = name;
            this.code = code;
            this.configType = configType;
            this.type = type;
        }
    }

    /** 开关类状态值 */
    public enum STATUS_ON_OFF {
        ON("1"), OFF("0"), NOT_SUPPORT("-1");

        public final String value;

        STATUS_ON_OFF(String value) {
            this.value = value;
        }
    }

    /** 摄像机画面显示模式 */
    public enum STATUS_DISPLAY_MODE {
        FULL_SCREEN("0"), BLUE_CINEMA("1"), NOT_SUPPORT_SETTING("-1");

        public final String value;

        STATUS_DISPLAY_MODE(String value) {
            this.value = value;
        }
    }

    /** 摄像机密码状态 */
    public enum STATUS_CAMERA_PASSWORD {
        CHANGE("1");

        public final String value;

        STATUS_CAMERA_PASSWORD(String value) {
            this.value = value;
        }
    }
}
