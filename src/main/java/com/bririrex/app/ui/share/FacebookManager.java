/*
 * Wraps the Facebook SDK as a lazily built singleton that logs users in to the app with a Facebook
 * account and shares links. The constructor starts the SDK and creates one CallbackManager, then
 * registers both the login callback and the share callback on it. The host activity must therefore
 * pass its results to onActivityResult, which forwards them only while the loggingIn or sharing
 * flag is set. A successful login reads the current Profile and, on a background task, performs a
 * third-party logon through SdkCore that fills in or refreshes the local user. shareLink uses a
 * ShareDialog when one can be shown, otherwise posts directly through ShareApi, and reports the
 * outcome to the listener it was given.
 */
package com.bririrex.app.ui.share;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.fennera.gazer.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.ThridAuthInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.handlerview.ThirdPartyShareHandler;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.WaitingFullDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextParser;

import java.util.Arrays;
import java.util.List;

public class FacebookManager {

    private static FacebookManager instance;

    private static String tag = "VFacebookMgr";

    /**
     * Waiting dialog shown while the third-party logon runs; it is replaced on each successful
     * login and dismissed when that background task ends.
     */
    private WaitingFullDialog progressDialog;
    /** 回调管理 */
    private CallbackManager callbackManager;
    /**
     * Built against the activity that was current when the singleton was created; shareLink
     * rebuilds it on each share so it belongs to the activity current at that moment.
     */
    private ShareDialog shareDialog;

    /**
     * Set by login and cleared by every branch of the login callback; together with sharing it
     * decides whether onActivityResult forwards anything.
     */
    private boolean loggingIn = false;
    /**
     * Set by shareLink and cleared by every branch of the share callback, or directly when a
     * direct share is refused.
     */
    private boolean sharing = false;

    /**
     * Cached once in the constructor; shareLink uses it to choose between the dialog and ShareApi.
     */
    private boolean canShowLinkDialog;
    private boolean canShowPhotoDialog;
    /**
     * Both callbacks stay null until initCallbacks runs, so they must be built before anything
     * registers them.
     */
    private FacebookCallback<LoginResult> loginCallback;
    private FacebookCallback<Sharer.Result> shareCallback;
    /** 分享结果监听 */
    private ThirdPartyShareHandler.ShareCallback shareListener;

    /**
     * Double-checked creation: the first call constructs the manager, which needs a current
     * activity because the constructor builds a ShareDialog with it.
     */
    public static FacebookManager getInstance() {
        if (instance == null) {
            synchronized (FacebookManager.class) {
                if (instance == null) {
                    instance = new FacebookManager();
                }
            }
        }
        return instance;
    }

    private FacebookManager() {
        // The SDK is initialised before any of its objects, such as the CallbackManager and the
        // dialog, are created below.
        FacebookSdk.sdkInitialize(VApplication.getAppContext());

        callbackManager = CallbackManager.Factory.create();

        // 注册前先创建回调
        initCallbacks();

        // Registration passes the field's current value, which is why initCallbacks has to run
        // first; otherwise null would be registered.
        LoginManager.getInstance().registerCallback(callbackManager, this.loginCallback);

        shareDialog = new ShareDialog(VApplication.getInstance().currentActivity);

        shareDialog.registerCallback(callbackManager, shareCallback);

        // Evaluated only once per process because the singleton is built once; later shares keep
        // relying on these values.
        canShowLinkDialog = ShareDialog.canShow(ShareLinkContent.class);
        canShowPhotoDialog = ShareDialog.canShow(SharePhotoContent.class);
    }

    /**
     * 调用app页面之后回调处理
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The if has no braces, so it guards only the forwarding call; results that arrive while
        // neither flag is set are dropped here.
        if(loggingIn || sharing)
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** 登录 Facebook */
    public void login() {
        // Set before the flow starts so the result that comes back through onActivityResult is
        // forwarded to the CallbackManager.
        loggingIn = true;

        // Clears the previous Facebook session first, so each call goes through the login flow and
        // the Profile read afterwards comes from this login.
        LoginManager.getInstance().logOut();

        // Only the basic profile is requested; that is enough for the name, id and picture read in
        // the login callback.
        List<String> permissionNeeds = Arrays.asList("public_profile");

        LoginManager.getInstance().logInWithReadPermissions(
                VApplication.getInstance().currentActivity, permissionNeeds);
    }

    /**
     * 分享链接到 Facebook
     */
    public void shareLink(String shareTitle, String shareContent, String linkUrl, String imageUrl, ThirdPartyShareHandler.ShareCallback listener ) {
        // Set before any branch; the refusal path below and every share callback clear it again.
        sharing = true;

        // Kept on the singleton, so a later shareLink replaces it and only the most recent caller
        // hears the result.
        this.shareListener = listener;

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentTitle(shareTitle);
        builder.setContentDescription(shareContent);
        // Empty or null strings leave the URL unset instead of parsing them into a Uri; the same
        // rule applies to the image below.
        if(!StringUtils.isEmpty(linkUrl)) {
            builder.setContentUrl(Uri.parse(linkUrl));
        }
        if(!StringUtils.isEmpty(imageUrl)) {
            builder.setImageUrl(Uri.parse(imageUrl));
        }
        ShareLinkContent linkContent = builder.build();

        // A new dialog is created for each share, bound to the current activity and registered on
        // the same CallbackManager so its result reaches shareCallback.
        if (canShowLinkDialog) {
            shareDialog = new ShareDialog(VApplication.getInstance().currentActivity);
            shareDialog.registerCallback(callbackManager, shareCallback);
            shareDialog.show(linkContent);
        } else {
            // 无法弹出分享对话框时，需已登录并拥有 publish_actions 权限才能直接分享
            if (Profile.getCurrentProfile() == null || !hasPublishPermission()) {
                // No callback will fire on this path, so the flag is cleared here and only a toast
                // reports the failure; the listener is not called.
                sharing = false;
                ToastUtil.showLongRes(R.string.upload_failed);
                return;
            }

            // ShareApi reports through the same shareCallback as the dialog, so both paths end in
            // the same handling.
            ShareApi.share(linkContent, shareCallback);
        }
    }


