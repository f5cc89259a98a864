/*
 * Keeps the server URL prefixes, the message broker, the cloud keys, the buckets and the CDN bases
 * as mutable static fields. They start from ServerEnv defaults or system properties, and the
 * setters replace them at start. setAppUrls picks the release or beta prefixes and passes them
 * into setServerPre, which overwrites a prefix only when it gets a non-empty value. isHttpsEnabled
 * combines the httpsEnabled flag with the app variant.
 */
package com.bririrex.app.sdk.bz.usermgr;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.config.ServerConfig;
import com.bririrex.app.sdk.settings.ServerEnv;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 服务url配置
 */
public class ServerApiConfig {
    private static String logTag = "ServerApiPre";

    /**
     * These values are kept from ServerEnv so that the beta branch of setServerPre can restore
     * them after an override.
     */
    private static final String defaultApiHttpPre = ServerEnv.APP_URL;
    private static final String defaultApiHttpsPre = ServerEnv.APP_HTTPS_URL;
    private static final boolean defaultHttpsEnabled = ServerEnv.USE_HTTPS;
    private static final String defaultApiMicHttpPre = ServerEnv.APP_GW_URL;
    private static final String defaultApiMicHttpsPre = ServerEnv.APP_GW_BACKUP_URL;
    /** The secondary server (repairs); runs and tests set gazer.server.secondary to this machine's. */
    private static final String defaultApiSecondaryPre = System.getProperty("gazer.server.secondary", ServerEnv.PAIDANG_URL);
    private static final String defaultApiAltPre = ServerEnv.IP_APP_URL;
    private static final String defaultApiExtraPre = ServerEnv.IP_APP_HTTPS_URL;
    private static final boolean defaultExtraFlag = ServerEnv.USE_HTTPS;
    private static final String defaultApiUploadPre = ServerEnv.WEB_URL;
    private static final String defaultApiAltHttpsPre = ServerEnv.CDN_APP_URL;
    
    //当前主URL
    public static String apiHttpPre = defaultApiHttpPre;
    public static String apiSecondaryPre = defaultApiSecondaryPre;
    public static String apiUploadPre = defaultApiUploadPre;
    public static String apiHttpsPre = defaultApiHttpsPre;
    public static String apiSecondaryHttpsPre = defaultApiHttpsPre;
    public static String apiAltHttpsPre = defaultApiAltHttpsPre;
    public static boolean httpsEnabled = defaultHttpsEnabled;
    
    public static String apiMicHttpPre = defaultApiMicHttpPre;
    public static String apiMicHttpsPre = defaultApiMicHttpsPre;
    
    /** Message server (MQTT) of the remote cameras; runs and tests set it to this machine. */
    public static String mqttBrokerUrl = System.getProperty("gazer.mqtt.broker", "tcp://203.0.113.10:1883");

    //是否已经被覆盖了
    public static boolean apiOverridden =false;

    /**
     * Applies an override only when both apiHttp and apiHttps are non-empty. Each optional pair is
     * then taken only if its first value is non-empty, so passing null keeps the current
     * secondary, mic, upload or alt prefix. For example, an empty apiSecondary leaves both
     * secondary fields unchanged, while a set apiSecondary with a null secondaryHttps stores null.
     * Without the main pair, a debug build switches both main prefixes to a fixed debug server
     * with HTTPS off, a beta build restores the defaults, and any other build changes nothing.
     */
    public static void setServerPre(String apiHttp, String apiHttps, String apiSecondary, String secondaryHttps,
        String micHttp, String micHttps, String apiUpload, String altHttps, boolean flag, boolean overriden) {
        if (!StringUtils.isEmpty(apiHttp)&&!StringUtils.isEmpty(apiHttps)) {
            Logger.log(logTag, "apiHttpPre:" + apiHttp +
                    ",apiHttpsPre:" + apiHttps +
                    ", apiMicHttpPre:" + micHttp +
                    ", apiMicHttpsPre:" + micHttps);

            apiHttpPre = apiHttp;
            apiHttpsPre = apiHttps;
            if(!StringUtils.isEmpty(apiSecondary)) {
                ServerApiConfig.apiSecondaryPre = apiSecondary;
                ServerApiConfig.apiSecondaryHttpsPre = secondaryHttps;
            }
            if(!StringUtils.isEmpty(micHttp)) {
                ServerApiConfig.apiMicHttpPre = micHttp;
                ServerApiConfig.apiMicHttpsPre = micHttps;
            }
            if(!StringUtils.isEmpty(apiUpload)) {
                ServerApiConfig.apiUploadPre = apiUpload;
            }
            if (!StringUtils.isEmpty(altHttps)) {
                ServerApiConfig.apiAltHttpsPre = altHttps;
            }

            // flag and overriden are stored only on this path; the fallback branches leave
            // httpsEnabled (outside beta) and apiOverridden as they were.
            httpsEnabled = flag;
            apiOverridden = overriden;

        } else if (GlobalConfig.debugBuild) {
            //调试用,忽略mic以及其他配置信息
            apiHttpPre = "http://192.168.3.220:80/d";
            apiHttpsPre = "http://192.168.3.220:80/d";
            httpsEnabled = false;

        } else if (GlobalConfig.beta) {
            // Only the main, HTTPS and upload prefixes and the HTTPS flag return to their
            // defaults; the secondary, mic and alt prefixes keep any earlier override.
            apiHttpPre = defaultApiHttpPre;
            apiHttpsPre = defaultApiHttpsPre;
            apiUploadPre = defaultApiUploadPre;

            httpsEnabled = defaultHttpsEnabled;
        }
    }


