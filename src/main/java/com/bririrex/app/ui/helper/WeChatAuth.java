/*
 * Wraps the WeChat SDK. The constructor creates an IWXAPI with the app id taken from string
 * resources and registers the app. sendAuthRequest asks for user-info authorisation and tags the
 * request with the caller's state string.
 */
package com.bririrex.app.ui.helper;

import com.fennera.gazer.R;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;

/*-*
 * 微信授权登录
 */

public class WeChatAuth {

    public static final String WEIXIN_LOGON_STATE = (GlobalConfig.variant.name() + "_weichat_logon");

    public static final String WEIXIN_BIND_STATE = (GlobalConfig.variant.name() + "_weichat_bind");

    private IWXAPI api;
    /**
     * The constructor always replaces this value with the string resource.
     */
    private String appId = "YOUR_WECHAT_APP_ID";

    public WeChatAuth(){
        appId = VApplication.getAppContext().getString(R.string.vyou_wechat_app_id);
        api = WXAPIFactory.createWXAPI(VApplication.getAppContext(), appId, true);
        api.registerApp(appId);
    }

    public Boolean sendAuthRequest(String state) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat returns the state in its auth response, so passing WEIXIN_LOGON_STATE or
        // WEIXIN_BIND_STATE lets the response be matched to the flow that sent it.
        req.state = state;
        return api.sendReq(req);
    }

    public boolean isWeChatInstalled(){
        return api.isWXAppInstalled();
    }
}
