/*
 * Collects free-text feedback and submits it through the SDK feedback service, optionally with
 * logs attached. onCreate binds the views and calls onDeviceConfirmed, which wires a text watcher
 * that restyles the commit button and one shared click listener for the log toggle and the commit
 * button. The log choice is stored as a Boolean in the icon's tag and read later by
 * saveRunningTime. On commit, saveRunningTime hides the keyboard and rejects blank text. It then
 * calls either sendFeedback (log upload with a callback) or submitFeedback (login gate, then an
 * AsyncTask).
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;

public class SlideFeedbackActivity extends AbsActionbarActivity{
	private TextView commitButton;
	/**
	 * Its tag holds the Boolean log choice. onCreate sets it to false before any click or submit
	 * reads it, because casting a null tag to boolean throws.
	 */
	private ImageView logCheckIcon;
	private EmojiconEditText contentEdit;
	private TextView logCheckText;
	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed when the screen opens; checkAppInitialized hides it again
		// before a submit.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		getSupportActionBar().setTitle(R.string.activity_title_feedback);
		setContentView(R.layout.slide_activity_feedback_layout);
		enableGestures(true);
		contentEdit = (EmojiconEditText) findViewById(R.id.content_edit_area_edit);
		logCheckIcon = (ImageView) findViewById(R.id.log_check_btn);
		logCheckText = (TextView) findViewById(R.id.log_check_text);
		commitButton = (TextView) findViewById(R.id.commit_btn);
		logCheckIcon.setTag(false);
		onDeviceConfirmed();
	}
	
	/**
	 * 设置输入框监听、日志勾选及提交按钮的点击事件
	 */
	private void onDeviceConfirmed() {
		contentEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the button's look changes here; it stays clickable when empty, and
				// saveRunningTime does the real blank check.
				if(s.length() > 0) {
					commitButton.setBackgroundResource(R.drawable.feedback_sel_commit_btn);
					commitButton.setTextColor(getResources().getColor(R.color.comm_text_color_white));
				} else {
					commitButton.setBackgroundResource(R.drawable.feedback_commit_btn_disenable);
					commitButton.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
				}
			}
		});
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.log_check_layout:
					// Each tap flips the tag between true and false, and the icon and text colour
					// follow the new value.
					if((boolean)logCheckIcon.getTag()){
						logCheckIcon.setTag(false);
						logCheckIcon.setImageResource(R.drawable.feedback_log_check_off);
						logCheckText.setTextColor(getResources().getColor(R.color.comm_edit_hint_color));
					}else {
						logCheckIcon.setTag(true);
						logCheckIcon.setImageResource(R.drawable.feedback_log_check_on);
						logCheckText.setTextColor(getResources().getColor(R.color.comm_text_color_black));
					}
					
					break;
				case R.id.commit_btn:
					saveRunningTime();
					break;
				default:
					break;
				}
			}
		};
		// The overseas build hides the whole log row, and saveRunningTime then forces log
		// submission on instead of reading the tag.
		if(GlobalConfig.overseas){
			findViewById(R.id.ly_log_check_total).setVisibility(View.GONE);
		}else{
			findViewById(R.id.ly_log_check_total).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.log_check_layout).setOnClickListener(clickListener);
		commitButton.setOnClickListener(clickListener);

	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false; // 不需要连接摄像头
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 校验输入内容并提交反馈
	 */
	private void saveRunningTime(){
		checkAppInitialized();
		String content = contentEdit.getString();
		// Whitespace is stripped first, so input made only of spaces or newlines counts as empty
		// and shows the blank-input toast.
		if(StringUtils.isEmpty(StringUtils.removeWhitespace(content))) {
			// 输入内容不可以为空
			ToastUtil.showShortRes(R.string.comm_msg_input_cannot_blank);
		} else {
			// Overseas gives true regardless of the tag. Otherwise the tag decides; for example,
			// an unticked box gives false and leads to submitFeedback.
			boolean submitLogFile = GlobalConfig.overseas;
			if(!GlobalConfig.overseas){
				submitLogFile = (boolean) logCheckIcon.getTag();
			}
			Logger.info("SlideFeedbackActivity", "isSubmitLogFile = " + submitLogFile);
			// The log path needs both a current user and logs wanted. Anything else goes to
			// submitFeedback, which passes through LoginGate first.
			if (SdkCore.getInstance().userMgr.getCurrentUser() != null && submitLogFile == true) {
				sendFeedback(content, new ResultCallback() {
					// The dialog reference is shared by the callback methods. The null check
					// before dismissing keeps a dialog that was never created, or was already
					// closed, from being dismissed.
					LoadingDialog progressDialog = null;
					@Override
					public void onSuccess(Object data) {
						progressDialog = LoadingDialog.create(SlideFeedbackActivity.this, getResources().getString(R.string.user_feedback_submitting));
						// The log upload path is given a timeout of 40, while the plain path uses
						// 10.
						progressDialog.setTimeout(40);
					}

					@Override
					public void onStart(Object data) {
						
					}

					@Override
					public void onError(Object data, Exception e) {
						
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						ToastUtil.showShortRes(R.string.user_feedback_failed);
					}

					@Override
					public void onFinish(Object data) {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						// 显示“提交成功”
						ToastUtil.showShortRes(R.string.user_feedback_ok);
						// The screen closes only after the success toast, so the message is still
						// shown.
						finish();
					}
				});
			} else {
				//直接执行发送
				submitFeedback(content);
			}
		}
	}
	
	
	/**
	 * 提交反馈
	 * @param content 反馈内容
	 */
	public void submitFeedback(final String content) {
		// 先登录
		LoginGate.requireLogin(this, new LoginGate.LoginCallback() {
			@Override
			public void onResult(boolean logined) {
				// onPreExecute shows the dialog on the UI thread, doInBackground calls the service
				// off it, and onPostExecute dismisses the dialog and reports the result.
				TaskExecutor.execute(new AsyncTask<Void, Void, Integer>() {
					LoadingDialog progressDialog = null;
					@Override
					protected Integer doInBackground(Void... params) {
						return SdkCore.getInstance().feedbackService.submitFeedback(content);
					}

					@Override
					protected void onPreExecute() {
						progressDialog = LoadingDialog.create(SlideFeedbackActivity.this, getResources().getString(R.string.user_feedback_submitting));
						progressDialog.setTimeout(10);
					}

					@Override
					protected void onPostExecute(Integer result) {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						// Zero means success: a toast, then finish. Any other value shows the
						// failure toast and keeps the screen open with the text intact, so the
						// user can retry.
						if (result == 0) {
							// 显示“提交成功”
							ToastUtil.showShortRes(R.string.user_feedback_ok);
							finish();
						} else {
							// 显示“提交失败”
							ToastUtil.showShortRes(R.string.user_feedback_failed);
						}
					}


				});

			}
		});
	}
	
	public void sendFeedback(final String content, final ResultCallback resultCallback) {
		// Hands the text and callback straight to the SDK; the callback built in saveRunningTime
		// drives the dialog and the toasts.
		SdkCore.getInstance().feedbackService.submitFeedbackWithLogs(content,resultCallback);

	}
	
	/**
	 * 隐藏软键盘
	 */
	private void checkAppInitialized(){
		// Flag 0 requests a plain hide with no extra conditions.
		inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
