/*
 * Shows a YouzanBrowser page whose URL comes from a string resource and links it to the app
 * account. onCreate loads the page, then builds the action bar, then subscribes to the browser's
 * bridge events. When the page asks for user info, LoginGate asks for a login and the logged-in
 * user is registered with YouzanSDK; file-chooser results and share requests go through the
 * Android Intent system. onRestart backs out if no user was ever synced, and onDestroy logs the
 * SDK user out.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.helper.LoginGate;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.model.goods.GoodsShareModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;
import com.youzan.sdk.web.event.ShareDataEvent;
import com.youzan.sdk.web.event.UserInfoEvent;
import com.youzan.sdk.web.plugin.YouzanBrowser;

public class YouZanWebActivity extends AbsActionbarActivity implements View.OnClickListener {

    private YouzanBrowser youzanBrowser;
    private View titleExitView;
    /**
     * Set once the user has been registered with the SDK; onRestart uses it to decide whether to
     * leave, and onDestroy resets it.
     */
    private boolean userSynced = false;

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        youzanBrowser = new YouzanBrowser(this);
        setContentView(youzanBrowser);
        youzanBrowser.loadUrl(getString(R.string.vyou_youzan_sdk_url));
        // onSetupComplete is called directly here to install the custom action bar that
        // onBackPressed and onClick depend on.
        onSetupComplete();
        onDeviceConfirmed();
    }

    private void onDeviceConfirmed(){
        youzanBrowser.subscribe(new UserInfoEvent(){
            @Override
            public void call(IBridgeEnv env) {
                LoginGate.LoginCallback callback = new LoginGate.LoginCallback() {
                    @Override
                    public void onResult(boolean isLogin) {
                        // The first callback always syncs, even when not logged in; later ones
                        // sync only after a successful login, so a failed second login does not
                        // re-register.
                        if(!userSynced || isLogin){
                            userSynced = true;
                            // Outside a session, saveRunningTime returns null, so the first sync
                            // can register a null user.
                            YouzanSDK.syncRegisterUser(youzanBrowser, saveRunningTime());
                        }
                    }};
                LoginGate.requireLogin(YouZanWebActivity.this, callback);
            }
        });
        youzanBrowser.setOnChooseFileCallback(new YouzanBrowser.OnChooseFile() {
            // The chooser result comes back through onActivityResult, which hands it to the
            // browser.
            public void onWebViewChooseFile(Intent intentResult, int REQUEST_CODE_CHOOSE) { //调用拍照/选择相册/文件功能。
                startActivityForResult(intentResult, REQUEST_CODE_CHOOSE);
            }
        });
        youzanBrowser.subscribe(new ShareDataEvent() {//分享
            @Override
            public void call(IBridgeEnv env, GoodsShareModel data) {
                // Description and link are joined with no separator, and the goods title is used
                // as the subject.
                String str = data.getDesc() + data.getLink();
                Intent it = new Intent();
                it.setAction(Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_TEXT, str);
                it.putExtra(Intent.EXTRA_SUBJECT, data.getTitle());
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.setType("text/plain");
                startActivity(it);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, and the browser decides from requestCode whether it was
        // waiting for a file.
        youzanBrowser.isReceiveFileForWebView(requestCode,data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen with no synced user and no login, such as after leaving the
        // login screen, backs out.
        if(!userSynced&&!SdkCore.getInstance().userMgr.isLogon()){
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YouzanSDK.userLogout(this);
        userSynced = false;
    }

    @Override
    public void onBackPressed() {
        // If the page had no history to go back to, the activity closes; if it did step back, the
        // exit icon is shown so the user can leave directly.
        if (youzanBrowser != null && !youzanBrowser.pageGoBack()) {
            super.onBackPressed();
        }else {
            titleExitView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSetupComplete() {
        super.onSetupComplete();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View customView = getLayoutInflater().inflate(R.layout.back_title_custom_layout, null);
        titleExitView = customView.findViewById(R.id.title_exit_iv);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(customView, layoutParams);
        ViewParent p = customView.getParent();
        if (p instanceof Toolbar) {
            Toolbar parent = (Toolbar) p;
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);
        }
        findViewById(R.id.title_back_iv).setOnClickListener(this);
        findViewById(R.id.title_exit_iv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_iv:
                onBackPressed();
                break;
            case R.id.title_exit_iv:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Maps the logged-in account to a YouzanUser (id as a string, name, avatar, gender, nickname,
     * phone), or returns null when nobody is logged on.
     */
    private YouzanUser saveRunningTime() {
        YouzanUser user = null;
        if (SdkCore.getInstance().userMgr.isLogon()) {
            User currentUser = SdkCore.getInstance().userMgr.getLoginUser();
            Logger.info("YouZanWebActivity", "createUser:" + currentUser.toString());
            user = new YouzanUser();
            user.setUserId(currentUser.id + "");
            user.setUserName(currentUser.loginName);
            user.setAvatar(currentUser.coverPath);
            user.setGender(currentUser.sex);
            user.setNickName(currentUser.nickName);
            user.setTelephone(currentUser.phoneNo);
        }
        return user;
    }
}
