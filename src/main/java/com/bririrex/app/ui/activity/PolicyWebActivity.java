/*
 * Shows the privacy policy page and turns the user's choice into a result for the screen that
 * opened it. onCreate reads the caller's flags and user data from the Intent, then
 * startVerifyPhoneActivity wires the buttons and picks which controls show: accept only after
 * registration, accept or reject after logon, or withdraw consent for an already logged-in user.
 * Every accept, reject or withdraw action runs a userMgr call in a BackgroundTask, gated by the
 * shared clickInProgress flag. The overridden finish reports RESULT_OK with the accept flag, or
 * may first ask to delete the user's data before closing.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.policy.PolicyHolder;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

public class PolicyWebActivity extends WebActivity {
    private static final String logTag = PolicyWebActivity.class.getSimpleName();
    /**
     * Recreated for each background call and dismissed in that call's handleResult.
     */
    private LoadingDialog waitingDialog;
    private View           cancelPolicyLayout;
    private View           bottomLayout;
    private ImageView      checkBox;
    private TextView       notAcceptPolicyView;
    private TextView       acceptPolicyView;
    private boolean policyAccepted;                          // 是否接受隐私条款
    private boolean fromRegistActivity;                      // 是否从注册界面进入
    private boolean fromLogonActivity;                       // 是否从登录界面进入
    private boolean needDeleteDataIfNotAccept;              // 不同意是否删除数据
    private User lastLogonUser;                             //使用的用户数据
    private String lastLogonUserUid;                        //使用的用户数据，传uid过来，没传user全部数据
    private int lastLogonAuthType;                          //使用的用户数据，传authType过来，没传user全部数据
    private boolean logonFromThirdPlatform;                 //是否第三方平台登录
    /**
     * One field is reused for the withdraw, reject and delete-on-close dialogs, so each "null or
     * not showing" check keeps at most one of them on screen at a time.
     */
    private TwoButtonDialog policyDialog;
    /**
     * Set before a server call starts and cleared in its handleResult, so repeated taps on accept
     * or on a dialog's confirm button are ignored while a request is pending; finish()'s delete
     * dialog does not check it.
     */
    private boolean clickInProgress;

    @Override
    public int onDeviceConfirmed() {
        // Supplies the policy-specific layout resource in place of the base WebActivity one; the
        // view ids looked up in startVerifyPhoneActivity are expected to be in it.
        return R.layout.web_activity_policy_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromRegistActivity = getIntent().getBooleanExtra("from_regist_activity", false);
        fromLogonActivity = getIntent().getBooleanExtra("from_logon_activity", false);
        logonFromThirdPlatform = getIntent().getBooleanExtra("is_logon_from_third_platform", false);
        needDeleteDataIfNotAccept = getIntent().getBooleanExtra("is_need_delect_data_if_not_accept", false);
        lastLogonUser = getIntent().getParcelableExtra("last_logon_user");
        lastLogonUserUid = getIntent().getStringExtra("last_logon_user_uid");
        // -1 marks "not passed"; for example, with no authType extra the parcelled user keeps its
        // own authType.
        lastLogonAuthType = getIntent().getIntExtra("last_logon_user_authtype", -1);
        // The separate uid and authType extras override the matching fields of the parcelled user,
        // but only when a user was passed at all.
        if(lastLogonUser!=null){
            if(!StringUtils.isEmpty(lastLogonUserUid)){
                lastLogonUser.uid = lastLogonUserUid;
            }
            if(lastLogonAuthType != -1){
                lastLogonUser.authType = lastLogonAuthType;
            }
        }
        Logger.info(logTag,  "isFromRegistActivity = "+fromRegistActivity+", isFromLogonActivity = "+fromLogonActivity+", isNeedDelectDataIfNotAccept = "+needDeleteDataIfNotAccept+", user = "+lastLogonUser);
        startVerifyPhoneActivity();
    }

    private void startVerifyPhoneActivity() {
        cancelPolicyLayout =  findViewById(R.id.ly_policy_for_cancle);
        checkBox = (ImageView) findViewById(R.id.checkbox);
        // The checkbox (shown only to a logged-in user outside registration and logon) opens a
        // dialog for withdrawing consent; its cancel button just dismisses it.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (policyDialog == null || !policyDialog.isShowing()) {
                    policyDialog = DialogFactory.createInfoDialog(getAppContext(),
                            getResources().getString(R.string.policy_cancle_text));
                    policyDialog.setConfirmText(getString(R.string.policy_cancle_policy));
                    policyDialog.setCancelText(getString(R.string.policy_see_again));
                    policyDialog.setCancelTextColor(getResources().getColor(R.color.comm_theme_color));
                    policyDialog.setCanceledOnTouchOutside(false);
                    policyDialog.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickInProgress) {
                                Logger.info(logTag, "ivCanclePolicy isDuringClick");
                                return;
                            }
                            // Raised before the task is created so a second tap on confirm returns
                            // early.
                            clickInProgress = true;
                            new BackgroundTask(){
                                @Override
                                protected void onPostExecute(Object result) {
                                    handleResult((Integer) result);
                                }
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    // The confirmation dialog is closed before the loading dialog
                                    // appears, so the two never overlap.
                                    policyDialog.dismiss();
                                    waitingDialog = LoadingDialog.createLoadingDialog(getAppContext(), getString(R.string.comm_con_waiting));
                                    waitingDialog.showWithTimeout(10);
                                }
                                @Override
                                protected Integer doInBackground(Object param) {
                                    // A cached status of 0 is re-checked with queryStatus; any
                                    // non-zero cached value is returned without a server call and
                                    // so leads to the network-error toast.
                                    int policyStauts = SdkCore.getInstance().userMgr.cancelAuthorization();
                                    if(policyStauts == 0){
                                        policyStauts = SdkCore.getInstance().userMgr.logout();
                                    }
                                    return policyStauts;
                                }
                                protected void handleResult(Integer res) {
                                    waitingDialog.dismiss();
                                    // Status 0 closes through super.finish, which skips this
                                    // class's finish override, so no result is set and no delete
                                    // dialog appears.
                                    if(res == 0){
                                        //直接退出
                                        PolicyWebActivity.super.finish();
                                    }else{
                                        ToastUtil.showLongRes(R.string.svr_network_err);
                                    }
                                    clickInProgress = false;
                                }
                            };
                        }
                    });
                    policyDialog.setCancelListener(new Converter() {
                        @Override
                        public Object convert(Object obj) {
                            policyDialog.dismiss();
                            return null;
                        }
                    });
                    policyDialog.show();
                }
            }
        });
        bottomLayout = findViewById(R.id.ly_policy_bottom);
        acceptPolicyView = (TextView) findViewById(R.id.tv_accept_policy);
        notAcceptPolicyView = (TextView) findViewById(R.id.tv_not_accept_policy);
        acceptPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickInProgress) {
                    Logger.info(logTag, "tvAcceptPolicy isDuringClick");
                    return;
                }
                clickInProgress = true;
                // Set before any server call so that the overridden finish returns RESULT_OK with
                // the accept extra.
                policyAccepted = true;
                // After registration acceptance is only reported back through finish; no
                // acceptPolicy request is made here.
                if(fromRegistActivity){
                    finish();
                    clickInProgress = false;
                }
                else{
                    // The shared PolicyHolder flag is set as well as this screen's own field,
                    // before acceptPolicy runs.
                    PolicyHolder.policyAccepted = true;
                    new BackgroundTask(){
                        @Override
                        protected void onPostExecute(Object result) {
                            handleResult((Integer) result);
                        }
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            waitingDialog = LoadingDialog.createLoadingDialog(getAppContext(), getString(R.string.comm_con_waiting));
                            waitingDialog.showWithTimeout(10);
                        }
                        @Override
                        protected Integer doInBackground(Object param) {
                            return SdkCore.getInstance().userMgr.loginUser(lastLogonUser);
                        }
                        protected void handleResult(Integer res) {
                            waitingDialog.dismiss();
                            // Only a return of 0 from acceptPolicy closes the screen (with
                            // RESULT_OK via the override); any other code shows a network error
                            // and leaves the page open.
                            if(res == 0){
                                finish();
                            }else{
                                policyAccepted = false;
                                PolicyHolder.policyAccepted = false;
                                ToastUtil.showLongRes(R.string.svr_network_err);
                            }
                            clickInProgress = false;
                        }
                    };
                }
            }
        });
        notAcceptPolicyView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Reject opens a dialog asking to confirm deletion of the user's data; the wording
                // depends on third-party logon and the confirm label on whether the caller was the
                // logon screen.
                if(policyDialog == null || !policyDialog.isShowing()){
                    policyDialog = DialogFactory.createInfoDialog(getAppContext(),
                            getResources().getString(logonFromThirdPlatform?R.string.policy_delect_data2:R.string.policy_delect_data));
                    policyDialog.setConfirmText(getString(fromLogonActivity?R.string.policy_not_accept_text:R.string.policy_cancle_policy));
                    policyDialog.setCancelText(getString(R.string.policy_see_again));
                    policyDialog.setCancelTextColor(getResources().getColor(R.color.comm_theme_color));
                    policyDialog.setCanceledOnTouchOutside(false);
                    policyDialog.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickInProgress) {
                                Logger.info(logTag, "tvNotAcceptPolicy isDuringClick");
                                return;
                            }
                            clickInProgress = true;
                            new BackgroundTask(){
                                @Override
                                protected void onPostExecute(Object result) {
                                    handleResult((Integer) result);
                                }
                                @Override
                                protected Integer doInBackground(Object param) {
                                    // Stays null if deleteUserData throws, which handleResult then
                                    // treats as a failure.
                                    Integer res = null;
                                    try {
                                        res = SdkCore.getInstance().userMgr.cancelThirdAuth(lastLogonUser);
                                    } catch (Exception e) {
                                        Logger.error(logTag, e.toString());
                                    }
                                    return res;
                                }
                                protected void handleResult(Integer res) {
                                    // The null check comes before comparing with 0 so that a
                                    // failed call reaches the error toast without unboxing a null
                                    // Integer.
                                    if(res != null && res == 0){
                                        //直接退出
                                        policyDialog.dismiss();
                                        PolicyWebActivity.super.finish();
                                    }else{
                                        ToastUtil.showLongRes(R.string.svr_network_err);
                                    }
                                    clickInProgress = false;
                                }
                            };
                        }
                    });
                    policyDialog.setCancelListener(new Converter() {
                        @Override
                        public Object convert(Object obj) {
                            policyDialog.dismiss();
                            return null;
                        }
                    });
                    policyDialog.show();
                }
            }
        });
        // Three modes: registration shows only accept; logon shows accept and reject and hides the
        // exit button; any other caller shows the withdraw controls to a logged-in user.
        if(fromRegistActivity){
            bottomLayout.setVisibility(View.VISIBLE);
            notAcceptPolicyView.setVisibility(View.GONE);
            cancelPolicyLayout.setVisibility(View.GONE);
        }
        else if(fromLogonActivity){
            bottomLayout.setVisibility(View.VISIBLE);
            notAcceptPolicyView.setVisibility(View.VISIBLE);
            cancelPolicyLayout.setVisibility(View.GONE);
            Logger.info(logTag,  "setBtnExitVisible(false);");
            setExitButtonVisible(false);
        }else{
            // Outside registration and logon the choice rests on the current user's logon state,
            // not on the Intent.
            User user = SdkCore.getInstance().userMgr.getCurrentUser();
            if(user != null && user.isLogon){
                cancelPolicyLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
            }else{
                // With no logged-in user the whole ly_policy area is hidden, so the page is
                // read-only.
                findViewById(R.id.ly_policy).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void finish() {
        // Every close path passes through here, including the accept handlers and the registration
        // shortcut.
        if(policyAccepted){
            Intent intent = getIntent();
            intent.putExtra("policy_author_resutl", policyAccepted);
            // The caller reads the boolean under "policy_author_resutl".
            setResult(RESULT_OK, intent);
            super.finish();
        }else{
            // When the caller asked for data deletion on rejection, closing does not happen at
            // once; it shows a dialog and the screen closes only after deleteUserData returns 0.
            if(needDeleteDataIfNotAccept){
                if(policyDialog == null || !policyDialog.isShowing()){
                    policyDialog = DialogFactory.createInfoDialog(getAppContext(), getResources().getString(R.string.policy_delect_data));
                    policyDialog.setConfirmText(getString(fromLogonActivity?R.string.policy_not_accept_text:R.string.policy_cancle_policy));
                    policyDialog.setCancelText(getString(R.string.policy_see_again));
                    policyDialog.setCanceledOnTouchOutside(false);
                    policyDialog.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new BackgroundTask(){
                                @Override
                                protected void onPostExecute(Object result) {
                                    handleResult((Integer) result);
                                }
                                @Override
                                protected Integer doInBackground(Object param) {
                                    Integer res = null;
                                    try {
                                        res = SdkCore.getInstance().userMgr.cancelThirdAuth(lastLogonUser);
                                    } catch (Exception e) {
                                        Logger.error(logTag, e.toString());
                                    }
                                    return res;
                                }
                                protected void handleResult(Integer res) {
                                    // On success RESULT_CANCELED is set before closing, so the
                                    // caller sees rejection; on a null or non-zero result a toast
                                    // shows and the page stays open.
                                    if(res != null && res == 0){
                                        Intent intent = getIntent();
                                        setResult(RESULT_CANCELED, intent);
                                        PolicyWebActivity.super.finish();
                                        PolicyWebActivity.this.finish();
                                    }else{
                                        ToastUtil.showLongRes(R.string.svr_network_err);
                                    }
                                }
                            };
                        }
                    });
                    policyDialog.setCancelListener(new Converter() {
                        @Override
                        public Object convert(Object obj) {
                            policyDialog.dismiss();
                            return null;
                        }
                    });
                    policyDialog.show();
                }
            }else{
                // A registration caller gets an explicit RESULT_CANCELED; other callers get
                // whatever result was set before, if any.
                if(fromRegistActivity){
                    setResult(RESULT_CANCELED, getIntent());
                }
                super.finish();
            }
        }
    }
}
