/*
 * Runs the sign-up screen in one of two modes chosen by GlobalConfig.overseas: email plus
 * password, or country code, phone number, SMS verification code and password. Text watchers and
 * the policy row keep the commit button enabled only while both fields are non-empty and the
 * shared static PolicyHolder.policyAccepted flag is true; onCreate resets that flag to false. The
 * get-code button goes through saveRunningTime's permission step to requestVcode, which starts a
 * 120-second countdown on the main-thread handler. Commit runs doSignup, then validateInput,
 * builds a User, and hands it to startRegist and registerInBackground, whose integer result picks
 * the toast or navigation. An SmsObserver watches the SMS provider and copies a 4-digit code from
 * the newest inbox message into the verify-code field.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.policy.PolicyHolder;
import com.bririrex.app.sdk.bz.policy.model.PolicyInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.PhoneCodeEditText;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 账号注册
 */
public class AccountRegistActivity extends AbsActionbarActivity {
    /**
     * Holds an email address in overseas mode and a phone number otherwise; its input type and
     * hint are switched in startVerifyPhoneActivity.
     */
    private EditText                 accountEdit;
    private EditText                 verifyCodeEdit;
    private EditText                 passwordEdit;

    private View                     policyLayout;
    private ImageView                policyCheckbox;
    private TextView                 policyTip;
    private TextView                 policyNotAcceptTip;

    private TextView                 commitButton;
    private ImageView                passwordFlag;
    private ImageView                phoneNumberFlag;

    private Timer                    timer;
    /**
     * Set by startRegist to the User most recently sent for registration.
     */
    private User                     user;
    private LoadingDialog            waitingDialog;
    private PhoneCodeEditText        countryCodeEdit;
    /**
     * Read from the launching intent in onCreate. After a successful email sign-up it decides
     * between starting LogonActivity and returning a result to the caller.
     */
    private boolean                  isJumpIntro = false;
    private TextWatcher              accountWatcher;
    private TextWatcher              passwordWatcher;

