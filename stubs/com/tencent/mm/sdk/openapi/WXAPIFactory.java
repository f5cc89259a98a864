package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * Stand-in for the WeChat SDK's factory (no registry serves the old com.tencent.mm.sdk). There is
 * no WeChat app here: it is not installed and requests are not handed on. handleIntent reads a
 * sign-in answer from the intent's extras as WeChat puts them there (_wxapi_* keys) and passes it
 * to the handler; an intent without one is not WeChat's, and nothing is called.
 */
public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle b = intent == null ? null : intent.getExtras();
                if (b == null || b.getInt("_wxapi_command_type", 0) != SendAuth.TYPE) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = b.getInt("_wxapi_baseresp_errcode");
                resp.errStr = b.getString("_wxapi_baseresp_errstr");
                resp.transaction = b.getString("_wxapi_baseresp_transaction");
                resp.openId = b.getString("_wxapi_baseresp_openId");
                resp.code = b.getString("_wxapi_sendauth_resp_token");
                resp.state = b.getString("_wxapi_sendauth_resp_state");
                resp.url = b.getString("_wxapi_sendauth_resp_url");
                resp.lang = b.getString("_wxapi_sendauth_resp_lang");
                resp.country = b.getString("_wxapi_sendauth_resp_country");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
