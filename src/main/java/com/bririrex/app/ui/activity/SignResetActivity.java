/*
 * Resets an account password in one of two modes chosen by GlobalConfig.overseas: email plus new
 * password, or country code, mobile number, four-digit code and new password. onCreate pre-fills
 * the account from the logged-in user, then checkAppInitialized wires the buttons and text
 * watchers, and saveRunningTime switches the layout to the active mode. Both buttons first pass
 * startVerifyPhoneActivity. The code button then goes through the READ_PHONE_STATE check in
 * onDeviceConfirmed before sendVerifyCode. The commit button builds a User, keeps it in resetUser
 * and passes it to submitReset, whose result code decides the feedback shown.
 * The failure paths set the shared countdown field to 0.
 */
package com.bririrex.app.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennera.gazer.R;
import com.beltetix.common.util.ValidateUtils;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.PhoneCodeEditText;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 重置密码
 */
public class SignResetActivity extends AbsActionbarActivity {
    /**
     * Seconds shown on the code button, starting at 120; failure paths set it to 0 so the next run
     * of countdownRunnable restores the button's label and clickability.
     */
    private int countdown = 120;
    private TextView getCodeButton;
    private TextView commitButton;

    /** 国家区号输入框 */
    private PhoneCodeEditText countryCodeEdit;
    private EditText accountEdit;
    private ImageView phoneNumberFlag;
    private EditText passwordEdit;
    private ImageView passwordFlag;
    private EditText verifyCodeEdit;
    private TextWatcher accountWatcher;
    private TextWatcher passwordWatcher;
    private Handler handler = new Handler();
    /**
     * Last User built by the commit button, stored in both modes before any submission.
     */
    private User resetUser;
    /**
     * Created lazily on the first commit and reused; submitReset nulls it after dismissing, so the
     * next commit creates a fresh one.
     */
    private LoadingDialog waitingDialog;