    /**
     * Builds the two anonymous callbacks; they read and write this manager's flags, progress
     * dialog and share listener.
     */
    private void initCallbacks() {
        loginCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            // Takes the account data from Profile.getCurrentProfile rather than from the
            // LoginResult.
            public void handleLoginResult(LoginResult loginResult){
                loggingIn = false;
                final Profile profile = Profile.getCurrentProfile();
                // A missing profile is routed through onError, so it is logged the same way as an
                // SDK error and the flag stays cleared.
                if(profile == null) {
                    onError(new FacebookException("FacebookCallback<LoginResult> and Profile.getCurrentProfile() is null."));
                    return;
                }
                final ThridAuthInfo info = new ThridAuthInfo();

                info.nickName = profile.getName();
                info.sex = 0;
                // Asks for a 640x640 picture; its string form becomes the head image URL that
                // isNewHeadImage later compares with the stored one.
                Uri uri = profile.getProfilePictureUri(640, 640);
                info.headImgUrl = uri.toString();
                info.uid = profile.getId();
                Logger.debug(tag, "Facebook LoginResult Callback onSuccess " + info);
                // Without an id no logon is attempted; the method only logs, and loggingIn has
                // already been cleared above.
                if(StringUtils.isEmpty(info.uid)) {
                    Logger.warn(tag, "StringUtils.isEmpty(info.uid)");
                    return;
                }

                // onPreExecute shows the waiting dialog on the UI thread, doInBackground performs
                // the blocking logon, and onPostExecute dismisses the dialog whatever the outcome.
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
                        // Timeout of 20 * 1000 = 20000 ms.
                        progressDialog.showWithTimeout(20 * 1000);
                    }

                    @Override
                    protected Object doInBackground(final Object... params) {
                        try {
                            User user = new User();
                            user.authType = 3;
                            user.uid = info.uid;
                            // The request User carries only authType and uid; the nickname and
                            // picture are applied afterwards, and only when the stored profile
                            // needs them.
                            int rcode = SdkCore.getInstance().userMgr.thirdLogon(user);
                            if (rcode == 0) {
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
                                    // Observers are notified only after the profile has been sent
                                    // and the local database updated.
                                    SdkCore.getInstance().userMgr.notifyUserChanged(currUser);
                                } else if(isNewHeadImage(info.headImgUrl, currUser.coverPath)) {
                                    currUser.coverPath = info.headImgUrl;
                                    SdkCore.getInstance().userMgr.updateUser(currUser, true);
                                    SdkCore.getInstance().userMgr.notifyUserChanged(currUser);
                                }
                            } else if (65538 == rcode) {
                                ToastUtil.showLongRes(R.string.account_logon_limt_error);
                            } else if (629141 == rcode) {
                            } else {
                                Logger.debug(tag, "third logon failed.");
                                ToastUtil.showLongRes(R.string.account_logon_failed);
                            }
                        } catch (Exception e) {
                            // Any exception from the SDK calls ends with the generic failure toast
                            // after logging.
                            Logger.error(tag, e);
                            ToastUtil.showLongRes(R.string.account_logon_failed);
                        }
                        // The result is unused; onPostExecute dismisses the dialog for every
                        // outcome.
                        return null;
                    }
                });
            }

            @Override
            public void onCancel() {
                // Cancelling only clears the flag and logs; the user sees no message.
                loggingIn = false;
                Logger.debug(tag, "FacebookCallback<LoginResult> onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                loggingIn = false;
                Logger.logException(tag, "FacebookCallback<LoginResult> onError", e);
            }
        };

        // 通过 share dialog 或 ShareApi.share 分享完成时回调
        shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                handleShareResult(result);
            }

            public void handleShareResult(Sharer.Result result){
                // The flag is cleared before the listener runs, so the listener may start another
                // share.
                sharing = false;
                if(shareListener != null){
                    shareListener.onSuccess();
                }
            }

            @Override
            public void onCancel() {
                // Cancelling does not call the share listener at all.
                sharing = false;
                Logger.info(tag, "FacebookCallback<Sharer.Result> onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                sharing = false;
                if(shareListener != null){
                    Logger.error("onError", e);
                    // Facebook errors always reach the listener with cause 0; the error is logged
                    // under the tag whether or not a listener is set.
                    int error_cause = 0;
                    shareListener.onError(error_cause, e);
                }
                Logger.logException(tag, "FacebookCallback<Sharer.Result> onError", e);
            }
        };
    }

    private boolean isNewHeadImage(String newUrl, String currentUrl) {
        return !StringUtils.isEmpty(newUrl) && !StringUtils.isEmpty(currentUrl)
                && !newUrl.equalsIgnoreCase(currentUrl)
                && currentUrl.startsWith("https://graph.facebook.com/");
    }

    /**
     * 判断当前访问令牌是否已授予 publish_actions 权限
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no current token this returns false, so shareLink refuses the direct share.
        return accessToken != null &&
                accessToken.getPermissions().contains("publish_actions");
    }
}
