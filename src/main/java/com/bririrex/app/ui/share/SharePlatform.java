/*
 * Lists the share and login targets, each carrying two constructor-set flags that state whether it
 * can be used to log in and whether it can be used to share.
 */
package com.bririrex.app.ui.share;

public enum SharePlatform {
    /** 微信 */
    WeChat(true, true),
    /** 微信朋友圈 */
    WeChat_Friend(false, true),
    /** 微博 */
    WeiBo(true, true),
    Facebook(true, true),
    Twitter(true, true),
    Instagram(true, false),
    /** 复制链接 */
    OsCopy(false, false),
    QQ(true, true),
    WhatsApp(false, true);

    /** 是否支持登录 */
    public boolean supportsLogin;
    /** 是否支持分享 */
    public boolean supportsShare;

    SharePlatform(boolean login, boolean share) {
        this.supportsLogin = login;
        this.supportsShare = share;
    }
}
