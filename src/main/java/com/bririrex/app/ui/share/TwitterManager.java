/*
 * Handles Twitter login through the Twitter SDK and text sharing through an installed Twitter app.
 * The constructor builds a TwitterAuthConfig from string resources and starts Fabric with
 * TwitterCore. login creates a TwitterLoginButton that is never shown, attaches loginCallback and
 * clicks it; the activity must pass its results to onActivityResult, which hands them to that
 * button while loggingIn is set. On success a background task signs a verify_credentials request
 * with OAuth Echo headers, fetches the account as JSON and runs the shared third-party logon and
 * profile fill-in. Sharing is static and does not depend on login: shareText assembles the text
 * and shareTextToApp sends it only to a Twitter client.
 */
package com.bririrex.app.ui.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.fennera.gazer.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.ThridAuthInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.handlerview.ThirdPartyShareHandler;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.WaitingFullDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextParser;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TwitterManager {
    private static TwitterManager instance;

    private WaitingFullDialog progressDialog;
    /**
     * Set by login and cleared by both callback branches; onActivityResult forwards nothing while
     * it is false.
     */
    private boolean loggingIn = false;

    /**
     * Kept because requestUserInfo needs it again to sign the verify-credentials request.
     */
    TwitterAuthConfig authConfig;

    /**
     * Kept so onActivityResult reaches the same button that started the flow; each login replaces
     * it.
     */
    TwitterLoginButton loginButton;

    private TwitterManager() {
        // The consumer key and secret come from string resources and are used only to build the
        // auth config.
        final String CONSUMER_KEY = VApplication.getInstance().getString(R.string.vyou_twitter_consumer_key);
        final String CONSUMER_SECRET = VApplication.getInstance().getString(R.string.vyou_twitter_consumer_secret);
        authConfig = new TwitterAuthConfig(CONSUMER_KEY, CONSUMER_SECRET);
        // Fabric is started here with TwitterCore, so any login button is created after the SDK
        // has been set up.
        Fabric.with(VApplication.getInstance(), new TwitterCore(authConfig));
    }

    public static TwitterManager getInstance() {
        if (instance == null) {
            synchronized (TwitterManager.class) {
                if (instance == null) {
                    instance = new TwitterManager();
                }
            }
        }
        return instance;
    }

    public void login() {
        loggingIn = true;
        // A new button is built for each login, bound to the activity current at that moment.
        loginButton = new TwitterLoginButton(VApplication.getInstance().currentActivity);
        loginButton.setCallback(loginCallback);
        // 无须添加到布局中，直接触发点击即可开始登录
        loginButton.performClick();
    }

    /**
     * Builds the text as optional title, optional content capped at 100 characters, then the link,
     * each part ending in a newline. For example, title "Hi" and 150 characters of content give
     * "Hi\n" plus the first 100 characters plus "\n" plus linkUrl.
     */
    public static void shareText(String shareTitle, String shareContent, String linkUrl, String windowTitle, ThirdPartyShareHandler.ShareCallback callback) {
        String content = "";
        // When title and content are both set, the content is added only if it differs from the
        // title, so identical strings appear once.
        if(!StringUtils.isEmpty(shareTitle) && !StringUtils.isEmpty(shareContent)) {
            content = shareTitle +
                    "\n";
            if(!shareTitle.equals(shareContent)) {
                content += (shareContent.length() > 100 ? shareContent.substring(0, 100) : shareContent) +
                        "\n";}
        } else if(!StringUtils.isEmpty(shareTitle)) {
            content = shareTitle + "\n";
        } else if(!StringUtils.isEmpty(shareContent)) {
            // With only content, the same 100-character cap applies; with neither title nor
            // content the text is just the link.
            content = (shareContent.length() > 100 ? shareContent.substring(0, 100) : shareContent) +
                    "\n";
        }
        // The link is always appended last, with no newline after it.
        content += linkUrl;
        shareTextToApp(content, callback);
    }

    /**
     * Twitter 仅通过本地客户端分享
     * <p/>
     * 在当前应用调用第三方应用的附带数据 content
     */
    public static void shareTextToApp(String content, ThirdPartyShareHandler.ShareCallback callback){
        try {
            // A plain-text ACTION_SEND intent; it is pinned to a Twitter activity below before it
            // is started.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.setType( "text/plain");
            boolean findTwitterApp = false;
            // MATCH_DEFAULT_ONLY lists only activities that accept the default category, which is
            // what startActivity requires.
            List<ResolveInfo> resInfos = VApplication.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // 可能安装了多个支持文本分享的应用，存在 Twitter 客户端时限定由它处理
            for (ResolveInfo info : resInfos) {
                // The first activity whose package starts with the Twitter client's name wins;
                // setClassName makes the intent explicit, so no chooser appears.
                if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    findTwitterApp = true;
                    break;
                }
            }

            // Success is not reported to the callback; only failures are.
            if (findTwitterApp){
                VApplication.getInstance().currentActivity.startActivity(intent);
            } else {
                if (callback != null) {
                    // Cause 2 marks that no Twitter client was found, which is distinct from the
                    // cause 0 used when starting the activity throws.
                    callback.onError(2, null);
                }
            }
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                int error_cause = 0;
                // ActivityNotFoundException is reported with cause 0 and the exception itself.
                callback.onError(error_cause, e);
            }
        }
    }

    /**
     * Created together with the instance, so it exists before login attaches it to a button.
     */
    private Callback<TwitterSession> loginCallback = new Callback<TwitterSession>() {
            @Override
            public void success(final com.twitter.sdk.android.core.Result<TwitterSession> result) {
                // Cleared first, so later activity results are no longer forwarded to the button.
                loggingIn = false;

                // onPreExecute shows a 20000 ms waiting dialog, doInBackground runs the network
                // calls, and onPostExecute dismisses the dialog.
                TaskExecutor.execute(new AsyncTask<Object, Void, Object>() {

                    @Override
                    protected void onPostExecute(Object result) {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new WaitingFullDialog(VApplication.getInstance().currentActivity);
                        progressDialog.showWithTimeout(20 * 1000);
                    }

                    @Override
                    protected Object doInBackground(final Object... params) {
                        try {
                            // Network calls and the logon run off the UI thread; any exception is
                            // logged and passed to onLoginFailed.
                            requestUserInfo(result);
                        } catch (Exception e) {
                            Logger.error("VTwitterMgr", "logonCallback signTwitter(paramResult) error ", e);
                            onLoginFailed();
                        }
                        return null;
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {
                loggingIn = false;
                Logger.error("VTwitterMgr", "logonCallback failure(paramResult) ", exception);
                onLoginFailed();
            }
        };

    /**
     * 通过 OAuth Echo 签名请求当前用户信息
     *
     * @param result
     */
    private void requestUserInfo(com.twitter.sdk.android.core.Result<TwitterSession> result) {
        // Signs with the app's auth config and the token of the session that login just returned.
        OAuthSigning oAuthSigning = new OAuthSigning(authConfig, result.data.getAuthToken());
        // Two headers matter: X-Auth-Service-Provider gives the service URL, and
        // X-Verify-Credentials-Authorization gives the OAuth parameters; the default URL above is
        // used if the provider header is absent.
        Map<String, String> headers = oAuthSigning.getOAuthEchoHeadersForVerifyCredentials();

        String service = "https://api.twitter.com/1.1/account/verify_credentials.json";
        Map<String, String> oAuthHeaders = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Only the two named headers are read; all others are ignored.
            if ("X-Auth-Service-Provider".equals(entry.getKey())) {
                service = entry.getValue();
            } else if ("X-Verify-Credentials-Authorization".equals(entry.getKey())) {
                String signTwitter = entry.getValue();
                // Removing commas and quotes and splitting on spaces turns OAuth oauth_nonce="n",
                // oauth_token="t" into tokens such as oauth_nonce=n; the leading OAuth has no '='
                // and is skipped.
                signTwitter = signTwitter.replace(",", "").replace("\"", "");
                String[] left = signTwitter.split(" ");
                for (String value : left) {
                    if (value.contains("=")) {
                        // The key is the text before the first '=' and the value the text up to
                        // the next one.
                        oAuthHeaders.put(value.split("=")[0], value.split("=")[1]);
                    }
                }
            }
        }
        // Sends the OAuth parameters as a query string, so the request reads service?k1=v1&k2=v2&
        // with a trailing '&' and in HashMap order.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(service).append("?");
        for (HashMap.Entry<String, String> entry : oAuthHeaders.entrySet()) {
            stringBuilder.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append("&");
        }

        // code() sends the GET and blocks until the status arrives, which is why this runs on the
        // background task.
        HttpRequest httpRequest = HttpRequest.get((CharSequence) stringBuilder.toString());
        int rcode = httpRequest.code();

        final String rsp = httpRequest.body();
        Logger.debug("VTwitterMgr", "Twitter LoginResult Callback signTwitter "+rcode+" "+service);

        // Only a 200 reply is parsed; any other status goes to onLoginFailed.
        if (rcode == 200) {
            parseUserInfo(rsp);
        } else {
            onLoginFailed();
        }
    }

    private void onLoginFailed() {
    }

    /**
     * Reads name, profile_image_url and id_str from the verify-credentials JSON; any exception
     * from parsing or the logon is only logged.
     */
    private void parseUserInfo(String rsp) {
        try {
            JSONObject json = new JSONObject(rsp);
            final ThridAuthInfo info = new ThridAuthInfo();
            // optString yields an empty string for a missing key, so absent fields do not throw.
            info.nickName = json.optString("name");
            info.sex = 0;
            info.headImgUrl = json.optString("profile_image_url");
            info.uid = json.optString("id_str");
            User user = new User();
            user.authType = 5;
            user.uid = info.uid;
     user.nickName = EmojiconTextParser.parse(VApplication.getAppContext(), info.nickName);
            Logger.debug("VTwitterMgr", "Twitter LoginResult Callback onLoginSuccess " + info);
            // 登录
            int result = SdkCore.getInstance().userMgr.thirdLogon(user);
            // Result handling matches the other managers: 0 fills in or refreshes the profile,
            // 65538 shows the limit toast, 629141 shows nothing, and anything else shows the
            // failure toast.
            if (result == 0) {
                User currUser = SdkCore.getInstance().userMgr.getCurrentUser();
                Logger.debug("VTwitterMgr", "third logon success.");
                // 资料不完整时用第三方账号信息补全
                if (StringUtils.isEmpty(currUser.nickName) || StringUtils.isEmpty(currUser.coverPath)) {
                    currUser.authType = user.authType;
                    currUser.uid = info.uid;
                    currUser.nickName = EmojiconTextParser.parse(VApplication.getAppContext(), info.nickName);
                    currUser.sex = info.sex;
                    currUser.coverPath = info.headImgUrl;
                    // 更新本地数据
                    SdkCore.getInstance().userMgr.updateUserProfile(currUser);
                    SdkCore.getInstance().userMgr.userDao.update(currUser);
                    SdkCore.getInstance().userMgr.notifyUserChanged(currUser);
                } else if(isNewHeadImage(info.headImgUrl, currUser.coverPath)) {
                    currUser.coverPath = info.headImgUrl;
                    SdkCore.getInstance().userMgr.updateUser(currUser, true);
                    SdkCore.getInstance().userMgr.notifyUserChanged(currUser);
                }
            } else {
                if (65538 == result) {
                    ToastUtil.showLongRes(R.string.account_logon_limt_error);
                } else if (629141 == result) {
                } else {
                    Logger.debug("VTwitterMgr", "third logon failed.");
                    ToastUtil.showLongRes(R.string.account_logon_failed);
                }
            }
        } catch (Exception e) {
            // Failures here end without a toast.
            Logger.error("VTwitterMgr", e);
        }
    }

    /**
     * Accepts the stored URL under either scheme, so a stored http URL and a new https URL for the
     * same image count as different and the avatar is replaced.
     */
    private boolean isNewHeadImage(String newUrl, String currentUrl) {
        return !StringUtils.isEmpty(newUrl) && !StringUtils.isEmpty(currentUrl)
                && !newUrl.equalsIgnoreCase(currentUrl)
                && (currentUrl.startsWith("http://pbs.twimg.com/profile_images/")
                || currentUrl.startsWith("https://pbs.twimg.com/profile_images/"));

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored unless a login is in progress and a button exists to receive them.
        if (!loggingIn || loginButton == null) {
            return;
        }
        // 将登录页面的返回结果交给登录按钮处理
        loginButton.onActivityResult(requestCode, resultCode, data);
    }
}