    /**
     * At 0 or below it makes the code button clickable again with its normal label, otherwise it
     * shows the remaining seconds, e.g. 45 followed by the comm_second text, decrements countdown
     * and runs again one second later.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if(countdown <= 0) {
                getCodeButton.setClickable(true);
                getCodeButton.setText(getString(R.string.get_vcode));
            } else {
                getCodeButton.setText(countdown + getString(R.string.comm_second));
                countdown--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though a field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.account_sign_reset);
        getSupportActionBar().setTitle(R.string.reset_password);
        
        countryCodeEdit = (PhoneCodeEditText) findViewById(R.id.country_code);
        accountEdit = (EditText) findViewById(R.id.account);
        phoneNumberFlag = findViewById(R.id.phone_number_flag);
        accountEdit.requestFocus();

        passwordEdit = findViewById(R.id.password);
        passwordFlag = findViewById(R.id.password_flag);
        // Caps the password at 20 characters; with the 6-character minimum in
        // startVerifyPhoneActivity, accepted lengths are 6 to 20.
        passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        
        getCodeButton = (TextView) findViewById(R.id.do_retry);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code);
        commitButton = (TextView) findViewById(R.id.commit_button);
        // 当前已登录用户
        User curUser = SdkCore.getInstance().userMgr.getCurrentUser();
        // Pre-fills only for a logged-in user whose loginName exists and has none of the listed
        // social prefixes; everyone else starts with an empty account field.
        if (curUser != null && (curUser.loginName != null && !curUser.loginName.startsWith("wechat-")&& !curUser.loginName.startsWith("weibo-")
                && !curUser.loginName.startsWith("twitter-")
                && !curUser.loginName.startsWith("instagram-")
                && !curUser.loginName.startsWith("facebook-"))) {
            // A name with a dash is treated as prefix-value and only the second piece is shown,
            // e.g. "86-13800000000" gives "13800000000" and "a-b-c" gives "b"; "abc-" splits into
            // one piece and "-" into none, so the full name is shown.
            if (curUser.loginName.contains("-")) {
                String[] array = curUser.loginName.split("-");
                if (array.length >= 2) {
                    accountEdit.setText(array[1]);
                } else {
                    accountEdit.setText(curUser.loginName);
                }
            } else {
                accountEdit.setText(curUser.loginName);
            }
            if(GlobalConfig.overseas){
                phoneNumberFlag.setVisibility(View.INVISIBLE);
            }else{
                phoneNumberFlag.setVisibility(View.VISIBLE);
            }
            // The account is already filled, so focus moves on to the password.
            passwordEdit.requestFocus();
            // A phoneNo of the form "code-number" with exactly one dash overrides the text above
            // and also fills the country code; any other shape keeps the loginName-derived text.
            if (curUser.phoneNo != null) {
                String[] array = curUser.phoneNo.split("-");
                if (array.length == 2) {
                    countryCodeEdit.setText(array[0]);
                    accountEdit.setText(array[1]);
                }
            }

        }

        // The account text was set before accountWatcher exists, so the phone flag above was set
        // by hand; the watcher only reacts to later edits.
        checkAppInitialized();
        saveRunningTime();
    }

    /**
     * Overseas mode turns the account field into plain-text email input and hides the country code
     * and verification-code row; domestic mode uses phone input and shows that row, with the
     * decorative images and button layouts switched the other way.
     */
    private void saveRunningTime() {
        if (GlobalConfig.overseas) {
            accountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            countryCodeEdit.setVisibility(View.GONE);
            accountEdit.setHint(R.string.account_logon_email_hint);
            findViewById(R.id.verify_conde_layout).setVisibility(View.GONE);
            findViewById(R.id.logon_email_img).setVisibility(View.VISIBLE);
            findViewById(R.id.logon_password_img).setVisibility(View.VISIBLE);
            findViewById(R.id.button_layout1).setVisibility(View.VISIBLE);
            findViewById(R.id.button_layout2).setVisibility(View.VISIBLE);
            findViewById(R.id.view_divider).setVisibility(View.GONE);
        } else {
            countryCodeEdit.setVisibility(View.VISIBLE);
            accountEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            accountEdit.setHint(R.string.bind_contact_phone_hint);
            findViewById(R.id.verify_conde_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.logon_email_img).setVisibility(View.GONE);
            findViewById(R.id.logon_password_img).setVisibility(View.GONE);
            findViewById(R.id.button_layout1).setVisibility(View.GONE);
            findViewById(R.id.button_layout2).setVisibility(View.GONE);
            findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
        }
        // Runs last because the hint it measures was just chosen above.
        shrinkLongHint(accountEdit);
    }

    /**
     * Hints over 35 characters are redrawn at 12dp (AbsoluteSizeSpan with dip set to true) across
     * their whole length; shorter hints are left alone. A hint must already be set, which
     * saveRunningTime always does first.
     */
    private void shrinkLongHint(EditText inputText) {
        if(inputText.getHint().length() > 35) {
            Logger.log("SignResetActivity", "SpannedString " + inputText.getHint().length());
            SpannableString ss = new SpannableString(inputText.getHint());
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
            ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            inputText.setHint(new SpannedString(ss));
        }
    }

