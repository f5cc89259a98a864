/*
 * Lets the user edit their real-name verification details (name, ID card number, bank card number
 * and bank name) and saves them through the account service. The record arrives as a parcelable
 * extra and is copied into the four fields. Typing a bank card number longer than ten characters
 * starts a background lookup that fills in the bank name. Saving copies the fields back into the
 * record, validates them and submits it in the background. On success the updated record goes back
 * to the caller in the result intent and the screen closes.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.usermgr.model.account.BankCardInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.SecrecyInfo;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.helper.FormValidator;
import com.bririrex.app.ui.helper.ToastUtil;

/**
 * 
 * 修改实名认证信息界面
 *
 */
public class UserAdvandInfoEditActivity extends AbsActionbarActivity implements View.OnClickListener{
	private EditText nameEdit, idCardEdit, bankCardEdit, bankInfoEdit;
	private View  saveButton;
	private ProgressBar progressBar;
	private SecrecyInfo secrecyInfo;
	private BankCardInfo bankCardInfo;
	private AccountService accountService;
	/**
	 * Set while a bank lookup is running, so that further keystrokes do not start a second one.
	 */
	private boolean querying;
	/**
	 * Set once a lookup has filled in the bank name, so that later keystrokes do not query again.
	 * It is cleared when the card prefix or length changes.
	 */
	private boolean bankInfoFetched;
	private View.OnFocusChangeListener focusListener;
	private ActionBar actionBar;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_advand_info_activity);

		accountService = AppLib.getInstance().userMgr;
		// Order matters: the record must exist before the fields are filled, and the views must be
		// bound before anything touches them. Fields are filled before the text watcher is
		// attached, so loading a stored card number does not trigger a bank lookup.
		onDeviceConfirmed();
		startVerifyPhoneActivity();
		checkAppInitialized();
		saveRunningTime();

    }

	private void onDeviceConfirmed() {
		try {
			// A missing or unreadable extra is only logged, and an empty SecrecyInfo takes its
			// place, so later code can rely on secrecyInfo being non-null.
			secrecyInfo = (SecrecyInfo) getIntent().getParcelableExtra("advand_info_bundle");
		}catch (Exception e) {
			Logger.e("UserAdvandInfoEditActivity", e.toString());
		}
		if(secrecyInfo == null)
			secrecyInfo = new SecrecyInfo();
		bankCardInfo = new BankCardInfo(secrecyInfo.bankCardNo);
	}
	
	private void saveRunningTime(){
	    // One shared listener for all four fields. On focus it puts the cursor at the length of
	    // the trimmed text, which is the end unless there is trailing whitespace. On blur it
	    // clears a field that holds only whitespace, e.g. "  " becomes "".
	    focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(v instanceof EditText){
                    EditText edit = (EditText) v;
                    String text = edit.getText().toString().trim();
                    if(hasFocus){
                        edit.setSelection(text.length() > 0 ? text.length() : 0);
                    }else{
                        if(text.length() == 0)
                            edit.setText("");
                    }
                }
            }
        };
        // 银行卡号超过10位时查询所属银行
        bankCardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An edit starting within the first four characters changes the card prefix, so an
                // earlier bank match no longer holds and a new lookup is allowed.
                if (start < 4) {
                    bankInfoFetched = false;
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // For example, typing the eleventh digit starts a lookup. Deleting back to ten or
                // fewer characters clears the fetched flag so that the next long number is looked
                // up again.
                if (s.length() > 10){
                    queryBankInfo(s.toString(), false);
                }else {
                    bankInfoFetched = false;
                }
            }
        });
        nameEdit.setOnFocusChangeListener(focusListener);
        idCardEdit.setOnFocusChangeListener(focusListener);
        bankCardEdit.setOnFocusChangeListener(focusListener);
        bankInfoEdit.setOnFocusChangeListener(focusListener);
        saveButton.setOnClickListener(this);
    }
	
	/**
	 * 刷新UI，显示存储信息
	 */
	private void checkAppInitialized() {
		if(secrecyInfo != null){
			// Empty or null values are shown as "" so no placeholder text from a null field
			// reaches the view.
			nameEdit.setText(StringUtils.isEmpty(secrecyInfo.realName) ? "" : secrecyInfo.realName);
			idCardEdit.setText(StringUtils.isEmpty(secrecyInfo.idCardNo) ? "" : secrecyInfo.idCardNo);
			bankCardEdit.setText(StringUtils.isEmpty(secrecyInfo.bankCardNo) ? "" : secrecyInfo.bankCardNo);
			bankInfoEdit.setText(StringUtils.isEmpty(secrecyInfo.bankInfo) ? "" : secrecyInfo.bankInfo);
		}else{
			nameEdit.setText("");
			idCardEdit.setText("");
			bankCardEdit.setText("");
			bankInfoEdit.setText("");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void startVerifyPhoneActivity() {
		
		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.edit_user_advand_info_title);
		nameEdit = (EditText) findViewById(R.id.name_ev);
		idCardEdit = (EditText) findViewById(R.id.id_card_ev);
		bankCardEdit = (EditText) findViewById(R.id.bank_card_ev);
		bankInfoEdit = (EditText) findViewById(R.id.bank_info_ev);
		saveButton = findViewById(R.id.save_btn);

		progressBar = (ProgressBar) findViewById(R.id.wait_progress);
		// The in-layout save button is hidden. Saving goes through the action-bar save item,
		// although the click listener is still attached.
		saveButton.setVisibility(View.GONE);
	}
	/**
	 * 检验输入信息是否符合逻辑
	 */
	private boolean validateInput(){
		boolean ret = false;
		String name = nameEdit.getText().toString();
		String idCard = idCardEdit.getText().toString();
		String bankCard = bankCardEdit.getText().toString();
		String bankInfo = bankInfoEdit.getText().toString();
		// Checks stop at the first failure and show only that message. Emptiness is checked for
		// all four fields before the ID card format and the Luhn checksum of the bank card.
		if(StringUtils.isEmpty(name))
			ToastUtil.showLongRes(R.string.edit_user_advand_name_hint);
		else if(StringUtils.isEmpty(idCard))
			ToastUtil.showLongRes(R.string.edit_user_advand_id_card_hint);
		else if(StringUtils.isEmpty(bankCard))
			ToastUtil.showLongRes(R.string.edit_user_advand_bank_num_hint);
		else if(StringUtils.isEmpty(bankInfo))
			ToastUtil.showLongRes(R.string.edit_user_advand_bank_bank_info_check);
		else if(!FormValidator.isValidIdCard(idCard))
			ToastUtil.showLongRes(R.string.please_input_correct_identifyNum);
		else if(!FormValidator.isValidLuhn(bankCard))
			ToastUtil.showLongRes(R.string.please_input_correct_bank_no);
		else
			ret = true;
		return ret;
	}
	
	private void finishWithResult(boolean cancel){
		Intent intent = getIntent();
		// Puts the current record back under the same key it was read from. This only sets the
		// result, so callers must call finish() themselves.
		intent.putExtra("advand_info_bundle", (Parcelable) secrecyInfo);
		setResult(cancel?RESULT_CANCELED:RESULT_OK, intent);
	}
    
    @Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_btn:
			saveAndSubmit();

			break;
		default:
			break;
		}
	}
	
	private void saveAndSubmit(){
        // The record is updated before validation, so an invalid attempt still leaves the edited
        // values in secrecyInfo, and those values are returned if the user then navigates up.
        secrecyInfo.realName = nameEdit.getText().toString();
        secrecyInfo.idCardNo = idCardEdit.getText().toString();
        secrecyInfo.bankCardNo = bankCardEdit.getText().toString();
        secrecyInfo.bankInfo = bankInfoEdit.getText().toString();
        if(validateInput()){
			submitInfo();
        }
    }
	
	private void queryBankInfo(final String cardNum, final boolean toSubmit){
	    // A lookup starts only for a non-empty number when none is in flight and no bank name has
	    // been fetched yet. Otherwise the call does nothing, including the submit when toSubmit is
	    // true.
	    if (!StringUtils.isEmpty(cardNum) && !querying && !bankInfoFetched){
	        querying = true;
            if (toSubmit){
                progressBar.setVisibility(View.VISIBLE);
            }
            final AsyncTask<Object, ?, BankCardInfo> task = new AsyncTask<Object, Long, BankCardInfo>(){
                @Override
                protected BankCardInfo doInBackground(Object... params) {
                	return AppLib.getInstance().userMgr.queryBankCard(cardNum);
                }
                @Override
                protected void onPostExecute(BankCardInfo bankCard) {
					applyBankCard(bankCard);
                }

                private void applyBankCard(BankCardInfo bankCard) {
                    // Cleared on every completion. A null result leaves bankInfoFetched false, so
                    // the next text change queries again.
                    querying = false;
                    if (bankCard != null){
                        secrecyInfo.bankInfo = bankCard.getBankName();
                        bankInfoEdit.setText(StringUtils.isEmpty(secrecyInfo.bankInfo) ? "" : secrecyInfo.bankInfo);
                        bankInfoFetched = true;
                    }
                    // With toSubmit set, the submit waits for the lookup, so the record carries
                    // whatever bank name was found.
                    if (toSubmit){
                        submitInfo();
                    }
                }
            };
            TaskExecutor.execute(task);
        }
    }
	
	private void submitInfo() {
		progressBar.setVisibility(View.VISIBLE);
		final AsyncTask<Object, ?, Integer> task = new AsyncTask<Object, Long, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				return AppLib.getInstance().userMgr
						.updateSecrecyInfo(secrecyInfo);

			}

			@Override
			protected void onPostExecute(Integer result) {
				setSubmitInfoResult(result);
			}

			private void setSubmitInfoResult(Integer result) {
				progressBar.setVisibility(View.GONE);
				// Zero from updateSecrecyInfo means success. Any other value keeps the screen open
				// with a failure toast.
				if (result.intValue() != 0) {
					ToastUtil.showLongRes(R.string.comm_msg_save_failed);
				} else {
					finishWithResult(false);
					finish();
				}
			}
		};
		TaskExecutor.execute(task);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.menu_save, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Navigating up returns RESULT_CANCELED but still attaches the current record.
	            finishWithResult(true);
	            finish();
	            break;
		    case R.id.action_save_btn:
		    	saveAndSubmit();
		        break;
		 
		    default:
		        ret = super.onOptionsItemSelected(item);
		        break;
	    }
	 
	    return ret;
	}
}
