/*
 * Edits one receiver address (name, phone, area and detail), saves it to the server and returns
 * the result to the caller through setResult. readIntent loads the passed address or an empty one.
 * onDeviceConfirmed fills the fields and starts a background location lookup that fills the area
 * field, and startVerifyPhoneActivity sets up the toolbar and the save action. Area and detail are
 * stored together in receiverAddr.location, joined by '-'; they are split on load and joined again
 * in readInputs and hasChanges. Saving writes the inputs into receiverAddr, validates them, saves
 * off the UI thread and finishes with RESULT_OK, while the back arrow finishes with
 * RESULT_CANCELED.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.goodsmgr.model.ReceiverAddr;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.switcher.Switch;

public class LocEditActivity extends  AbsActionbarActivity{
    
    private EditText nameEdit;
    private EditText phoneEdit;
    private EmojiconEditText detailEdit;
    private EditText locEdit;
    private ImageView locUpdateIcon;
    private Switch defaultSwitch;
    
    /**
     * Area part of the location, ending with '-'; it is set when the stored location is split and
     * overwritten by each successful location lookup.
     */
    private String locationBase;
    private String locationDetail;
    private TextView titleText;
    private TextView saveText;
    private Toolbar toolbar;
    private View.OnFocusChangeListener focusChangeListener;
    /**
     * Taken from the addr_mode extra; 0, also the default, shows the add title and any other value
     * shows the edit title.
     */
    private int addrMode = -1;
    /**
     * Time of the last accepted manual relocate in milliseconds; starting at 0 lets the first tap
     * through.
     */
    private long lastLocateTime=0;
    /**
     * Minimum gap between manual relocates, in milliseconds.
     */
    private int locateInterval = 30000;
    private ReceiverAddr receiverAddr;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_edit);
        // Views are found and receiverAddr is read before onDeviceConfirmed, which writes
        // receiverAddr into those views.
        findViews();
        readIntent();
        onDeviceConfirmed();
        bindListeners();
        startVerifyPhoneActivity();
    }
    
    private void onDeviceConfirmed() {
        nameEdit.setText(StringUtils.isEmpty(receiverAddr.recipient)?"":receiverAddr.recipient);
        phoneEdit.setText(StringUtils.isEmpty(receiverAddr.phoneNo) ? "" : receiverAddr.phoneNo);
        String loc = receiverAddr.location;
        if(!StringUtils.isEmpty(loc)){
            // The split is at the last '-': for "AB-CD", i = 2, the base is "AB" and the detail
            // "-CD", shown as "CD". If the only '-' is at index 0, the base is empty and the
            // detail is the rest.
            if(loc.contains("-")){
                int i =loc.lastIndexOf("-");
                if(i>=0){
                    locationBase = loc.substring(0, i);
                    locationDetail = loc.substring(i, loc.length());
                }
                // The detail still begins with the separator, which replaceAll strips before
                // display.
                detailEdit.setText(StringUtils.isEmpty(locationDetail) ? "" : locationDetail.replaceAll("-", ""));
            }
            else{
                detailEdit.setText(loc);
            }
        }
        else{
            detailEdit.setText("");
        }
        defaultSwitch.setChecked(receiverAddr.isDefaultLoc==1);
        // The area field is not filled from the stored value; the location lookup started here
        // fills it.
        saveRunningTime();
    }
    
    private void saveRunningTime(){
        TaskExecutor.execute(new AsyncTask<Object, Object, VLocationInfo>() {
            @Override
            protected VLocationInfo doInBackground(Object... params) {
                return loadLocation(params);
            }

            @Override
            protected void onPostExecute(VLocationInfo vLocationInfo) {
                onLocationLoaded(vLocationInfo);
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the lookup and shows the locating text until a
                // result arrives.
                locEdit.setText(getString(R.string.traffic_locating)); //定位中
            }

            protected VLocationInfo loadLocation(Object... params) {
                // Called from doInBackground, so this lookup runs off the UI thread.
                VLocationInfo vLocationInfo = SdkCore.getInstance().locationMgr.getLocation(3);
                return vLocationInfo;
            }

            protected void onLocationLoaded(VLocationInfo vLocationInfo) {
                // Both branches pass the result on, and a null result clears the area field.
                if(vLocationInfo!=null){
                    applyLocation(vLocationInfo);
                }
                else {
                    applyLocation(null);
                }
            };
        });
    }
    
    
    
    private void applyLocation(VLocationInfo info){
        if(info!=null){
            // The area is province, city and district joined together plus the separator; the
            // field shows it without any '-'.
            locationBase = info.province+info.city+info.district+"-";
            locEdit.setText(locationBase.replaceAll("-", ""));
        }
        else{
            locEdit.setText("");
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow runs the unsaved-changes check instead of finishing directly.
                checkAppInitialized();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void checkAppInitialized(){
        if(receiverAddr==null){
            return;
        }
        // If anything differs, finishing waits for the dialog's confirm button; either way the
        // result is RESULT_CANCELED and carries receiverAddr as it stands.
        if(hasChanges()){
            final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.recevier_loc_unsave_tip));
            dialog.show();
            dialog.setConfirmClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    saveResult(true);
                    finish();
                }
            });
        }
        else{
            saveResult(true);
            finish();
        }
    }
    
    private void saveResult(boolean ifCancel){
        Intent data = new Intent();
        // receiverAddr may already hold edits written by readInputs or by the default switch, even
        // in a cancelled result.
        data.putExtra("addr_info", (Parcelable)receiverAddr);
        if(ifCancel){
            setResult(Activity.RESULT_CANCELED, data);
        }
        else{
            setResult(Activity.RESULT_OK, data);
        }
    }
    
    private void startVerifyPhoneActivity(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back_nor);
        if(addrMode==0){
            titleText.setText(getString(R.string.recevier_loc_add_title));
        }
        else{
            titleText.setText(getString(R.string.recevier_loc_edit_title));
        }
        saveText.setText(getString(R.string.recevier_loc_save_text));
        saveText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Inputs are written into receiverAddr before validation, so the typed values stay
                // in it even when validation fails.
                readInputs();
                if(!validateAddr(receiverAddr)){
                    return;
                }
                TaskExecutor.execute(new AsyncTask<Object, Object, ReceiverAddr>() {
                    @Override
                    protected ReceiverAddr doInBackground(Object... params) {
                        return saveAddr(params);
                    }
                    
                    @Override
                    protected void onPostExecute(ReceiverAddr vLocationInfo) {
                        onAddrSaved(vLocationInfo);
                    }
                    
                    protected ReceiverAddr saveAddr(Object... params) {
                        // Runs on a background thread; a null result is treated as a network
                        // failure.
                        ReceiverAddr result = SdkCore.getInstance().goodsOrderManager.saveAddress(receiverAddr);
                        return result;
                    }
                    
                    protected void onAddrSaved(ReceiverAddr vLocationInfo) {
                        if (vLocationInfo!=null) {
                            ToastUtil.showShortRes(R.string.recevier_loc_save_successful);
                            // The address returned by the server replaces the local one, so the
                            // caller receives it with RESULT_OK.
                            receiverAddr = vLocationInfo;
                            saveResult(false);
                            finish();
                        }
                        else{
                            // On failure the screen stays open so the user can try again.
                            ToastUtil.showShortRes(R.string.svr_network_err);
                        }
                    };
                });
            }
        });
    }
    
    private void readInputs(){
        String loc = locEdit.getText().toString().trim();
        String detail = detailEdit.getString().trim();
        String name = nameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        // Area and detail are joined with '-', so "AB" and "CD" become "AB-CD", and an empty area
        // gives "-CD".
        receiverAddr.location = loc+"-"+detail;
        receiverAddr.phoneNo = phone;
        receiverAddr.recipient = name;
    }
    
    private void bindListeners(){
        focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(v instanceof EditText){
                    EditText temp = (EditText)v;
                    String tempStr = temp.getText().toString().trim();
                    // Cursor placement uses the trimmed length, so when the text has trailing
                    // spaces the cursor lands before them.
                    if(hasFocus){
                        //光标移到末尾
                        temp.setSelection(tempStr.length() > 0 ? tempStr.length() : 0);
                    }
                    else{
                        //失去焦点且内容为空时清空
                        if(tempStr.length()==0) {
                            temp.setText("");
                        }
                    }
                }
            }
        };
        nameEdit.setOnFocusChangeListener(focusChangeListener);
        phoneEdit.setOnFocusChangeListener(focusChangeListener);
        locEdit.setOnFocusChangeListener(focusChangeListener);
        detailEdit.setOnFocusChangeListener(focusChangeListener);

        defaultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // The default flag goes straight into receiverAddr; hasChanges does not
                    // compare it, so toggling it alone never brings up the unsaved prompt.
                    receiverAddr.isDefaultLoc = 1;
                }
                else{
                    receiverAddr.isDefaultLoc = 0;
                }
            }
        });
        locUpdateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come sooner than locateInterval after the last accepted one are
                // ignored.
                if(canLocate()){
                    saveRunningTime();
                }
            }
        });
    }
    
    private void readIntent() {
        receiverAddr = (ReceiverAddr) getIntent().getParcelableExtra("addr_info");
        addrMode = getIntent().getIntExtra("addr_mode", 0);
        // A missing extra gives a new address with empty strings, so later reads of these fields
        // never meet null.
        if(receiverAddr==null){
            receiverAddr = new ReceiverAddr();
            receiverAddr.phoneNo = "";
            receiverAddr.location = "";
            receiverAddr.recipient = "";
        }
    }
    
    
    private void findViews(){
        nameEdit= (EditText)findViewById(R.id.receiver_name_edit);
        phoneEdit= (EditText)findViewById(R.id.contact_phone_edit);
        locEdit= (EditText)findViewById(R.id.contact_loc_edt);
        detailEdit= (EmojiconEditText)findViewById(R.id.receiver_detail_edit);
        defaultSwitch = (Switch)findViewById(R.id.default_loc_switch);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.header_title);
        saveText= (TextView) findViewById(R.id.header_function);
        locUpdateIcon= (ImageView) findViewById(R.id.loc_update_Iv);
    }
    
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
    
    
    /**
     * The checks run in order and show a toast for the first failure: a non-empty name, a phone
     * number that StringUtils.isMobile accepts, then a non-empty location and detail. The detail
     * is read from its own field because location holds area and detail joined.
     */
    private boolean validateAddr(ReceiverAddr receiverAddr){
        if(StringUtils.isEmpty(receiverAddr.recipient)){
            ToastUtil.showShort(getString(R.string.order_receiver_name_toast));
            return false;
        }
        if(!StringUtils.isMobile(receiverAddr.phoneNo)){
            ToastUtil.showLong(getString(R.string.account_phone_error));
            return false;
        }
        if(StringUtils.isEmpty(receiverAddr.location) ||StringUtils.isEmpty(detailEdit.getString().trim()) ){
            ToastUtil.showShort(getString(R.string.order_receiver_loc_toast));
            return false;
        }
        return true;
    }
    
    @Override
    public void finish() {
        super.finish();
    }
    
    private boolean hasChanges(){
        String name = nameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String loc = locEdit.getText().toString().trim();
        String detail = detailEdit.getText().toString().trim();
        // Builds the location the same way readInputs does, so the stored and current values
        // compare like for like.
        loc += "-"+detail;
        // A null stored field counts as unchanged. When the stored location is empty, the rebuilt
        // value is at least "-", so a new address always counts as changed.
        if((receiverAddr.recipient != null && !receiverAddr.recipient.equals(name))
                ||(receiverAddr.phoneNo != null && !receiverAddr.phoneNo.equals(phone))
                ||(receiverAddr.location != null && !receiverAddr.location.equals(loc))){
            return true;
        }
        return false;
    }
    private boolean canLocate() {
        long currentTime = System.currentTimeMillis();
        // Example: after a tap accepted at time T, a tap at T+10 s is rejected without moving
        // lastLocateTime, and a tap at T+31 s is accepted.
        if (currentTime - lastLocateTime > locateInterval) {
            lastLocateTime = currentTime;
            return true;
        } else
            return false;
    }
}
