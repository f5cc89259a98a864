/*
 * Caches two upload tokens, one for video files and one for every other file kind, and fetches
 * both from the server when needed. It also fills a static map from integer file-type codes to CDN
 * path strings. getUploadToken asks selectToken for the cached token that fits the upload. If that
 * token is missing, invalid or a refresh is forced, it sends a GET carrying the SDK session
 * cookie, builds both tokens from the JSON reply, stores them together through setTokens and
 * selects again. initTypeNames depends on the CDN config string, because every map entry reads a
 * cdnPath set by parsing it.
 */
package com.bririrex.app.sdk.bz.cloud;

import com.beltetix.transfer.QiniuToken;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传凭证管理器
 */
public class UploadTokenManager {
    private static String TAG = "TokenMgr";
    /**
     * Filled only by initTypeNames; codes 0 and 1 both map to the image path.
     */
    public static HashMap<Integer, String> typeNames = new HashMap<Integer, String>();
    // 上传凭证
    private static QiniuToken videoToken, otherToken;

    public static void initTypeNames() {
        // Parsing runs first so that the cdnPath values read below come from the configured
        // format.
        CloudFileKind.parseCdnConfig(ServerUrls.FILE_TAG_FORMAT.trim());

        typeNames.put(0, CloudFileKind.IMG.cdnPath);
        typeNames.put(1, CloudFileKind.IMG.cdnPath);
        typeNames.put(2, CloudFileKind.VIDEO.cdnPath);
        typeNames.put(3, CloudFileKind.GPS.cdnPath);
        typeNames.put(4, CloudFileKind.GIMG.cdnPath);
        typeNames.put(5, CloudFileKind.DRIVE.cdnPath);
        typeNames.put(6, CloudFileKind.AVATAR.cdnPath);
    }

    /**
     * 请求文件上传凭证
     */
    public static QiniuToken getUploadToken(UploadInfo upload, boolean reCreate) {
        QiniuToken token = selectToken(upload);

        // reCreate forces a network fetch even when the cached token is still valid.
        if (token == null || !token.isValid() || reCreate) {
            HttpRequest request = HttpRequest.get(ServerUrls.qiniuUploadTokenUrl);
            request.contentType("application/json");
            request.header("Cookie", SdkCore.getInstance().userMgr.cookie);
            int code = request.code();
            String rsp = request.body();
            Logger.log(TAG,
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.qiniuUploadTokenUrl, "", code, rsp));
            if (code == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject json = new JSONObject(rsp);
                    String other = StringUtils.nullToEmpty(json.optString("other_uptoken"));
                    String video = StringUtils.nullToEmpty(json.optString("video_uptoken"));
                    // Tokens are replaced only when other_uptoken is non-empty; the video token is
                    // built from whatever video_uptoken held, possibly an empty string.
                    if (!StringUtils.isEmpty(other)) {
                        QiniuToken t = new QiniuToken(other, ServerUrls.CLOUDS_URL);
                        QiniuToken t2 = new QiniuToken(video, ServerUrls.VIDEO_URL);
                        setTokens(t2, t);
                        // Selecting again returns the newly stored token that matches this
                        // upload's kind.
                        return selectToken(upload);
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, e);
                }
            }
            // A non-200 code, a JSON error or an empty other token all return null and leave the
            // cached tokens as they were.
            token = null;
        }

        return token;
    }

    private static QiniuToken selectToken(UploadInfo upload) {
        // A null upload is treated as a non-video file.
        if (upload != null && upload.isVideoFile())
            return videoToken;
        else
            return otherToken;
    }

    private static void setTokens(QiniuToken videoToken, QiniuToken otherToken) {
        UploadTokenManager.videoToken = videoToken;
        UploadTokenManager.otherToken = otherToken;
    }

}
