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
import com.bririrex.app.ui.helper.ToastUtil;

/**
 * Verifies a phone number with a 4-character code and binds it to the logged-in user. Receives
 * "extra_number", "extra_area_code", "extra_bind_phone_type" (2: binding forced by the server,
 * reached from the splash or any screen; 1 and 3: binding asked for by a screen) and
 * "extra_start_flag"; returns the verified number and area code with RESULT_OK.
 */
public class VerfyPhoneActivity extends AbsActionbarActivity implements View.OnClickListener {
    /** Set by the splash before it opens this screen, so the forced binding opens it once. */
    public static boolean isShowing = false;
    /** Same guard for the screens that open it from AbsActionbarActivity. */
    public static boolean isOpened = false;

    private EditText areaCodeEdit, numberEdit, vcodeEdit;
    private int bindType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_verify_phone);
        areaCodeEdit = (EditText) findViewById(R.id.verify_area_code);
        numberEdit = (EditText) findViewById(R.id.verify_phone_number);
        vcodeEdit = (EditText) findViewById(R.id.verify_vcode);
        findViewById(R.id.verify_commit).setOnClickListener(this);
        Intent intent = getIntent();
        bindType = intent.getIntExtra("extra_bind_phone_type", 1);
        areaCodeEdit.setText(intent.getStringExtra("extra_area_code"));
        numberEdit.setText(intent.getStringExtra("extra_number"));
    }

    @Override
    public void onClick(View v) {
        final String number = numberEdit.getText().toString().trim();
        final String areaCode = areaCodeEdit.getText().toString().trim();
        final String vcode = vcodeEdit.getText().toString().trim();
        if (StringUtils.isEmpty(number)) {
            numberEdit.setError(getString(R.string.input_phone_error));
            return;
        }
        if (vcode.length() != 4) {
            vcodeEdit.setError(getString(R.string.account_vcode_noblank));
            return;
        }
        v.setEnabled(false);
        final View commit = v;
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                User user = SdkCore.getInstance().userMgr.getCurrentUser();
                if (user == null) return -1;
                user.phoneNo = StringUtils.isEmpty(areaCode) ? number : areaCode + "-" + number;
                user.vcode = vcode;
                int ret = SdkCore.getInstance().userMgr.checkVcode(user);
                if (ret == 0) {
                    user.temporaryContact = user.phoneNo;
                    ret = SdkCore.getInstance().userMgr.updateUserProfile(user);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {
                commit.setEnabled(true);
                onVerified(result, number, areaCode);
            }
        });
    }

    void onVerified(int result, String number, String areaCode) {
        if (result != 0) {
            ToastUtil.showShortRes(R.string.account_vcode_falied);
            return;
        }
        Intent data = new Intent();
        data.putExtra("extra_number", number);
        data.putExtra("extra_area_code", areaCode);
        setResult(RESULT_OK, data);
        // The forced binding replaced the screen the user was on (the splash finished itself).
        if (bindType == 2) {
            Intent intent = new Intent(this, GlobalConfig.isBeltetixCar() ? MainActivity4Car.class : MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The forced binding cannot be skipped.
        if (bindType != 2) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        isShowing = false;
        isOpened = false;
        super.onDestroy();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
