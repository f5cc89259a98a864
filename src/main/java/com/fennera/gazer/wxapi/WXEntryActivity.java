/*
 * Receives WeChat SDK callbacks in an invisible activity and turns a successful authorization into
 * an app logon or an account binding. onCreate hands the launching intent to the WeChat API, which
 * calls onResp. A successful SendAuth response starts an AuthTask; anything else finishes the
 * activity. The task shows a waiting dialog, exchanges the code for an access token, fetches the
 * profile, then binds the union id or performs a third-party logon. Afterwards it dismisses its
 * dialog and finishes the activity, and onDestroy cancels any tasks registered through addTask.
 */
package com.fennera.gazer.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.fennera.gazer.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.ThridAuthInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.helper.WeChatAuth;
import com.bririrex.app.ui.task.Cancellable;
import com.bririrex.app.ui.task.TaskHost;
import com.bririrex.app.ui.task.TaskRegistry;
import com.bririrex.app.ui.task.WeakAsyncTask;
import com.bririrex.app.ui.widget.dialog.WaitingFullDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 微信登录，接收消息 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler,TaskHost {
    /**
     * These are static so the static nested AuthTask can read them for its token request. They are
     * set in onCreate, which runs before any task starts.
     */
    private static String appId;
    private static String appSecret;
    private IWXAPI wxApi;
    /**
     * Set true once a successful authorization response arrives; onResume uses it to decide
     * whether to show a waiting dialog.
     */
    private boolean authWaiting = false;
    /**
     * The state echoed back in the response; a copy goes to AuthTask, which compares it with
     * WeChatAuth.WEIXIN_BIND_STATE to choose binding over logon.
     */
    private String authState = "";
	private WaitingFullDialog progressDialog;
    /**
     * Created lazily by addTask. It stays null if no task was ever registered, which is why
     * removeTask and onDestroy check it.
     */
    private TaskRegistry listenerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout layout = new LinearLayout(this);
        // A full-size layout with zero alpha, so the activity shows nothing of its own while the
        // callback is handled.
        layout.setAlpha((float) 0.0);
        layout.setLayoutParams(params);
        this.setContentView(layout);
        appId = getString(R.string.vyou_wechat_app_id);
        appSecret = getString(R.string.vyou_wechat_app_secret);
        wxApi  = WXAPIFactory.createWXAPI(this, appId, false);
        // handleIntent dispatches the intent's request or response to onReq or onResp on this
        // handler.
        wxApi.handleIntent(this.getIntent(),this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates the activity's own dialog at most once, on the application's current activity,
        // with a 20000 ms timeout. It is separate from the dialog that AuthTask shows.
        if (authWaiting && progressDialog == null) {
            progressDialog = new WaitingFullDialog(VApplication.getInstance().currentActivity);
            progressDialog.showWithTimeout(20000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        // Cancels all registered tasks, passing true, when the activity is destroyed.
        if (listenerManager != null) 
            listenerManager.cancelAll(true);
    }

    @Override
    public void onReq(BaseReq req) {
        Logger.debug("WXEntryActivity","BaseReq:"+req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        //微信回调接口  errCode错误码   0  成功  
        //登陆
        if(resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp){
            authWaiting = true;
            authState = ((SendAuth.Resp) resp).state;
            Logger.debug("WXEntryActivity","action="+authState);
            //获取微信返回的code值
            String code = ((SendAuth.Resp) resp).code;
            // The network work runs in the task. The activity stays open until the task's
            // handleResult finishes it.
            TaskExecutor.execute(new AuthTask(this, code, authState));
        }else{
            this.finish();
        }
    }

    @Override
    public void addTask(Cancellable task) {
        if (listenerManager == null) {
            listenerManager = new TaskRegistry();
        }
        listenerManager.addTask(task);
    }

    @Override
    public void removeTask(Cancellable task) {
        if (listenerManager != null) {
            listenerManager.removeTask(task);
        }
    }

    /**
     * A static nested task that reaches its host through WeakAsyncTask and reads appId and
     * appSecret from the outer class's static fields.
     */
    static class AuthTask extends WeakAsyncTask<WXEntryActivity> {
        private String authCode;
        private String authState;
        private WaitingFullDialog progressDialog;
        private boolean loggedIn = false;

        public AuthTask(WXEntryActivity host, String code, String state){
            //如果activity处于finishing状态，则不再进行接下来的业务
            super(host.isFinishing()?null:host);
            authCode = code;
            authState = state;
        }

        @Override
        protected void onPreExecute() {
            Logger.info("onResp.onPreExecute", "WaitingFullDialog");
            // Shown on the application's current activity rather than on the host, with a 20000 ms
            // timeout; handleResult dismisses it.
            progressDialog = new WaitingFullDialog(VApplication.getInstance().currentActivity);
            progressDialog.showWithTimeout(20000);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return requestToken(params);
        }

        /**
         * Always returns 0. The logon outcome shows only through side effects, toasts and logs,
         * and handleResult does not use the result.
         */
        protected Integer requestToken(Object... params) {
            fetchAccessToken(authCode);
            return 0;
        }

        @Override
        protected void handleResult(Object result) {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            if (SdkCore.getInstance().userMgr.isLogon()) {
            }

            // The host is finished whatever the logon outcome, which closes the invisible
            // activity.
            Activity activity = this.getHost();
            if(activity != null){
                activity.finish();
            }
        }

        /** 获取用户第三方令牌*/
        private void fetchAccessToken(String code) {
            // Builds the query from the app id, secret, authorization code and grant type, and
            // sends it as a GET.
            Map<String, String> params = new HashMap<String, String>();
            params.put("appid", appId);
            params.put("secret", appSecret);
            params.put("code", code);
            params.put("grant_type", "authorization_code");
            HttpRequest httpRequest = HttpRequest.get(HttpRequest.append("https://api.weixin.qq.com/sns/oauth2/access_token", params));
            int rcode = httpRequest.code();
            // A non-2xx response or an empty body ends the flow here without a logon attempt.
            if (rcode >= 200 && rcode < 300) {
                String rbody = httpRequest.body();
                Logger.debug("WXEntryActivity", "rcode:" + rcode);
                if (!StringUtils.isEmpty(rbody)) {
                    try {
                        JSONObject json = new JSONObject(rbody);
                        // optString gives an empty string for a missing key, so a body lacking
                        // either field is caught by fetchUserInfo's empty check instead of
                        // throwing.
                        String accessToken = json.optString("access_token");
                        String openid = json.optString("openid");
                        if (!fetchUserInfo(accessToken, openid)) {
                            Logger.debug("WXEntryActivity", "logon wx failed.");
                        }
                    } catch (JSONException e) {
                        Logger.error("WXEntryActivity", e);
                    }
                }
            }

        }

        /** 获取第三方用户信息*/
        private boolean fetchUserInfo(String accessToken, String openid) {
            boolean result = false;
            // Both values must be non-empty; otherwise it logs and returns false without sending a
            // request.
            if (!StringUtils.isEmpty(accessToken) && !StringUtils.isEmpty(openid)) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("access_token", accessToken);
                params.put("openid", openid);
                HttpRequest httpRequest = HttpRequest.get(HttpRequest.append("https://api.weixin.qq.com/sns/userinfo", params));
                int rcode = httpRequest.code();
                if (rcode >= 200 && rcode < 300) {
                    String rbody = httpRequest.body();
                    Logger.debug("WXEntryActivity", "rcode:" + rcode + ",rbody:" + rbody);
                    if (!StringUtils.isEmpty(rbody)) {
                        // Binding happens only when the state is the bind state and a user is
                        // already logged on. A bind state with nobody logged on falls through to a
                        // normal third-party logon.
                        if(WeChatAuth.WEIXIN_BIND_STATE.equals(authState) && SdkCore.getInstance().userMgr.isLogon()){
                            result = this.loginByUnionId(rbody);
                        }else{
                            result = this.loginByThirdInfo(rbody);
                        }
                    }
                }
            }else{
                Logger.debug("WXEntryActivity", "accessToken or openid is empty.");
            }
            return result;
        }
        
        /**
         * Reads unionid from the profile JSON and passes it to bindThirdUid with 1 as the second
         * argument. An empty unionid or malformed JSON returns false without that call.
         */
        private boolean loginByUnionId(String userInfo){
            boolean result = false;
            String uniondId = "";
            try {
                JSONObject json = new JSONObject(userInfo);
                uniondId = json.optString("unionid");
                if(!StringUtils.isEmpty(uniondId)) {
                    loggedIn = SdkCore.getInstance().userMgr.bindThirdUid(uniondId, 1);
                    result = loggedIn;
                }
            } catch (JSONException e) {
                Logger.error("WXEntryActivity", e);
            }
            return result;
        }
        
        /**
         * Builds a User from the profile's unionid and nickname and calls thirdLogon. It returns
         * true only when thirdLogon returns 0, and any exception is logged and leaves the result
         * false.
         */
        private boolean loginByThirdInfo(String userInfo){
            boolean result = false;
            try {
                JSONObject json = new JSONObject(userInfo);
                ThridAuthInfo thridAuthInfo = new ThridAuthInfo();
                thridAuthInfo.nickName = json.optString("nickname");
                thridAuthInfo.sex = json.optInt("sex");
                thridAuthInfo.headImgUrl = json.optString("headimgurl");
                thridAuthInfo.uid = json.optString("unionid");
                // Without a unionid, no logon is attempted and the method returns false.
                if(!StringUtils.isEmpty(thridAuthInfo.uid)) {
                    User thridUser = new User();
                    thridUser.authType = 1;
                    thridUser.uid = thridAuthInfo.uid;
                    thridUser.nickName = EmojiconTextParser.parse(VApplication.getAppContext(), thridAuthInfo.nickName);
                    // Captured before thirdLogon replaces the current user, so clearUserCache
                    // below receives both the previous user and the newly logged-on one.
                    User curUser = SdkCore.getInstance().userMgr.getCurrentUser();
                    int rcode = SdkCore.getInstance().userMgr.thirdLogon(thridUser);
                    if(rcode == 0){
                        User logonUser = SdkCore.getInstance().userMgr.getCurrentUser();
                        Logger.debug("WXEntryActivity", "third logon success.");
                        
                        CacheManager.clearUserCache(logonUser, curUser);
                        
                        // A user missing either nickname or avatar gets the whole WeChat profile
                        // copied in. It is then passed to updateProfile, written through userDao
                        // and announced by notifyUserChanged. Otherwise only a changed avatar is
                        // updated.
                        if(StringUtils.isEmpty(logonUser.nickName) || StringUtils.isEmpty(logonUser.coverPath)){
                            logonUser.authType = 1;
                            logonUser.uid = thridAuthInfo.uid;
                            logonUser.nickName = EmojiconTextParser.parse(VApplication.getAppContext(), thridAuthInfo.nickName);
                            logonUser.sex = thridAuthInfo.sex;
                            logonUser.coverPath = thridAuthInfo.headImgUrl;
                            SdkCore.getInstance().userMgr.updateProfile(logonUser);
                            SdkCore.getInstance().userMgr.userDao.update(logonUser);
                            SdkCore.getInstance().userMgr.notifyUserChanged(logonUser);
                        }else{
                            //如果头像有变更,请求更新头像
                            if(this.isAvatarChanged(thridAuthInfo.headImgUrl, logonUser.coverPath)){
                                logonUser.coverPath = thridAuthInfo.headImgUrl;
                                SdkCore.getInstance().userMgr.updateUser(logonUser, true);
                                SdkCore.getInstance().userMgr.notifyUserChanged(logonUser);
                            }
                        }
                        result = true;
                    }else if(65538 == rcode){
                        ToastUtil.showLongRes(R.string.account_logon_limt_error);
                    }else if(629141 != rcode){
                        Logger.debug("WXEntryActivity", "third logon failed.");
                        ToastUtil.showLongRes(R.string.account_logon_failed);
                    }
                }
            } catch (JSONException e) {
                Logger.error("WXEntryActivity", e);
            }catch (Exception e) {
                Logger.error("WXEntryActivity", e);
            }
            return result;
        }
        
        /**
         * True only when both URLs are non-empty, they differ ignoring case, and the stored URL
         * begins with the fixed prefix checked below. So a stored avatar from any other host is
         * never replaced, and an empty stored avatar also gives false.
         */
        private boolean isAvatarChanged(String curUrl, String orgUrl){
            boolean result = false;
            if(!StringUtils.isEmpty(curUrl) && !StringUtils.isEmpty(orgUrl)){
                //如果已经保存其他第三方头像不进行更换
                result = !curUrl.equalsIgnoreCase(orgUrl) && orgUrl.startsWith("http://wx.qlogo.cn");
            }
            return result;
        }
        
    }
}
