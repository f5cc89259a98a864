package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.car.MainActivity4Car;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;

/**
 * Log-in screen. Takes the account and password (prefilled from registration through
 * "regist_email"/"regist_pwd"), logs in through the user manager, then hands the result to the
 * LoginGate callback named by "extras_login_call_back_key" and, when opened from the intro
 * ("isJumpIntro"), goes on to the main screen.
 */
public class LogonActivity extends AbsActionbarActivity implements View.OnClickListener {
    private EditText accountEdit, passwordEdit;
    private View commitButton;
    private boolean isJumpIntro;
    private String callbackKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_logon);
        accountEdit = (EditText) findViewById(R.id.logon_account);
        passwordEdit = (EditText) findViewById(R.id.logon_password);
        commitButton = findViewById(R.id.logon_commit);
        commitButton.setOnClickListener(this);
        findViewById(R.id.logon_regist).setOnClickListener(this);
        findViewById(R.id.logon_forget).setOnClickListener(this);
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
    }

    private void readIntent(Intent intent) {
        isJumpIntro = intent.getBooleanExtra("isJumpIntro", isJumpIntro);
        if (intent.hasExtra("extras_login_call_back_key")) {
            callbackKey = intent.getStringExtra("extras_login_call_back_key");
        }
        fillAccount(intent);
    }

    private void fillAccount(Intent data) {
        String account = data.getStringExtra("regist_email");
        if (!StringUtils.isEmpty(account)) {
            accountEdit.setText(account);
            passwordEdit.setText(data.getStringExtra("regist_pwd"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logon_commit:
                logon();
                break;
            case R.id.logon_regist: {
                Intent intent = new Intent(this, AccountRegistActivity.class);
                startActivityForResult(intent, 1);
                break;
            }
            case R.id.logon_forget:
                startActivityForResult(new Intent(this, SignResetActivity.class), 2);
                break;
            default:
                break;
        }
    }

    /** Checks the fields, then logs in off the main thread; 0 from the user manager is success. */
    void logon() {
        final User user = new User();
        user.loginName = accountEdit.getText().toString().trim();
        user.plainPassword = passwordEdit.getText().toString();
        if (StringUtils.isEmpty(user.loginName)) {
            accountEdit.setError(getString(R.string.account_user_noblank));
            return;
        }
        if (StringUtils.isEmpty(user.plainPassword)) {
            passwordEdit.setError(getString(R.string.account_pwd_noblank));
            return;
        }
        commitButton.setEnabled(false);
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return SdkCore.getInstance().userMgr.loginUser(user);
            }

            @Override
            protected void onPostExecute(Integer result) {
                commitButton.setEnabled(true);
                onLogonResult(result);
            }
        });
    }

    void onLogonResult(int result) {
        if (result != 0) {
            ToastUtil.showShortRes(R.string.account_logon_failed);
            return;
        }
        ToastUtil.showShortRes(R.string.account_logon_ok);
        LoginGate.dispatchLoginResult(callbackKey);
        callbackKey = null;
        if (isJumpIntro) {
            Intent intent = new Intent(this, GlobalConfig.isBeltetixCar() ? MainActivity4Car.class : MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registration and password reset hand back the account to log in with.
        if (resultCode == RESULT_OK && data != null) {
            fillAccount(data);
        }
    }

    @Override
    protected void onDestroy() {
        // A login screen left without logging in drops its pending callback.
        LoginGate.removeCallback(callbackKey);
        super.onDestroy();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
