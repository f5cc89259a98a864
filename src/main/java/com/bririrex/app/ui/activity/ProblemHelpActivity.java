/*
 * Help centre menu with three rows: online help, repair and feedback. Online help opens a
 * WebActivity with a URL and title. Feedback clears any device callback and opens the feedback
 * screen. Repair first goes through LoginGate, then installs a CapabilityBase callback on
 * networkManager. That callback shows a waiting dialog when a support check arrives. It closes the
 * dialog and opens RepairActivity when the valid flag comes back true, and only closes the dialog
 * otherwise.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

/**
 * 问题帮助中心
 */
public class ProblemHelpActivity extends AbsActionbarActivity implements View.OnClickListener{

    /**
     * Created lazily on the first checkSupport call and reset to null in checkAppInitialized, so
     * each repair attempt shows at most one waiting dialog.
     */
    private LoadingDialog      waitingDialog;                          //修复等待框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.problem_help));
        setContentView(R.layout.activity_problem_help);
        // Must run after setContentView, because it looks up the row views in the inflated layout.
        onDeviceConfirmed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onDeviceConfirmed(){
        findViewById(R.id.use_help_table_row).setOnClickListener(this);
        findViewById(R.id.repair_table_row).setOnClickListener(this);
        findViewById(R.id.feedback_table_row).setOnClickListener(this);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.use_help_table_row:{
                Intent intent = new Intent(this, WebActivity.class);
                // CLEAR_TOP brings back an existing WebActivity in this task, clearing the
                // activities above it, rather than stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("web_url", getString(R.string.app_help_address_url));
                intent.putExtra("title",  getString(R.string.sliderbar_lab_onlinehelp));
                startActivity(intent);
                break;
            }
            case R.id.repair_table_row:{
                LoginGate.requireLogin(this, new LoginGate.LoginCallback(){
                    @Override
                    public void onResult(boolean loginSuccess) {
                        // The callback stays on networkManager until the feedback row replaces it
                        // with null, so later device responses still reach this screen.
                        networkManager.checkNetworkAndConnect(new CapabilityBase() {

                            @Override
                            public boolean checkSupport(boolean support, boolean validTag) {
                                // Shown only when no dialog exists yet, so repeated checkSupport
                                // calls do not stack dialogs; it always answers false.
                                if(waitingDialog == null){
                                    waitingDialog = LoadingDialog.createLoadingDialog(getAppContext(), getString(R.string.comm_waiting));
                                    waitingDialog.show();
                                }
                                return false;
                            }

                            @Override
                            public boolean isSupported() {
                                return false;
                            }

                            @Override
                            public void applyFlags(boolean validFlag, boolean settingFlag) {
                                // A true validFlag closes the waiting dialog and opens the repair
                                // screen; false or a level report only closes the dialog.
                                if(validFlag){
                                    saveRunningTime();
                                }else{
                                    checkAppInitialized();
                                }
                            }

                            @Override
                            public void applyLevel(int level) {
                                checkAppInitialized();
                            }
                        });
                    }
                });
                break;
            }
            case R.id.feedback_table_row:{
                // Clears the repair callback first so device responses arriving during feedback do
                // not reopen dialogs or start RepairActivity.
                networkManager.checkNetworkAndConnect((CapabilityBase) null);
                Intent intent = new Intent(this, SlideFeedbackActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            default:break;
        }
    }

    private void saveRunningTime(){
        checkAppInitialized();
        startActivity(new Intent(getAppContext(), RepairActivity.class));
    }
    
    private void checkAppInitialized() {
        // Nulling the field after dismissing lets the next checkSupport create and show a fresh
        // dialog; an absent or hidden dialog is left alone.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

}
