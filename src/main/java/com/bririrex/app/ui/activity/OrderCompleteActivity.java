/*
 * Shows the confirmation for a submitted order: its code and the receiver's name, phone and
 * location, read from the "extra_order" parcelable. The commit button and the action bar's Up item
 * both leave through startVerifyPhoneActivity. That method opens the gold exchange web screen with
 * the current user's id, level, gold and coupon count, and clears activities above it in the task.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.goodsmgr.model.OrderInfo;
import com.bririrex.app.sdk.bz.goodsmgr.model.ReceiverAddr;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;

public class OrderCompleteActivity extends AbsActionbarActivity implements View.OnClickListener {
	
	private TextView commitBtn;
	private TextView serialCodeText,receiverNameText, receiverPhoneText, receiverLocText;
	private ActionBar actionBar;

	private OrderInfo orderInfo;
	
	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_complete);
		// The order must be read and the views found before checkAppInitialized fills the texts
		// from them.
		readOrderExtra();
		findViews();
		checkAppInitialized();
		bindClickListeners();
		onDeviceConfirmed();
	}
	
	
    private void onDeviceConfirmed() {

    	actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.order_completed_title));
    }
	
	
    private void bindClickListeners() {
    	commitBtn.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_commit_btn:
			startVerifyPhoneActivity();
			break;
		}
	}
	
	
	private void checkAppInitialized() {
    	// With no order the texts keep their layout defaults; with no address only the code is
    	// filled.
    	if(orderInfo!=null){
    		serialCodeText.setText(StringUtils.isEmpty(orderInfo.code)?"":orderInfo.code);
    		ReceiverAddr addr = orderInfo.receiverAddr;
    		if(addr!=null){
        		receiverNameText.setText(String.format(getString(R.string.order_receiver_name), addr.recipient));
        		receiverPhoneText.setText(StringUtils.isEmpty(addr.phoneNo)?"":addr.phoneNo);
        		// Both branches format the location the same way, except that hyphens are stripped
        		// when present.
        		if(addr.location.contains("-")){
        			receiverLocText.setText(String.format(getString(R.string.order_loc), addr.location.replaceAll("-","")));
        		}else{
            		receiverLocText.setText(String.format(getString(R.string.order_loc), addr.location));
        		}
    		}
    	}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
    			// Up does not simply finish this screen; it goes back through the web shop screen
    			// like the commit button does.
    			startVerifyPhoneActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    private void startVerifyPhoneActivity() {
			Intent addIntent = new Intent(this, GoldWebActivity.class);
    	    
    	    addIntent.putExtra("web_url", ServerUrls.BASE_URL+"/appweb/shopping/index.html");
    	    addIntent.putExtra("title", getString(R.string.gold_exchange_text));
    	    addIntent.putExtra("isCanGoBack", true);  
    	    // Depends on a logged-in user, since the user's fields are read directly.
    	    User u = SdkCore.getInstance().userMgr.getCurrentUser();
    	    addIntent.putExtra("userId", u.id);
    	    addIntent.putExtra("level", u.grade.level);
    	    addIntent.putExtra("gold", u.grade.gold);
    	    addIntent.putExtra("coupon", u.couponNum);	
    		addIntent.putExtra("extra_jumpInto_main", true);
    	    
    	    // With CLEAR_TOP, if the web screen is already in the task, the activities above it
    	    // (this screen and the checkout) are finished.
    	    addIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(addIntent);
    }
    
	private void findViews(){
		serialCodeText = (TextView) findViewById(R.id.order_serialcode);
		receiverNameText = (TextView) findViewById(R.id.receiver_name);
		receiverPhoneText = (TextView) findViewById(R.id.receiver_phone);
		receiverLocText = (TextView) findViewById(R.id.receiver_loc);
		commitBtn = (TextView) findViewById(R.id.order_commit_btn);
	}
	

	private void readOrderExtra() {
		orderInfo = getIntent().getParcelableExtra("extra_order");		
	}

}
