/*
 * Logs users in with Instagram through the OAuth authorization-code flow, shown in the app's own
 * WebActivity. login builds the authorize URL from string resources, installs authWebListener as
 * WebActivity's static page listener and opens the page. When a finished page URL carries a code,
 * the listener swaps the web view for a confirmation layout whose button closes the activity and
 * calls loginWithCode 100 ms later. loginWithCode exchanges the code on a background task, reads
 * the user object from the response and runs the same third-party logon and profile fill-in as the
 * other managers. The loggingIn flag links these steps: login sets it, onPageRelease clears it,
 * and loginWithCode proceeds only while it is still set.
 */
package com.bririrex.app.ui.share;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.ThridAuthInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.WaitingFullDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InstagramManager {

    private static InstagramManager instance;

    /**
     * Waiting dialog shown during the token exchange and logon; it is replaced on each call of
     * loginWithCode.
     */
    private WaitingFullDialog progressDialog;

    /**
     * Makes a received code usable at most once; it is cleared by onPageRelease or at the start of
     * loginWithCode.
     */
    private boolean loggingIn = false;

    public static InstagramManager getInstance() {
        if (instance == null) {
            synchronized (InstagramManager.class) {
                if (instance == null) {
                    instance = new InstagramManager();
                }
            }
        }
        return instance;
    }

    /**
     * Nothing to set up here; the field initialisers below read the client id, secret and redirect
     * URI from resources when the singleton is built.
     */
    private InstagramManager() {
    }

    /** 登录 Instagram */
    public void login() {
        loggingIn = true;

        // Placeholders are swapped below with String.replace, which replaces every occurrence;
        // CLIENT_ID becomes the client id resource, for example.
        String url = "https://api.instagram.com/oauth/authorize/?client_id=CLIENT_ID&redirect_uri=REDIRECT_URI&response_type=RESPONSE_TYPE";
        url = url.replace("CLIENT_ID", clientId);
        url = url.replace("REDIRECT_URI", redirectUri);
        url = url.replace("RESPONSE_TYPE", "code");
        // A static field on WebActivity, so this listener stays installed until something else
        // replaces it.
        WebActivity.pageListener = authWebListener;
        Intent intent = new Intent(VApplication.getInstance().currentActivity, WebActivity.class);
        // These extra keys must match what WebActivity reads; back navigation and the refresh
        // button are turned off for the login page.
        intent.putExtra("web_url", url);
        intent.putExtra("title", "Instagram Login");
        intent.putExtra("hasRefeshBtn", false);
        intent.putExtra("isCanGoBack", false);
        VApplication.getInstance().currentActivity.startActivity(intent);
    }

    /**
     * Only onPageFinished and onPageRelease act; onPageStarted is left empty.
     */
    private WebActivity.WebPageListener authWebListener = new WebActivity.WebPageListener() {
        @Override
        public void onPageStarted(WebActivity activity, WebView view, RelativeLayout webContainer, String url) {

        }

        @Override
        public void onPageFinished(final WebActivity activity, WebView view, final RelativeLayout webContainer, String url) {
            // Any finished URL containing the marker counts as the redirect; other pages, such as
            // the login form itself, pass through untouched.
            if(url.contains("/?code=")) {
                // The redirect page is stopped and hidden, and the container is emptied before the
                // confirmation layout is inflated into it.
                view.stopLoading();
                view.setVisibility(View.GONE);
                webContainer.removeAllViews();
                // Everything after the marker is taken as the code, so a URL ending in
                // /?code=abc123 gives abc123.
                final String code = url.substring(url.indexOf("/?code=") + "/?code=".length());
                View layout = View.inflate(activity, R.layout.logon_third_instagram_confirm_dlg, null);
                webContainer.addView(layout);
                layout.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The web activity is closed first; the logon is posted to the main
                        // handler to run 100 ms later instead of inside the click.
                        activity.finish();
                        VApplication.getInstance().mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loginWithCode(code);
                            }
                        }, 100);
                    }
                });
            }
        }

        @Override
        public void onPageRelease() {
            // Clearing the flag here means a code that arrives after the page is released cannot
            // start a logon.
            loggingIn = false;
        }
    };

    /**
     * The same redirect URI is sent in the authorize URL and in the token exchange; the two must
     * match for the code to be accepted.
     */
    private final String clientId = VApplication.getAppContext().getString(R.string.vyou_instagram_client_id);
    private final String clientSecret = VApplication.getAppContext().getString(R.string.vyou_instagram_client_secret);
    private final String redirectUri = VApplication.getAppContext().getString(R.string.vyou_instagram_redirect_uri);

    /**
     * Can be called directly; it does nothing unless a login started by login is still pending.
     */
    public void loginWithCode(final String code) {
        // Cleared before the task starts, so a second call, with the same code or another one, is
        // ignored.
        if(loggingIn) {
            loggingIn = false;
            // onPreExecute shows a 20000 ms waiting dialog, doInBackground performs the HTTP
            // exchange and the logon, and onPostExecute dismisses the dialog.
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
                    String url = "https://api.instagram.com/oauth/access_token";
                    String tag = "VInstagramMgr";
                    Logger.debug(tag, "Instagram LoginResult Callback onSuccess " + url);
                    // The token endpoint takes a form-encoded POST carrying the client
                    // credentials, the grant type, the redirect URI and the code.
                    HttpRequest request = HttpRequest.post((CharSequence) url);
                    request.contentType("application/x-www-form-urlencoded");
                    Map<String, String> params2= new HashMap<>();
                    params2.put("client_id", clientId);
                    params2.put("client_secret", clientSecret);
                    params2.put("grant_type", "authorization_code");
                    params2.put("redirect_uri", redirectUri);
                    params2.put("code", code);
                    // form writes the map as the request body; code() then waits for the response
                    // status and body() reads the response text.
                    request.form(params2);
                    int rcode = request.code();
                    String rsp = request.body();
                    // On a non-200 reply the exchange only logs a warning and dismisses the
                    // dialog; the user gets no toast.
                    if (rcode != 200) {
                        Logger.warn(tag, "rcode != 200");
                        progressDialog.dismiss();
                    } else {
                        try {
                            JSONObject json = new JSONObject(rsp);
                            // The account data sits under "user"; if that key is absent json
                            // becomes null and the next read throws, which is caught and logged
                            // below.
                            json = json.optJSONObject("user");
                            final ThridAuthInfo info = new ThridAuthInfo();
                            // optString yields an empty string for a missing key, so absent fields
                            // become empty values rather than exceptions.
                            info.nickName = json.optString("username");
                            info.sex = 0;
                            info.headImgUrl = json.optString("profile_picture");
                            info.uid = json.optString("id");
                            User user = new User();
                            user.authType = 4;
                            user.uid = info.uid;
                     user.nickName = EmojiconTextParser.parse(VApplication.getAppContext(), info.nickName);
                            Logger.debug(tag, "Instagram LoginResult Callback onSuccess " + info);
                            // 登录
                            int result = SdkCore.getInstance().userMgr.thirdLogon(user);
                            // Result handling matches the other managers: 0 fills in or refreshes
                            // the profile, 65538 shows the limit toast, 629141 shows nothing, and
                            // anything else shows the failure toast.
                            if (result == 0) {
                                User currUser = SdkCore.getInstance().userMgr.getCurrentUser();
                                Logger.debug(tag, "third logon success.");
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
                                // The limit and failure toasts here are shown from the background
                                // task.
                                if (65538 == result) {
                                    ToastUtil.showLongRes(R.string.account_logon_limt_error);
                                } else if (629141 == result) {
                                } else {
                                    Logger.debug(tag, "third logon failed.");
                                    ToastUtil.showLongRes(R.string.account_logon_failed);
                                }
                            }
                        } catch (Exception e) {
                            // Parse or logon exceptions are only logged; no toast follows.
                            Logger.logException(tag, "userConfirmLogin", e);
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Same rule as the Facebook version with the Instagram CDN prefix: both URLs must be non-empty
     * and differ ignoring case, and the stored one must start with that prefix, so a custom avatar
     * is never replaced.
     */
    private boolean isNewHeadImage(String newUrl, String currentUrl) {
        return !StringUtils.isEmpty(newUrl) && !StringUtils.isEmpty(currentUrl)
                && !newUrl.equalsIgnoreCase(currentUrl)
                && currentUrl.startsWith("https://scontent.cdninstagram.com/");
    }
}
