/*
 * Logs in with a typed user name and password, then fetches a typed number of UUIDs through
 * UuidManager and shows the stored UUID counts. onCreate binds the views, hides the progress view
 * and loads the counts in the background. The submit button first runs a network check through the
 * phone manager. Once the callback reports a usable network, onDeviceConfirmed validates the
 * fields and logs in on a background thread. On success it calls fetchUuid, which fetches and
 * stores the UUIDs and then reloads the counts.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.uuid.model.UuidStat;
import com.bririrex.app.sdk.uuid.manager.UuidManager;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.AsyncTaskUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.text.MessageFormat;

public class UuidFetchActivity extends AbsActionbarActivity implements View.OnClickListener {

    private EditText userNameEdit;
    private EditText passwordEdit;
    private EditText uuidCountEdit;
    private TextView uuidDesc;
    private View submitButton;
    private View waitProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_fac_uuid);
        setContentView(R.layout.fac_activity_uuid_fetch_layout);
        userNameEdit = (EditText) findViewById(R.id.user_name_et);
        passwordEdit = (EditText) findViewById(R.id.user_pwd_et);
        uuidCountEdit = (EditText) findViewById(R.id.uuid_num_et);
        waitProgress = findViewById(R.id.wait_progress);
        submitButton = findViewById(R.id.submit_text);
        submitButton.setOnClickListener(this);
        uuidDesc = (TextView) findViewById(R.id.uuid_des);
        // Keeps the progress view hidden until a login starts.
        saveRunningTime();
        // Loads the counts shown in the description text.
        checkAppInitialized();
    }

    private void saveRunningTime() {
        waitProgress.setVisibility(View.INVISIBLE);
    }

    private void checkAppInitialized() {
        AsyncTaskUtils.execute(new AsyncTask<Object, Void, UuidStat>() {
            @Override
            protected UuidStat doInBackground(Object... params) {
                return UuidManager.getInstance().getStat();
            }

            @Override
            protected void onPostExecute(UuidStat stat) {
                // The used figure is countTwo plus remaining. For example, total 10, countOne 5,
                // countTwo 3 and remaining 2 read total:10,unused:5,used:5.
                String str = "total:" + stat.total + ",unused:" + stat.countOne + ",used:" + (stat.countTwo + stat.remaining);
                uuidDesc.setText(str + "");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_text:
                // The anonymous CapabilityBase serves as the network callback; its checkSupport
                // and applyFlags decide when the login starts.
                SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect(new CapabilityBase() {
                    @Override
                    public boolean isSupported() {
                        return false;
                    }

                    @Override
                    public boolean checkSupport(boolean onlyFromCache, boolean alwayCareLogin) {
                        // A cached result goes straight to login and returns true. Otherwise a
                        // loading dialog with a timeout of 25 is shown while the network connects.
                        if (onlyFromCache) {
                            onDeviceConfirmed();
                        } else {
                            String desc = getString(R.string.comm_con_wait_internet_switch);
                            LoadingDialog.show(UuidFetchActivity.this, desc).setTimeout(25);
                        }
                        return onlyFromCache;
                    }

                    @Override
                    public void applyLevel(int level) {
                    }

                    @Override
                    public void applyFlags(boolean supported, boolean onlyFromCache) {
                        // Closes the loading dialog opened in checkSupport; the login runs only
                        // when supported is true.
                        LoadingDialog.dismissLoading();
                        if (supported) {
                            onDeviceConfirmed();
                        } else {
                            ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                        }
                    }
                });
                break;
        }
    }

    protected void onDeviceConfirmed() {
        // Does nothing unless all three fields are non-empty; attemptLogin marks the first empty
        // field with an error.
        if (attemptLogin()) {
            waitProgress.setVisibility(View.VISIBLE);
            final User user = new User();
            user.loginName = userNameEdit.getText().toString();
            // The same field fills both the login name and the phone number.
            user.phoneNo = userNameEdit.getText().toString();
            user.plainPassword = passwordEdit.getText().toString();
            AsyncTaskUtils.execute(new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    return SdkCore.getInstance().userMgr.loginUser(user);
                }

                @Override
                protected void onPostExecute(Integer retval) {
                    // Zero means success and leaves the progress view visible, because fetchUuid
                    // hides it when done. 65541 shows the authentication failure message, and any
                    // other value shows the general login failure.
                    if(retval == 0) {
                        fetchUuid();
                    }else if(65541 == retval) {
                        ToastUtil.showLongRes(R.string.account_logon_auth_failed);
                        waitProgress.setVisibility(View.INVISIBLE);
                    }else {
                        waitProgress.setVisibility(View.INVISIBLE);
                        ToastUtil.showLongRes(R.string.account_logon_failed);
                    }
                }
            });
        }
    }

    private void fetchUuid() {
        AsyncTaskUtils.execute(new AsyncTask<Object, Void, Boolean>() {
            String uuidCount;
            {
                // Read in the instance initializer, which runs on the main thread that builds the
                // task, so doInBackground never touches the EditText.
                uuidCount = uuidCountEdit.getText().toString();
            }
            @Override
            protected Boolean doInBackground(Object... params) {
                // attemptLogin only checks that the count is non-empty; text that is not an
                // integer is reported as a failed fetch.
                try {
                    return UuidManager.getInstance().fetchAndStore(Integer.parseInt(uuidCount));
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean retval) {
                if(retval) {
                    ToastUtil.showLongRes(R.string.uuid_fetch_ok);
                    // On success the counts are reloaded so the description shows the new stock.
                    checkAppInitialized();
                }else {
                    ToastUtil.showLongRes(R.string.uuid_fetch_failed);
                }
                // Hidden after both success and failure, which ends the wait that began in
                // onDeviceConfirmed.
                waitProgress.setVisibility(View.INVISIBLE);
            }
        });
    }
    private boolean attemptLogin() {
        boolean retval = false;
        // Checks run in order and stop at the first empty field, so only one error shows at a
        // time.
        if (StringUtils.isEmpty(userNameEdit.getText().toString())) {
            userNameEdit.setError(getString(R.string.account_user_noblank));
        } else if (StringUtils.isEmpty(passwordEdit.getText().toString())) {
            // The password error message is formatted with 6 through MessageFormat.
            passwordEdit.setError(MessageFormat.format(getString(R.string.account_pwd_noblank), 6));
        } else if (StringUtils.isEmpty(uuidCountEdit.getText().toString())) {
            uuidCountEdit.setError(getString(R.string.uuid_num_invalid));
        } else {
            retval = true;
        }
        return retval;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