    private SmsObserver smsObserver;
    private TextView                 getVcodeButton;
    private Context                  context;
    /**
     * Seconds left before the get-code button comes back. requestVcode sets it to 120,
     * countdownRunnable counts it down, and the registration callback reads it to decide whether
     * to re-enable the button.
     */
    private int                      countdownSeconds;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper and
     * countdownRunnable may touch views directly.
     */
    private Handler                  handler     = new Handler();
    /**
     * Re-enables the get-code button once countdownSeconds reaches 0, and otherwise shows the
     * seconds left, decrements countdownSeconds and runs again one second later. It does nothing
     * once the activity is finishing.
     */
    private Runnable                 countdownRunnable = new Runnable() {

        @Override
        public void run() {
            // Stops the loop once the activity is finishing, so no view is touched after finish.
            // onDestroy also removes any pending post.
            if (isFinishing()) {
                return;
            }
            // Starting from 120, the first run shows "120" plus the seconds suffix and stores 119.
            // The run at about 119 s shows "1" and stores 0, and the run at about 120 s re-enables
            // the button.
            if (countdownSeconds <= 0) {
                getVcodeButton.setClickable(true);
                getVcodeButton.setTextColor(getResources()
                        .getColor(R.color.comm_text_tips));
                getVcodeButton.setText(getString(R.string.get_vcode));
            } else {
                getVcodeButton.setText(countdownSeconds + getString(R.string.comm_second));
                countdownSeconds--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_signup);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getSupportActionBar().setTitle(R.string.account_regist_title);
        context = this;
        isJumpIntro = this.getIntent().getBooleanExtra("isJumpIntro", false);

        passwordEdit = (EditText) findViewById(R.id.password);
        passwordFlag = (ImageView) findViewById(R.id.password_flag);
        // Caps passwords at 20 characters; validateInput requires at least 6, so accepted lengths
        // are 6 to 20.
        passwordEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        countryCodeEdit = (PhoneCodeEditText) findViewById(R.id.country_code);
        accountEdit = (EditText) findViewById(R.id.account);
        phoneNumberFlag = (ImageView) findViewById(R.id.phone_number_flag);
        accountEdit.requestFocus();
        getVcodeButton = (TextView) findViewById(R.id.do_retry);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code);

        policyLayout = findViewById(R.id.llyt_policy);
        policyCheckbox = findViewById(R.id.checkbox_accept_policy);
        // With the image not clickable, taps on it fall to policyLayout's listener, which owns the
        // accept toggle.
        policyCheckbox.setClickable(false);
        policyTip = findViewById(R.id.tv_policy_tip);
        policyNotAcceptTip = findViewById(R.id.tv_policy_not_accept_tip);

        commitButton = (TextView) findViewById(R.id.commit_button);
        // Shown here first; startVerifyPhoneActivity then sets its final visibility for the
        // current mode.
        findViewById(R.id.verify_conde_layout).setVisibility(View.VISIBLE);
        bindListeners();
        startVerifyPhoneActivity();

        // The observer is given a main-thread Handler, so onChange can write into verifyCodeEdit
        // directly. It is unregistered in onDestroy.
        smsObserver = new SmsObserver(new Handler(), this, verifyCodeEdit);
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
        // Each new registration screen starts with the policy unaccepted. The following check
        // therefore leaves commit disabled until the user accepts again.
        PolicyHolder.policyAccepted = false;
        checkAppInitialized();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

        // Matches the request code used when the policy page is started from the policy row. If no
        // data comes back, the flag keeps its current value and the view is redrawn from it.
        case 29:
            if (data != null) {
                PolicyHolder.policyAccepted = data.getBooleanExtra("policy_author_resutl", false);
            }
            updatePolicyView(PolicyHolder.policyAccepted);
            break;

        default:
            break;
        }
    }

    /**
     * Both branches set the same tip text. Only the checkbox image and the not-accepted warning
     * differ, and the commit state is rechecked afterwards.
     */
    private void updatePolicyView(boolean isAccept) {
        if (isAccept) {
            policyCheckbox.setImageResource(R.drawable.iv_policy_accept);
            policyTip.setText(R.string.about_btn_treaty_text);
            policyNotAcceptTip.setVisibility(View.GONE);
        } else {
            policyCheckbox.setImageResource(R.drawable.iv_policy_not_accept);
            policyTip.setText(R.string.about_btn_treaty_text);
            policyNotAcceptTip.setVisibility(View.VISIBLE);
        }
        checkAppInitialized();
    }

    /**
     * Only checks that the fields are non-empty and the policy is accepted; format rules are
     * applied later by validateInput. For example, account "a" and password "1" with the policy
     * accepted enable the button, but tapping it fails validation.
     */
    private void checkAppInitialized() {
        if (accountEdit.getText().length() > 0 && passwordEdit.getText().length() > 0 &&
                PolicyHolder.policyAccepted) {
            commitButton.setBackgroundResource(R.drawable.comm_sel_theme_big_btn);
            commitButton.setClickable(true);
        } else {
            commitButton.setBackgroundResource(R.drawable.comm_sel_theme_big_btn_disable2);
            commitButton.setClickable(false);
        }
    }

    /**
     * Overseas mode turns the account field into a text email field and hides the country code and
     * verify-code row. Phone mode shows them, uses phone input, and hides the email-only icons and
     * buttons.
     */
    private void startVerifyPhoneActivity() {
        if (GlobalConfig.overseas) {
            accountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            countryCodeEdit.setVisibility(View.GONE);
            accountEdit.setHint(R.string.account_logon_email_hint);
            findViewById(R.id.verify_conde_layout).setVisibility(View.GONE);
            findViewById(R.id.logon_email_img).setVisibility(View.VISIBLE);
            findViewById(R.id.logon_password_img).setVisibility(View.VISIBLE);
            findViewById(R.id.account_title).setVisibility(View.VISIBLE);
            findViewById(R.id.button_layout1).setVisibility(View.VISIBLE);
            findViewById(R.id.button_layout2).setVisibility(View.VISIBLE);
            findViewById(R.id.view_divider).setVisibility(View.GONE);
        } else {
            accountEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            countryCodeEdit.setVisibility(View.VISIBLE);
            accountEdit.setHint(R.string.bind_contact_phone_hint);
            findViewById(R.id.verify_conde_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.logon_email_img).setVisibility(View.GONE);
            findViewById(R.id.logon_password_img).setVisibility(View.GONE);
            findViewById(R.id.account_title).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_layout1).setVisibility(View.GONE);
            findViewById(R.id.button_layout2).setVisibility(View.GONE);
            findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
        }

        // Runs after the hint for the chosen mode is set, so the length check sees the final hint.
        limitHintLength(accountEdit);
    }

    /**
     * Shrinks hints longer than 35 characters to 12dp so they fit the field. A 40-character hint
     * is shrunk; a 35-character hint is left as it is.
     */
    private void limitHintLength(EditText editText) {
        if (editText.getHint().length() > 35) {
            Logger.debug("AccountRegistActivity", "SpannedString " + editText.getHint().length());
            SpannableString ss = new SpannableString(editText.getHint());
            ss.setSpan(new AbsoluteSizeSpan(12, true), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editText.setHint(new SpannedString(ss));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The action bar's up button just closes the screen without a result.
            finish();
            return true;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindListeners() {

        commitButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                doSignup(v);
            }

        });

        accountWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-evaluates whether commit may be enabled.
                checkAppInitialized();
                // In overseas mode the phone flag stays hidden. Otherwise it is shown while
                // StringUtils.isMobile rejects the text, and hidden once the number passes, which
                // also clears any error validateInput left on the field.
                if (GlobalConfig.overseas) {
                    phoneNumberFlag.setVisibility(View.INVISIBLE);
                } else {
                    if (!StringUtils.isMobile(accountEdit.getText().toString())) {
                        phoneNumberFlag.setVisibility(View.VISIBLE);
                    } else {
                        phoneNumberFlag.setVisibility(View.INVISIBLE);
                        accountEdit.setError(null);
                    }
                }
            }
        };
        accountEdit.addTextChangedListener(accountWatcher);

        passwordWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkAppInitialized();
                // The flag appears once the password reaches the 6-character minimum. Below that
                // it is hidden and any earlier error is cleared; typing the sixth character shows
                // it, and deleting back to five hides it.
                if (passwordEdit.getText().toString().length() >= 6) {
                    passwordFlag.setVisibility(View.VISIBLE);
                } else {
                    passwordFlag.setVisibility(View.INVISIBLE);
                    passwordEdit.setError(null);
                }
            }
        };
        passwordEdit.addTextChangedListener(passwordWatcher);

        getVcodeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The code is not requested directly; saveRunningTime first settles runtime
                // permissions.
                saveRunningTime();
            }
        });

        policyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping an accepted policy only unticks it locally. Tapping an unaccepted one
                // opens the terms page, and acceptance comes back through onActivityResult with
                // request code 29.
                if (PolicyHolder.policyAccepted) {
                    PolicyHolder.policyAccepted = false;
                    updatePolicyView(PolicyHolder.policyAccepted);
                } else {
                    // Blocks repeated taps while the page is being opened or the terms are
                    // fetched. It is made clickable again in both paths.
                    policyLayout.setClickable(false);
                    final PolicyInfo currentPolicy = PolicyHolder.getCurrentPolicy();
                    if (currentPolicy != null) {
                        Intent intent = new Intent(AccountRegistActivity.this, PolicyWebActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("web_url", currentPolicy.termsLink);
                        intent.putExtra("title", getString(R.string.about_btn_treaty_text));
                        intent.putExtra("from_regist_activity", true);
                        startActivityForResult(intent, 29);
                        policyLayout.setClickable(true);
                    } else {
                        // policy not loaded yet: fetch it first, then open it
                        new BackgroundTask() {

                            @Override
                            protected Object doInBackground(Object param) {
                                // Returns fetchTerms' integer status, which onPostExecute casts
                                // back to Integer.
                                return SdkCore.getInstance().userMgr.fetchTerms();
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                Integer statusCode = (Integer) result;
                                // Status 0 opens the page with the policy PolicyHolder now holds;
                                // any other status shows the network-error toast and leaves the
                                // flag unchanged.
                                if (statusCode == 0) {
                                    Intent intent = new Intent(AccountRegistActivity.this, PolicyWebActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("web_url", PolicyHolder.getCurrentPolicy().termsLink);
                                    intent.putExtra("title", getString(R.string.about_btn_treaty_text));
                                    intent.putExtra("from_regist_activity", true);
                                    startActivityForResult(intent, 29);
                                } else {
                                    ToastUtil.showLongRes(R.string.svr_network_err);
                                }
                                // Restored on success and failure alike, so the row never stays
                                // dead after a fetch.
                                policyLayout.setClickable(true);
                            }
                        };
                    }
                }
            }
        });
    }

    /**
     * 检验用户输入的有效性
     */
    private boolean validateInput() {

        // Overseas mode checks only the email format. Phone mode checks the country code first and
        // then the trimmed number, stopping at the first failure with focus on the bad field.
        if (GlobalConfig.overseas) {
            String email = accountEdit.getText().toString();
            if (!com.beltetix.util.text.StringUtils.isValidEmail(email)) {
                accountEdit.requestFocus();
                accountEdit.setError(getString(R.string.account_email_error));
                return false;
            }
        } else {
            // An invalid country code only moves focus there; no error text is set here.
            if (!countryCodeEdit.isCodeValid()) {
                countryCodeEdit.requestFocus();
                return false;
            }
            String account = accountEdit.getText().toString().trim();
            if (!StringUtils.isMobile(account)) {
                accountEdit.requestFocus();
                accountEdit.setError(getString(R.string.account_phone_error));
                return false;
            }
        }
        // The 6-character minimum applies in both modes, and MessageFormat puts the 6 into the
        // localized message.
        if (passwordEdit.getText().toString().length() < 6) {
            passwordEdit.requestFocus();
            passwordEdit.setError(MessageFormat.format(getString(R.string.account_pwd_noblank),6));
            return false;
        }
        return true;
    }

    /**
     * 请求发送验证码
     */
    private void requestVcode() {
        // Uses the same checks as sign-up, so no countdown starts for a malformed number or short
        // password.
        if (!validateInput()) {
            return;
        }
        // Disabled and darkened before the countdown; countdownRunnable re-enables the button when
        // the count reaches 0.
        getVcodeButton.setClickable(false);
        getVcodeButton.setTextColor(getResources().getColor(R.color.comm_text_color_black));
        countdownSeconds = 120;
        // Posted with no delay so "120" appears at once instead of after a second.
        handler.post(countdownRunnable);
        // The background step only logs the number and returns 0, so the failure branch below
        // never runs.
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                String cellPhoneNumber = accountEdit.getText().toString().trim();
                Logger.debug("AccountRegistActivity", "country:"+countryCodeEdit.getCountryCode(false)+" number:"+cellPhoneNumber);
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The result is dropped if the screen is finishing or no longer resumed.
                if (isFinishing() || !isActivityResumed()) {
                    return;
                }

                if (result != 0) {
                    // Zeroing the count makes the next countdown tick re-enable the button
                    // immediately.
                    countdownSeconds = 0;
                    ToastUtil.showLongRes(R.string.account_vcode_falied);
                }
            }
        });
    }

    /**
     * Purges and cancels the timer, then nulls it, so repeated calls such as a second onDestroy
     * pass do nothing.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Public and takes a View so it can serve as the commit click handler, which bindListeners
     * wires up.
     */
    public void doSignup(View v) {
        if (!validateInput()) {
            return;
        }
        User vams = new User();
        // For a country code C and number N, phone mode stores loginName, nickName and phoneNo as
        // "C-N". The prefix is computed in both modes but only used in phone mode.
        String countryCode = countryCodeEdit.getCountryCode(true) + "-";
        if (GlobalConfig.overseas) {
            vams.email = accountEdit.getText().toString();
            vams.loginName = vams.email;
            vams.nickName = vams.email;
            // The field the mode does not use is set to "" rather than left null.
            vams.phoneNo = "";
        } else {
            vams.phoneNo = countryCode + accountEdit.getText().toString().trim();
            vams.loginName = vams.phoneNo;
            vams.nickName = vams.phoneNo;
            vams.email = "";
        }
        vams.plainPassword = passwordEdit.getText().toString();
        vams.language = LanguageMgr.getCurrentLanguageTag();
        // Phone mode also needs exactly 4 characters in the code field, the same length
        // extractCode fills in from SMS. This check runs after validateInput and returns before
        // the keyboard is hidden or any request starts.
        if (!GlobalConfig.overseas) {
            String code = verifyCodeEdit.getText().toString();
            if (code.length() != 4) {
                verifyCodeEdit.requestFocus();
                verifyCodeEdit.setError(getString(R.string.account_vcode_noblank));
                return;
            }
            vams.vcode = code;
        }

        // Hides the keyboard so the loading dialog and any toast are not covered.
        onDeviceConfirmed();
        startRegist(vams);
    }

    /**
     * Disables commit and get-code while waiting, and the dialog times out after 60 seconds. Both
     * modes start the background call.
     */
    private void startRegist(User user) {
        this.user = user;

        commitButton.setEnabled(false);
        getVcodeButton.setClickable(false);
        getVcodeButton.setTextColor(getResources().getColor(R.color.comm_text_color_black));
        // Reuses the dialog if one exists. The result callback nulls it after dismissing, so the
        // next attempt creates a fresh one.
        if (waitingDialog == null) {
            waitingDialog = LoadingDialog.create(this, getString(R.string.comm_waiting));
        }
        waitingDialog.showWithTimeout(60);
        registerInBackground(user);
    }
    
    /**
     * In overseas mode this makes one registerUser call. In phone mode checkVcode runs first and
     * registerByPhone runs only when it returns 0. A non-zero checkVcode result is returned as is
     * and mapped by the same branches below.
     */
    private void registerInBackground(User user) {
        new BackgroundTask() {

            @Override
            protected Integer doInBackground(Object param) {
                if (GlobalConfig.overseas) {
                    return SdkCore.getInstance().userMgr.registerUser(user);
                } else {
                    int result = SdkCore.getInstance().userMgr.checkVcode(user);
                    if (result == 0) {
                        return SdkCore.getInstance().userMgr.registerByPhone(user);
                    }
                    return result;
                }
            }

            @Override
            protected void onPostExecute(Object param) {
                Integer result = (Integer) param;
                // If the screen is finishing, nothing is updated, including the dialog.
                if (isFinishing()) {
                    return;
                }
                commitButton.setEnabled(true);
                // Get-code is re-enabled only if its countdown has ended; otherwise the running
                // countdown re-enables it later.
                getVcodeButton.setClickable(countdownSeconds <= 0);
                getVcodeButton.setTextColor(getResources().getColor(
                        countdownSeconds <= 0 ? R.color.comm_text_tips : R.color.comm_text_color_black));
                // The dialog may already have closed through its 60-second timeout. In that case
                // the reference is kept and reused by the next attempt.
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }

                // Result 0 is success. Email sign-up shows an activation toast and passes the
                // email and password on, either to LogonActivity or back to the caller. Phone
                // sign-up shows a toast and just finishes.
                if (result == 0) {
                    if (GlobalConfig.overseas) {
                        ToastUtil.showLongRes(R.string.account_email_to_active);
                        if (isJumpIntro) {
                            Intent intent = new Intent(AccountRegistActivity.this, LogonActivity.class);
                            // CLEAR_TOP removes activities above an existing LogonActivity in the
                            // task instead of stacking another one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("regist_email", accountEdit.getText().toString());
                            intent.putExtra("regist_pwd", passwordEdit.getText().toString());
                            intent.putExtra("isJumpIntro", true);
                            startActivity(intent);
                            finish();
                        } else {
                            // Uses the launching intent as result data, so the caller receives its
                            // original extras plus the new email and password.
                            Intent intent = getIntent();
                            intent.putExtra("regist_email", accountEdit.getText().toString());
                            intent.putExtra("regist_pwd", passwordEdit.getText().toString());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        ToastUtil.showShortRes(R.string.account_logon_ok);
                        finish();
                    }
                } else if (65537 == result) {
                    ToastUtil.showShortRes(R.string.account_register_exist);
                } else if (65539 == result) {
                    verifyCodeEdit.requestFocus();
                    verifyCodeEdit.setError(getString(R.string.account_vcode_noblank));
                } else if (65538 == result) {
                    ToastUtil.showLongRes(R.string.account_logon_limt_error);
                }else {
                    ToastUtil.showLongRes(R.string.account_regist_failed);
                }
                
            }
        };
    }

    /**
     * Hides the soft keyboard for each input field's window token, so it closes whichever field
     * had focus.
     */
    public void onDeviceConfirmed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(verifyCodeEdit.getWindowToken(), 0);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // Answers false to the base class hook, so this screen does not require a device
        // connection.
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending countdown, the text watchers, the timer and the SMS observer, so no
        // callback reaches this activity after it is destroyed.
        handler.removeCallbacks(countdownRunnable);
        if (accountEdit!=null && accountWatcher!=null) {
            accountEdit.removeTextChangedListener(accountWatcher);
        }
        if (passwordEdit!=null && passwordWatcher!=null) {
            passwordEdit.removeTextChangedListener(passwordWatcher);
        }
        cancelTimer();
        if (smsObserver != null)
        this.getContentResolver().unregisterContentObserver(smsObserver);
    }
    /**
     * The permission list checked before requesting a code. As declared it is empty, so the grant
     * loop adds nothing and requestVcode runs directly.
     */
    private String[] permissions = new String[0];

    public void saveRunningTime() {
        // checkSelfPermission and requestPermissions exist only from API 23. Older versions go
        // straight to requestVcode.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> mPermissionList = new ArrayList<>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    mPermissionList.add(permission);
            }
            if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
                requestVcode();
            } else {//请求权限方法
                String[] requestPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
                // Request code 1 is the one onRequestPermissionsResult checks for.
                requestPermissions(requestPermissions, 1);
            }
        } else {
            requestVcode();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The code is requested as soon as any returned permission was granted. If none were
        // granted, or the callback has another request code or an empty list, the permission tip
        // toast is shown instead.
        if (requestCode == 1 && permissions.length > 0) {
            boolean isAllDenied = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//选择了“始终允许”
                    isAllDenied = true;
                    break;
                }
            }
            if (!isAllDenied) {
                Toast.makeText(this, R.string.request_permissions_result_tip, Toast.LENGTH_LONG).show();
            } else {
                requestVcode();
            }
        } else {
            Toast.makeText(this, R.string.request_permissions_result_tip, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Re-reads the SMS inbox on every provider change and writes a 4-digit code from the newest
     * message into targetEdit.
     */
    private class SmsObserver extends ContentObserver {

        private Activity activity;
        private EditText targetEdit;
        /**
         * Replaced by each onChange query, so it only ever refers to the latest cursor.
         */
        private Cursor   cursor = null;

        public SmsObserver(Handler handler, Activity activity, EditText editText) {
            super(handler);
            this.activity = activity;
            this.targetEdit = editText;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger.debug("AccountRegistActivity", "sms is change");
            try {
                // Sorting by _id descending puts the newest message first. moveToNext from the
                // initial position then lands on that row.
                cursor = activity.managedQuery(Uri.parse("content://sms/inbox"), new String[] {"_id",
                            "address", "body", "read" }, null, null, "_id desc");
                // A null cursor or an empty inbox skips straight to the close step.
                if (cursor != null && cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("read", "1");
                    cursor.moveToNext();
                    int smsbodyColumn = cursor.getColumnIndex("body");
                    String smsBody = cursor.getString(smsbodyColumn);
                    Log.v("AccountRegistActivity", "smsBody received");
                    String dynamicPassword = extractCode(smsBody);
                    // No 4-digit run, a finishing activity or a missing target leaves the field
                    // untouched.
                    if (TextUtils.isEmpty(dynamicPassword) || isFinishing() || targetEdit == null) {
                        return;
                    }
                    targetEdit.setText(dynamicPassword);
                    // Makes the field focusable, focuses it and puts the caret after the filled
                    // code so the user can edit or submit at once.
                    targetEdit.setFocusable(true);
                    targetEdit.setFocusableInTouchMode(true);
                    targetEdit.requestFocus();//获取焦点
                    targetEdit.setSelection(dynamicPassword.length());
                }
                // Cursors from managedQuery are left to the activity to manage; this explicit
                // close runs only below API 14.
                if (Build.VERSION.SDK_INT < 14) {
                    cursor.close();// 关闭Cursor
                }
            } catch (Exception e) {
                // Any exception from querying or reading the inbox is logged and swallowed, so the
                // code field keeps its current text.
                Logger.error("AccountRegistActivity", e);
            }
        }

        public String extractCode(String content) {
            // Only digits are matched, so a decimal such as "12.3" is not taken as a code.
            String reg = "[0-9]+";
            String extractCode = "";
            // Content that StringUtils.isEmpty accepts returns "" without running the pattern.
            if (StringUtils.isEmpty(content)) {
                return extractCode;
            }
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(content);
            // Keeps the first run of exactly 4 digits in the message. For
            // "code 1234, ref 5678" it returns "1234". Runs of any other length are skipped, and
            // with no match the result is "", which the caller treats as no code.
            while (matcher.find()) {
                if (matcher.group().length() == 4) {
                    extractCode = matcher.group();
                    break;
                } else {
                    continue;
                }
            }
            return extractCode;
        }
    }
}