    // Cloud keys, buckets and CDN bases, set from the app's string resources at start. They are
    // declared here, not in ServerUrls, so that setting them does not build ServerUrls' URLs before
    // the server prefixes are final. An empty bucket or CDN value keeps the upload client's own.
    public static String CLOUD_SECRET = "";
    public static String APP_ID = "";
    public static String APP_SECRET = "";
    public static String CLIENT_ID = "";
    public static String IDENTITY_POOL_ID = "";
    public static String S3_REGION = "";
    /** upload paths per file kind, "[IMG:path][VIDEO:path]..." */
    public static String FILE_TAG_FORMAT = "";
    public static String VIDEO_URL = "";
    public static String CLOUDS_URL = "";
    /** Object storage (Aliyun OSS) endpoints; runs and tests point them at this machine. */
    public static String OSS_CN_ENDPOINT = System.getProperty("gazer.outside.host", "");
    /**
     * Takes the value OSS_CN_ENDPOINT already holds at class initialisation, because it is
     * declared just above, so both start equal.
     */
    public static String OSS_US_ENDPOINT = OSS_CN_ENDPOINT;
    public static String IMG_BUCKET = "", IMG_BUCKET_CN = "", IMG_BUCKET_US = "";
    public static String VIDEO_BUCKET = "", VIDEO_BUCKET_HW = "", VIDEO_BUCKET_US = "";
    public static String DATA_BUCKET = "", DATA_BUCKET_HW = "", DATA_BUCKET_US = "";
    public static String FILE_CDN_URL = "", FILE_CDN_URL_CN = "", FILE_CDN_URL_US = "";
    public static String VIDEO_CDN_URL = "", VIDEO_CDN_URL_HW = "", VIDEO_CDN_URL_US = "";
    public static String DATA_CDN_URL = "", DATA_CDN_URL_HW = "", DATA_CDN_URL_US = "";

    public static void setCloudKeys(String mapKey, String transAppId, String transSecret) {
        CLOUD_SECRET = mapKey;
        APP_ID = transAppId;
        APP_SECRET = transSecret;
    }

    /**
     * bucketNames lists the image, video and data buckets separated by commas.
     */
    public static void setCloudRegion(String identityPoolId, String uploadPrePath, String bucketNames, String region) {
        IDENTITY_POOL_ID = identityPoolId;
        // A null upload path is stored as empty rather than null.
        FILE_TAG_FORMAT = uploadPrePath == null ? "" : uploadPrePath;
        S3_REGION = region;
        // Splits on commas and trims each part, and positions that are missing keep their previous
        // bucket. For example, "img, vid" sets IMG_BUCKET to img and VIDEO_BUCKET to vid, and
        // leaves DATA_BUCKET unchanged. An empty string splits into one empty part and clears
        // IMG_BUCKET, while null changes no bucket.
        String[] buckets = bucketNames == null ? new String[0] : bucketNames.split(",");
        if (buckets.length > 0) IMG_BUCKET = buckets[0].trim();
        if (buckets.length > 1) VIDEO_BUCKET = buckets[1].trim();
        if (buckets.length > 2) DATA_BUCKET = buckets[2].trim();
    }

    public static void setClientId(String clientId) {
        CLIENT_ID = clientId;
    }

    public static void setVideoUrls(String videoDownPre, String otherDownPre) {
        VIDEO_URL = videoDownPre;
        CLOUDS_URL = otherDownPre;
    }

    public static void setUpdateUrls(String release, String beta) {
        // The beta build flag decides which update prefix ServerConfig receives.
        ServerConfig.setUpdatePre(GlobalConfig.beta ? beta : release);
    }

    /**
     * Takes the release or, in a beta build, the beta server prefixes. Empty prefixes change
     * nothing, so the defaults or the local config file's values stay.
     */
    public static void setAppUrls(String releaseHttp, String releaseHttps, String shareHttps, String shoppingHttp,
        boolean releaseAbroad, String betaHttp, String betaHttps, boolean betaAbroad) {
        // Beta builds read only the beta arguments and release builds only the release ones. The
        // abroad flag, chosen the same way, becomes httpsEnabled.
        String http = GlobalConfig.beta ? betaHttp : releaseHttp;
        String https = GlobalConfig.beta ? betaHttps : releaseHttps;
        // setServerPre is skipped when either prefix is empty, so this path never reaches its
        // debug or beta fallback branches.
        if (!StringUtils.isEmpty(http) && !StringUtils.isEmpty(https)) {
            // shareHttps goes into apiUploadPre and shoppingHttp into apiAltHttpsPre. The nulls
            // keep the secondary and mic prefixes, and passing apiOverridden keeps that flag as it
            // is.
            setServerPre(http, https, null, null, null, null, shareHttps, shoppingHttp,
                GlobalConfig.beta ? betaAbroad : releaseAbroad, apiOverridden);
        }
    }

    /**
     * Every other variant reports the httpsEnabled value last set by setServerPre, or the
     * ServerEnv default.
     */
    public static boolean isHttpsEnabled() {
        //roadeyes定制版本始终返回true
        return GlobalConfig.variant == GlobalConfig.AppVariant.Custom_roadeyes ? true : httpsEnabled;
    }
}
