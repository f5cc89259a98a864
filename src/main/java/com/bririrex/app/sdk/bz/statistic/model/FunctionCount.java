package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 功能使用次数快照（FunctionCountDao序列化为JSON上传）
 */
public class FunctionCount {
    private long appPicture, cut, devPicture, download, link, playback, vidicon, weiboImg, weiboLink, weiboLive,
            weiboVideo, weixinImg, weixinLink, weixinLive, weixinVideo;

    public long getAppPicture() { return appPicture; }
    public void setAppPicture(long v) { appPicture = v; }
    public long getCut() { return cut; }
    public void setCut(long v) { cut = v; }
    public long getDevPicture() { return devPicture; }
    public void setDevPicture(long v) { devPicture = v; }
    public long getDownload() { return download; }
    public void setDownload(long v) { download = v; }
    public long getLink() { return link; }
    public void setLink(long v) { link = v; }
    public long getPlayback() { return playback; }
    public void setPlayback(long v) { playback = v; }
    public long getVidicon() { return vidicon; }
    public void setVidicon(long v) { vidicon = v; }
    public long getWeiboImg() { return weiboImg; }
    public void setWeiboImg(long v) { weiboImg = v; }
    public long getWeiboLink() { return weiboLink; }
    public void setWeiboLink(long v) { weiboLink = v; }
    public long getWeiboLive() { return weiboLive; }
    public void setWeiboLive(long v) { weiboLive = v; }
    public long getWeiboVideo() { return weiboVideo; }
    public void setWeiboVideo(long v) { weiboVideo = v; }
    public long getWeixinImg() { return weixinImg; }
    public void setWeixinImg(long v) { weixinImg = v; }
    public long getWeixinLink() { return weixinLink; }
    public void setWeixinLink(long v) { weixinLink = v; }
    public long getWeixinLive() { return weixinLive; }
    public void setWeixinLive(long v) { weixinLive = v; }
    public long getWeixinVideo() { return weixinVideo; }
    public void setWeixinVideo(long v) { weixinVideo = v; }
}