    private void checkAppInitialized() {
        getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The code button disables itself only after the input passes validation, so an
                // invalid tap leaves it usable.
                if (startVerifyPhoneActivity()) {
                    getCodeButton.setClickable(false);
                    countdown = 120;
                    handler.post(countdownRunnable);
                    onDeviceConfirmed();
                }
            }
        });
        commitButton.setClickable(false);
        commitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (startVerifyPhoneActivity()) {
                    String vcode = verifyCodeEdit.getText().toString();
                    if (!GlobalConfig.overseas) {
                        // Domestic mode needs exactly 4 code characters, e.g. "123" is rejected;
                        // overseas mode skips this check because the code row is hidden there.
                        if (vcode.length() != 4) {
                            verifyCodeEdit.requestFocus();
                            verifyCodeEdit.setError(getString(R.string.account_vcode_noblank));
                            return;
                        }
                    }

                    // The country code from getPhoneCode(true) plus a dash is joined to the number
                    // below, giving a phoneNo such as "86-13800000000", the same shape onCreate
                    // splits apart.
                    String regopt = countryCodeEdit.getPhoneCode(true) + "-";
                    String regid = accountEdit.getText().toString();
                    String pwd = passwordEdit.getText().toString();
                    if (waitingDialog == null) {
                        waitingDialog = LoadingDialog.create(SignResetActivity.this, getString(R.string.comm_waiting));
                    }
                    // Shown with a timeout of 60 before any work starts; submitReset dismisses it
                    // when its task finishes.
                    waitingDialog.showWithTimeout(60);
                    User user = new User();
                    // Exactly one of email and phoneNo gets the typed account; the other is set to
                    // an empty string.
                    if (GlobalConfig.overseas) {
                        user.email = regid;
                        user.phoneNo = "";
                    } else {
                        user.phoneNo = regopt + regid;
                        user.email = "";
                    }
                    user.plainPassword = pwd;
                    user.vcode = vcode;
                    resetUser = user;
                    // Both modes submit the stored User from here.
                    submitReset(user);
                }
            }
        });

        accountWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // In overseas mode the phone flag stays hidden whatever is typed.
                if (GlobalConfig.overseas) {
                    phoneNumberFlag.setVisibility(View.INVISIBLE);
                } else {
                    //国内用户策略
                    if (!StringUtils.isMobile(accountEdit.getText().toString().trim())) {
                        // Text that is not a valid mobile number hides the check mark and clears
                        // any error on the field; a valid number shows the mark.
                        phoneNumberFlag.setVisibility(View.INVISIBLE);
                        accountEdit.setError(null);
                    } else {

                        phoneNumberFlag.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        accountEdit.addTextChangedListener(accountWatcher);

        passwordWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The check mark appears at 6 or more characters, the same minimum that
                // startVerifyPhoneActivity enforces.
                if (passwordEdit.getText().toString().length() >= 6) {
                    passwordFlag.setVisibility(View.VISIBLE);
                } else {
                    passwordFlag.setVisibility(View.GONE);
                }
            }
        };
        passwordEdit.addTextChangedListener(passwordWatcher);
    }

    /**
     * 校验输入的账号和密码
     */
    private boolean startVerifyPhoneActivity() {
        // Returns false at the first failed check after focusing that field: the account comes
        // first (email, or country code then mobile number), then the password. A bad country code
        // gets focus but no error text from here.
        boolean isVerify = false;
        if (GlobalConfig.overseas) {// 海外
            if (!ValidateUtils.isEmail(accountEdit.getText().toString())) {
                accountEdit.requestFocus();
                accountEdit.setError(getString(R.string.account_email_error));
                return isVerify;
            }
        } else {
            if (!countryCodeEdit.isValidCode()) {
                countryCodeEdit.requestFocus();
                return isVerify;
            }
            // 如果手机号格式不正确，则不进行验证
            if (!StringUtils.isMobile(accountEdit.getText().toString().trim())) {
                accountEdit.requestFocus();
                accountEdit.setError(getString(R.string.account_phone_error));
                return isVerify;
            }
        }

        if (passwordEdit.getText().toString().length() < 6) {
            passwordEdit.requestFocus();
            // The minimum length 6 is formatted into the account_pwd_noblank message.
            passwordEdit.setError(MessageFormat.format(getString(R.string.account_pwd_noblank), Integer.valueOf(6)));
        } else {
            isVerify = true;
        }
        return isVerify;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow closes the screen; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendVerifyCode() {
        // Only a nonzero result leads onPostExecute to set countdown to 0 and show the failure
        // toast.
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                accountEdit.getText().toString().trim();
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != 0) {
                    countdown = 0;
                    ToastUtil.showLongRes( R.string.account_vcode_falied);
                }
            }
        });
    }

    private void submitReset(User user) {
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                int result = 0;
                // Overseas mode resets by email and sends the current language tag and the code.
                // Domestic mode resets by phone and, only when that returns 0, logs on with
                // phoneNo as loginName, so the returned code is then logon's.
                if (GlobalConfig.overseas) {
                    result = SdkCore.getInstance().userMgr.registerByEmail(user.email, user.plainPassword,
                            LanguageMgr.getCurrentLanguageTag(), user.vcode);
                } else {
                    result = SdkCore.getInstance().userMgr.loginByPhone(user.phoneNo , user.plainPassword, user.vcode);
                    if (result == 0) {
                        user.loginName = user.phoneNo;
                        result = SdkCore.getInstance().userMgr.loginUser(user);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Dismissed and nulled on every outcome, so the next commit creates a new dialog.
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }

                // On success in overseas mode, the email and password are put into the launching
                // intent and returned with RESULT_OK. Both modes then close the screen.
                if (result == 0) {
                    if (GlobalConfig.overseas) {
                        ToastUtil.showShortRes(R.string.account_logon_email_pwd_to_active);
                        Intent intent = getIntent();
                        intent.putExtra("regist_email", accountEdit.getText().toString());
                        intent.putExtra("regist_pwd", passwordEdit.getText().toString());
                        setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                } else if (65539 == result) {
                    countdown = 0;
                    verifyCodeEdit.requestFocus();
                    verifyCodeEdit.setError(getString(R.string.account_vcode_noblank));
                } else if (65540 == result) {
                    countdown = 0;
                    accountEdit.requestFocus();
                    accountEdit.setError(getString(R.string.account_none_exist));
                } else if (65538 == result) {
                    ToastUtil.showLongRes( R.string.account_logon_limt_error);
                } else {
                    // Any other code is logged with its value before the generic failure toast.
                    Logger.log("SignResetActivity", "reset pwd falid, result=" + result);
                    countdown = 0;
                    ToastUtil.showLongRes( R.string.account_reset_pwd_falied);
                }
            }
        });
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // This screen works without a connected device.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(countdownRunnable);
        // Detaches both watchers; the null checks cover an onDestroy that runs before
        // checkAppInitialized created them.
        if (accountEdit != null && accountWatcher != null) {
            accountEdit.removeTextChangedListener(accountWatcher);
        }

        if (passwordEdit != null && passwordWatcher != null) {
            passwordEdit.removeTextChangedListener(passwordWatcher);
        }
    }

    /**
     *需要动态注册权限
     */
    private String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
    };

    /**
     * On API 23 and later, collects any permission from the permissions array that is not yet
     * granted and requests them with request code 1, which onRequestPermissionsResult handles.
     * When nothing is missing, or on older APIs, it goes straight to sendVerifyCode.
     */
    public void onDeviceConfirmed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            for (String permission:permissions) {
                if (checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
            }
            if (!permissionList.isEmpty()) {//有未授予的权限，需要申请
                requestPermissions(permissionList.toArray(new String[permissionList.size()]),1);
            } else {//权限已经都通过了，可以将程序继续打开了
                sendVerifyCode();
            }
        } else {
            sendVerifyCode();
        }

    }

    /**
     * 请求权限回掉
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 1, sendVerifyCode runs if at least one permission was granted, and with
        // one permission in the array that means READ_PHONE_STATE. Empty result arrays, a refusal
        // or any other request code show the permission tip instead.
        switch (requestCode) {
            case 1:
                if (permissions.length > 0) {
                    boolean hasPermissionGranted = false;//有权限已通过
                    for (int index = 0; index < permissions.length; index++) {
                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                            hasPermissionGranted = true;
                        }
                    }
                    if (!hasPermissionGranted) {//没有任何权限被允许
                        countdown = 0;
                        Toast.makeText(SignResetActivity.this, R.string.request_permissions_result_tip, Toast.LENGTH_LONG).show();
                    } else {
                        sendVerifyCode();
                    }
                } else {
                    countdown = 0;
                    Toast.makeText(SignResetActivity.this, R.string.request_permissions_result_tip, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                Toast.makeText(SignResetActivity.this, R.string.request_permissions_result_tip, Toast.LENGTH_LONG).show();
        }

    }
}
