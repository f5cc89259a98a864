/*
 * Turns messages from the SDK managers into user feedback: toasts, dialogs, activity launches and
 * a few background SDK calls. The constructor takes each manager from the SdkCore singleton and
 * then subscribes this object to a fixed set of message ids, so every such message reaches
 * onMessage. onMessage switches on the id, builds an optional toast text and hands dialog work to
 * helpers that post it to the application's main handler or the current activity's UI thread.
 * Incoming call requests pile up in a shared list; one answer dialog accepts or rejects them all
 * at once and empties the list when it closes.
 */
package com.bririrex.app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririrex.app.sdk.GlobalMsgID;
import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.alarm.manager.AlarmManager;
import com.bririrex.app.sdk.bz.alarm.model.Alarm;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.devicehandler.DeviceStateUtil;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.live.msg.event.LiveVideoService;
import com.bririrex.app.sdk.bz.policy.PolicyHolder;
import com.bririrex.app.sdk.bz.policy.model.PolicyInfo;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.bz.track.service.TrackService;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.vod.model.CallRequestMsg;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.ui.activity.PolicyWebActivity;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.CameraAlarmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.ShareStopDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Registered as a MsgListener with several managers. It keeps the dialogs it shows in fields so
 * that a repeat message can find and reuse them.
 */
public class UiMsgHandler implements MsgListener{
	/**
	 * Context used to inflate layouts, read strings and resources, and start the keep-alive
	 * service and the share-stop dialog.
	 */
	private Context context;
	
	private PhoneManager phoneManager;
	private LiveVideoService liveVideoService;
	private MediaCacheManager mediaCacheManager;
	private DeviceManager deviceService;
	private AlarmManager alarmManager;
	private TrackService trackService;
	private VPushService pushService;
	private AccountService userService;
	/**
	 * Kept so showWifiUselessDialog can tell that its dialog is already on screen and skip
	 * building a second one.
	 */
	private TwoButtonDialog wifiUselessDialog;

	/**
	 * Created once, on first use, by showDialogView and reused for every later call request. Its
	 * dismiss also empties callRequests.
	 */
	private BaseDialog callDialog;
	private View dialogView;
	/**
	 * Passed to CallRequestDialog.showFor each time the call dialog is shown.
	 */
	private int dialogTimeout = 15;
	private CircleNetworkImageView requesterHeadImg;
    private EmojiconTextView requesterNickname;
    private ImageView agreeView, rejectView;
    /**
     * Filled by onMessage and walked by the background answer and reject tasks. A
     * CopyOnWriteArrayList lets those loops iterate while new requests are added. Each loop walks
     * the snapshot that existed when it started.
     */
    private List<CallRequestMsg> callRequests = new CopyOnWriteArrayList<CallRequestMsg>();
    /**
     * Held only while an answer or reject task is being launched, not while it runs.
     */
    private Object callRequestLock = new Object();
	
	/**
	 * The managers must be assigned before registerMessageHandlers runs, because it calls register
	 * on them right away.
	 */
	public UiMsgHandler(Context context) {
		this.context = context;
		phoneManager = SdkCore.getInstance().phoneMgr;
		liveVideoService = SdkCore.getInstance().liveMgr;
		mediaCacheManager = SdkCore.getInstance().mediaCacheManager;
		deviceService = SdkCore.getInstance().deviceMgr;
	    alarmManager = SdkCore.getInstance().alarmMgr;
		trackService = SdkCore.getInstance().trackService;
		pushService = SdkCore.getInstance().pushMgr;
		userService = SdkCore.getInstance().userMgr;
		// Subscribes here, so building this object is enough to start receiving messages. There is
		// no matching unregister in this class.
		registerMessageHandlers();
	}
	
	private void registerMessageHandlers(){
		phoneManager.register(132097, this);
		phoneManager.register(132353, this);
		deviceService.register(263170, this);
		deviceService.register(263171, this);
		deviceService.register(1114114, this);
		deviceService.register(262146, this);
		deviceService.register(17825811, this);
		deviceService.register(17825813, this);
		alarmManager.register(328193, this);
		trackService.register(720897, this);
		pushService.register(917507, this);
		pushService.register(917509, this);
		deviceService.register(GlobalMsgID.PARKING_LOCAL_ALARM_SHOW_DLG, this);

		// vodService can be null. In that case neither of the two call-related ids is registered,
		// and call requests never reach this handler.
		if (SdkCore.getInstance().vodService != null){
			Logger.info("UiMsgHandler", "AppLib.getInstance().vodService.register(GlobalMsgID.VOD_CALL_REQUEST, this);");
			SdkCore.getInstance().vodService.register(GlobalMsgID.VOD_CALL_REQUEST, this);
			SdkCore.getInstance().vodService.register(1114122, this);
		}
		userService.register(GlobalMsgID.USER_UNAUTHOR_POLICY, this);
		// The keep-alive service holds the session of the camera that has become the active
		// device; it stops itself when that camera drops, and starts again with the next one.
		// (device state listeners hear a connect as onFailure, a drop as onSuccess)
		deviceService.addDeviceStateListener(new CommandCallback() {
			@Override
			public void onSuccess(Device device) {
			}

			@Override
			public void onFailure(Device device) {
				// Starting an Android service that is already running sends it another start
				// command instead of creating a second instance, so repeated callbacks are
				// harmless here.
				context.startService(new Intent(context, ShakeHandsService.class));
			}
		});
	}
	
	@Override
	public boolean onMessage(int msgType, final Object msg) {
		// Stays empty unless a case sets it, and an empty value means no toast is shown.
		String showMsg = "";
		switch (msgType) {
		case 132097:
			// Wi-Fi connected, rear camera networks are not announced
			showMsg = String.format(getString(R.string.wifi_connetected), msg);
			// The suffix is tested on the whole formatted text, not on msg alone. A match clears
			// showMsg, so that network produces no toast.
			if(showMsg.endsWith("_ddp_rear"))
				showMsg = "";
			break;
		// Posted to the main handler because showWifiUselessDialog builds a dialog on the current
		// activity.
		case 132353:
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					showWifiUselessDialog();
				}
			});
			break;
		// msg is cast to Boolean and unboxed, so true shows the success text and false shows the
		// failure text.
		case 262146:
			// camera pairing result
			if ((Boolean) msg) {
				showMsg = getString(R.string.setting_msg_camera_match_pair_success);
			} else {
				showMsg = getString(R.string.setting_msg_camera_match_pair_fail);
			}
			break;
		case 263170:
            showSingleButtonDialog(getString(R.string.storage_msg_dev_sdcard_format_fail));
			break;
		// Only the model name "BelteTix Mini3" gets the alternate text. Any other model, or no
		// connected device, gets the default text.
		case 263171:
			// The null check on the connected device runs first, so getModelName is never called
			// without a device.
			if (deviceService.getCurConnectDev() != null &&
					DeviceUtils.getModelName(deviceService.getCurConnectDev()).equals("BelteTix Mini3")) {
				// showSingleButtonDialog posts its work itself, so it is safe to call from here
				// without posting first.
				showSingleButtonDialog(getString(R.string.storage_msg_dev_sdcard_format_and_reset_ok_emmc));
			} else
                showSingleButtonDialog(getString(R.string.storage_msg_dev_sdcard_format_and_reset_ok));
			break;
		case 720897:
			break;
		case 1114114:
			Device sharingDev = (Device) msg;
			// The access dialog opens only while the device's vodDevice reports it is not sharing.
			if (!sharingDev.vodDevice.isSharing()) {
				showCameraAccessDialog(sharingDev);
			}
			break;
		case 328193:
			Alarm alarm = (Alarm) msg;
			// Only state 1 produces a toast. Every other alarm state is ignored.
			if(alarm.state == 1){
				showMsg = getString(R.string.storage_msg_arrive_doorsill_hint);
			}
			break;
		case 17825811:
			// ask once per connected device whether track data may be collected
			if(deviceService.getCurConnectDev().supportGps==true 
					&& DeviceStateUtil.isAnyFlagSet(null)
					&& SdkCore.getInstance().dataMgr.isTrackCollectAllowed() == false
					&& GlobalConfig.collectTipShown==false){
				// All four earlier conditions must hold first. Because collectTipShown is set
				// inside showTrackDataPrompt, the prompt appears at most once while that flag
				// stays false.
				if (GlobalConfig.isOnroadSupported()) {
					getMainHandler().post(new Runnable() {
						@Override		
						public void run() {
							showTrackDataPrompt();
						}
					});
				}
			}
			break;
		case 917507:
			Logger.debug("UiMsgHandler", "PUSH_MSG_NEW_CAMERA_ALARM");
			Logger.info("UiMsgHandler", "PUSH_MSG_NEW_CAMERA_ALARM msg = " + "");
			// The task is brought to the front only for a non-null message with pushType 1 while
			// the app reports being in the background. The dialog below is posted in every case.
			if(msg != null && ((VPushMsg)msg).pushType == 1){
				if(SdkCore.getInstance().phoneMgr.statusMgr.isBackground()){
					try {
						Logger.info("UiMsgHandler", "moveTaskToFront");
						// Any exception here, including one caused by a null currentActivity, is
						// caught and logged, and then the dialog is still posted.
						ActivityManager activityManager = (ActivityManager) VApplication.getInstance().currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
						activityManager.moveTaskToFront(VApplication.getInstance().currentActivity.getTaskId(), 0x0001);
					} catch (Exception e) {
						Logger.error("UiMsgHandler", e.toString());
					}
				}
			}
			showPushMsgDialog((VPushMsg)msg);
			break;
		case 917509:
			// PUSH_MSG_DEVICE_AUTHORITY_CHANGE
			final VPushMsg pushMsg = (VPushMsg)msg;
			// This runs on the caller's thread. The user data sync is started only for a current
			// user whose isLogon is true, and it runs on the thread pool.
			showDeviceAuthorityDialog(pushMsg);
			final User user = SdkCore.getInstance().userMgr.getCurrentUser();
			if(user != null && user.isLogon){
				ThreadPoolManager.submitTask(new NamedTask("PUSH_MSG_DEVICE_AUTHORITY_CHANGE") {
					@Override
					public void execute() {
						SdkCore.getInstance().vodService.syncUserDataAsync(user);
					}
				});
			}
			break;
        // These two ids carry a VPushMsg and share the single-message alarm dialog.
        case 17825814:
        case 17825815:
            Logger.debug("UiMsgHandler", "SIM_EVENT_UCPAAS_ACTIVITE or SIM_EVENT_CHANGE");
			showPushMsgDialog((VPushMsg) msg);
            break;
        case GlobalMsgID.PARKING_LOCAL_ALARM_SHOW_DLG:
            Logger.debug("UiMsgHandler", "GlobalMsgID.PARKING_LOCAL_ALARM_SHOW_DLG");
            // msg is the whole list, and it is shown after a delay inside showDelayedPushList.
            showDelayedPushList((List<VPushMsg>) msg);
			break;
        case GlobalMsgID.USER_UNAUTHOR_POLICY: {
            Logger.info("UiMsgHandler", "case GlobalMsgID.USER_UNAUTHOR_POLICY，　VApplication.getApplication().curActivity　= " + VApplication.getInstance().currentActivity);
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The check runs on the main thread when the runnable executes, so the terms
                    // page is not opened again on top of itself.
                    if (VApplication.getInstance().currentActivity instanceof PolicyWebActivity) {
                        Logger.error("UiMsgHandler", "is In PolicyWebActivity");
                    } else {
                        // A cached policy lets the terms page open at once. Without one, the terms
                        // are fetched first.
                        PolicyInfo policy = PolicyHolder.getCurrentPolicy();
                        final User user = (User) msg;

                        if (policy != null) {
                            Activity activity = VApplication.getInstance().currentActivity;
                            Intent intent = new Intent(activity, PolicyWebActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("web_url", policy.termsLink);
                            intent.putExtra("title", getString(R.string.about_btn_treaty_text));
                            intent.putExtra("from_logon_activity", true);
                            // True when a user is present and its authType is not -1, that is, a
                            // login that was not marked with -1.
                            intent.putExtra("is_logon_from_third_platform", (user != null && user.authType != -1));
                            intent.putExtra("is_need_delect_data_if_not_accept", true);
                            intent.putExtra("last_logon_user", (Parcelable) user);
                            if (user != null && user instanceof User) {
                                intent.putExtra("last_logon_user_uid", user.uid);
                                intent.putExtra("last_logon_user_authtype", user.authType);
                            }

                            activity.startActivity(intent);
                        } else {
                            // no policy cached yet: fetch the terms first
                            new BackgroundTask() {

                                @Override
                                protected Object doInBackground(Object param) {
                                    return fetchTerms(param);
                                }

                                @Override
                                protected void onPostExecute(Object result) {
                                    showTermsResult((Integer) result);
                                }

                                // Returns the status code from userMgr.fetchTerms. showTermsResult
                                // treats 0 as success.
                                protected Integer fetchTerms(Object param) {
                                    return SdkCore.getInstance().userMgr.fetchTerms();
                                }

                                protected void showTermsResult(Integer result) {
                                    // A result of 0 opens the page with the policy cached after
                                    // the fetch. Any other value shows the network error toast.
                                    // The extras match the logon branch, except that the source
                                    // flag is "from_regist_activity".
                                    if (result == 0) {
                                        Activity activity = VApplication.getInstance().currentActivity;
                                        Intent intent = new Intent(activity, PolicyWebActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("web_url", PolicyHolder.getCurrentPolicy().termsLink);
                                        intent.putExtra("title", getString(R.string.about_btn_treaty_text));
                                        intent.putExtra("from_regist_activity", true);
                                        intent.putExtra("is_need_delect_data_if_not_accept", true);
                                        intent.putExtra("last_logon_user", (Parcelable) user);
                                        if (user != null && user instanceof User) {
                                            intent.putExtra("last_logon_user_uid", user.uid);
                                            intent.putExtra("last_logon_user_authtype", user.authType);
                                        }
                                        activity.startActivity(intent);
                                    } else {
                                        ToastUtil.showLongRes(R.string.svr_network_err);
                                    }
                                }
                            };
                        }
                    }
                }
            });
            break;
        }
		case GlobalMsgID.VOD_CALL_REQUEST:
			// VOD_CALL_REQUEST
			callRequests.add((CallRequestMsg)msg);
			// The request is queued before the dialog check, so a request arriving while the
			// dialog is open is not shown on its own. It is answered with the rest by the next
			// accept or reject. For example, requests A then B give a dialog for A, and one tap
			// answers both A and B.
			Logger.info("UiMsgHandler", "GlobalMsgID.VOD_CALL_REQUEST");
			// A new dialog view is built only when none is showing. showCallRequestDialog must run
			// before showDialogView because it creates the dialogView that showDialogView
			// displays.
			if (callDialog == null || !callDialog.isShowing()) {
				showCallRequestDialog((CallRequestMsg)msg);
				showDialogView(dialogView);
			}
			return false;
		case 1114122:
			// Closing the dialog goes through CallRequestDialog.dismiss, which also drops every
			// queued request.
			if (callDialog != null && callDialog.isShowing()) {
				callDialog.dismiss();
			}
			return false;
		case 17825813:
			showWifiStateChangeDialog((String) msg);
			break;
		default:
			break;
		}

		// Shown from whatever thread delivered the message.
		if(!StringUtils.isEmpty(showMsg))
			ToastUtil.showShort(showMsg);
		return false;
	}
	
	/**
	 * Builds a fresh view for every new dialog and rebinds the view fields, so the listeners below
	 * always act on the current view. Only the first request of a batch sets the name and avatar.
	 */
	private void showCallRequestDialog(CallRequestMsg callRequestMsg) {
		dialogView =  View.inflate(context, R.layout.vod_answer_dialog_layout, null);
		requesterHeadImg = (CircleNetworkImageView) dialogView.findViewById(R.id.requester_head_img);
		requesterNickname = (EmojiconTextView) dialogView.findViewById(R.id.requester_nickname_tv);
		agreeView = (ImageView) dialogView.findViewById(R.id.yes_iv);
		rejectView = (ImageView) dialogView.findViewById(R.id.no_iv);
		
		final CallRequestMsg msg = callRequestMsg;
		//查询并显示请求者基本信息
		TaskExecutor.runTask(new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return loadRequester(params);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				showRequesterCover((User) result);
			}
			
			// If fetchUserInfo throws, the result becomes null, and the avatar keeps whatever the
			// layout shows by default.
			protected User loadRequester(Object[] params) {
				User user = new User();
				user.id = msg.userid;
				
				try {
					user = SdkCore.getInstance().userMgr.fetchUserInfo(user);
					
				} catch (Exception e) {
					user = null;
					e.printStackTrace();
				}
				return user;
			}
			
			protected void showRequesterCover(User user) {
				if (user != null)
					requesterHeadImg.setImageUrl(ImageUrlUtils.getDefaultImgUrl(user.coverPath));
			}			
		});
		
		// The nickname comes straight from the message, so it appears before the background lookup
		// finishes.
		requesterNickname.setString(msg.nick);
		
		agreeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(android.view.View v) {
					Logger.info("UiMsgHandler", "onClick agreeView");
					
					// The lock covers only the launch of the task. The loop itself runs later on a
					// background thread.
					synchronized (callRequestLock) {
						TaskExecutor.runTask(new AsyncTask() {
							@Override
							protected Object doInBackground(Object[] params) {
								return answerAll(params);
							}
							
							@Override
							protected void onPostExecute(Object result) {
								onAnswered((Integer) result);
							}
							
							// 0 as soon as any request was answered successfully
							protected Integer answerAll(Object[] params) {
								// Starts at 2 and becomes 0 as soon as any respondCall returns 0,
								// and later failures cannot undo that. For example, results 1, 0,
								// 3 give 0, while all non-zero results give 2. An empty list also
								// gives 2.
								int success = 2; 
								for (CallRequestMsg request : callRequests) {
									success = SdkCore.getInstance().vodService.respondCall(request, true) == 0 ? 0 : success;
								}
								return success;
							}
							
							protected void onAnswered(Integer result) {
								if (result != 0) {

									ToastUtil.showLongRes(R.string.comm_msg_set_failed);
								}
								// Dismissing here clears callRequests through CallRequestDialog,
								// ending this batch whether or not it succeeded.
								callDialog.dismiss();
							}
						});						
					}
				}
			});
			
		rejectView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(android.view.View v) {
				Logger.info("UiMsgHandler", "onClick rejectView");
				synchronized (callRequestLock) {
					TaskExecutor.runTask(new AsyncTask() {
						@Override
						protected Object doInBackground(Object[] params) {
							return rejectAll(params);
						}
						
						@Override
						protected void onPostExecute(Object result) {
							onAnswered((Integer) result);
						}

						// 0 as soon as any request was rejected successfully
						protected Integer rejectAll(Object[] params) {
							// Same rule as the accept loop, but each call passes false. The result
							// is 0 if any rejection returned 0, and 2 otherwise.
							int success = 2;
							for (CallRequestMsg request : callRequests) {
								success = SdkCore.getInstance().vodService.respondCall(request, false) == 0 ? 0 : success;
							}
							
							return success;
						}
						
						// Shows the failure toast only when no response succeeded, then closes the
						// dialog and empties the queue.
						protected void onAnswered(Integer result) {
							if (result != 0) {
								ToastUtil.showLongRes(R.string.comm_msg_set_failed);
							}
							callDialog.dismiss();
						}
					});					
				}
			}
		});	

	}
	
	/**
	 * Runs on the current activity's UI thread. Only the content view is swapped on the reused
	 * dialog.
	 */
	private void showDialogView(final View dialogView2) {
		VApplication.getInstance().currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The dialog is built against the handler's context, not the activity, and is
				// created once and kept.
				callDialog = callDialog == null ?
						new CallRequestDialog(context, "live_broadcast_dialog") : callDialog ;
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				//根据手机当前状态动态调整dialog宽度
				int width = (int) (dm.widthPixels*0.8);
				// Uses 80% of the shorter screen side. A 1080x2340 screen gives 864 in portrait,
				// and the same screen turned to 2340x1080 still gives 864.
				if(dm.widthPixels > dm.heightPixels)
					width = (int) (dm.heightPixels*0.8);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				callDialog.setContentView(dialogView2, params);
				// Each request restarts the display period with the same dialogTimeout value.
				callDialog.showFor(dialogTimeout);
			}
		});
	}
	
	private void showTrackDataPrompt() {
		// Built on the current activity, and only the confirm button changes any setting.
		final TwoButtonDialog dialog = DialogFactory.createInfoDialog(VApplication.getInstance().currentActivity,getString(R.string.track_data_allow_collect_tip));
		dialog.cancelable = true;
		dialog.setConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SdkCore.getInstance().dataMgr.setTrackCollectAllowed(true);
			}
		});
		// The flag is set when the prompt is shown, not when it is confirmed. A user who cancels
		// is therefore not asked again while the flag stays true.
		GlobalConfig.collectTipShown=true;
		dialog.show();
	}
	
	/**
	 * Reads "deviceName" from msgContent parsed as JSON. Content that is not JSON, or has no such
	 * key, throws and is logged, and then no dialog appears.
	 */
	private void showDeviceAuthorityDialog(VPushMsg pushMsg) {
		try {
			String deviceName = new JSONObject(pushMsg.msgContent).getString("deviceName");
			String tip = context.getString(R.string.g4_dev_authority_by_other_tip, deviceName);
			final TwoButtonDialog dialog = new TwoButtonDialog(VApplication.getInstance().currentActivity, tip, 0);
			dialog.setConfirmText(context.getString(R.string.comm_btn_confirm1));
			dialog.setConfirmClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			// Any failure while building or showing the dialog is also caught here.
			Logger.error("UiMsgHandler", e.toString());
		}	
	}
	
	/**
	 * An empty message shows nothing. Otherwise the dialog is built on the main handler so that
	 * callers on any thread can use it.
	 */
	private void showSingleButtonDialog(final String messsage) {
		if (!StringUtils.isEmpty(messsage)) {
			VApplication.getInstance().mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// BaseDialog.dismissCurrent runs before the new dialog is created.
					BaseDialog.dismissCurrent();
					final BaseDialog dialog = new BaseDialog(VApplication.getInstance().currentActivity, "general_single_button_dlg");
					dialog.setButtonMode(BaseDialog.ButtonType.ONE_BUTTON_VIEW);
					dialog.setMessage(messsage);
					dialog.cancelable = true;
					dialog.setConfirmClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
		}
	}
	
	/**
	 * The SSID is placed into the format string after WifiUtils.toHalfWidth has converted that
	 * string.
	 */
	private void showWifiStateChangeDialog(final String ssid){
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				BaseDialog.dismissCurrent();
				final BaseDialog dialog = new BaseDialog(VApplication.getInstance().currentActivity, "general_single_button_dlg");
				View view = View.inflate(context, R.layout.dialog_wifi_state_change, null);
				((TextView)view.findViewById(R.id.tv_dlg_iov))
					.setText(String.format(WifiUtils.toHalfWidth(
							getString(R.string.wifi_sta_change)), ssid));
				view.findViewById(R.id.btn_dialog_wifi_sta_change).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// Same width rule as the call dialog: 80% of the shorter screen side.
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				//根据手机当前状态动态调整dialog宽度
				int width = (int) (dm.widthPixels*0.8);
				if(dm.widthPixels > dm.heightPixels)
					width = (int) (dm.heightPixels*0.8);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				dialog.setContentView(view, params);
				dialog.show();
			}
		});
	}

	/**
	 * Must run on the main thread, which is why onMessage posts the call. It is public, so other
	 * callers have to keep that rule too.
	 */
	public void showWifiUselessDialog() {
		String message = context.getResources().getString(R.string.device_con_wifi_useless);
		Activity activity = VApplication.getInstance().currentActivity;
		// Returns without doing anything when there is no current activity, or while the earlier
		// dialog is still showing, so repeated messages do not stack dialogs.
		if (activity == null || (wifiUselessDialog != null && wifiUselessDialog.isShowing())) {
			return;
		}

		wifiUselessDialog = DialogFactory.createInfoDialog(activity, message);
		wifiUselessDialog.setConfirmText(getString(R.string.comm_btn_setting));
		wifiUselessDialog.setCancelText(getString(R.string.comm_btn_cancel));

		// The activity is looked up again on click, because the one captured when the dialog was
		// built may have changed by then.
		wifiUselessDialog.setConfirmClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wifiUselessDialog.dismiss();
				Activity activity = VApplication.getInstance().currentActivity;
				if(activity != null){
					// Opens the system data-roaming settings screen.
					activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
				}
			}
		});
		wifiUselessDialog.show();
	}
	
	/**
	 * Wraps the single message in a one-item list, because CameraAlarmDialog takes a list.
	 */
	private void showPushMsgDialog(final VPushMsg msg) {
		VApplication.getInstance().mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<VPushMsg> list = new ArrayList<VPushMsg>();
				list.add(msg);
				CameraAlarmDialog dialog = new CameraAlarmDialog(VApplication.getInstance().currentActivity, list);
				dialog.show();
			}
		});
	}
	
	private void showDelayedPushList(final List<VPushMsg> list) {
		// Handler.postDelayed counts milliseconds, so the dialog opens 10 seconds later, on
		// whichever activity is current at that moment.
		VApplication.getInstance().mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CameraAlarmDialog dialog = new CameraAlarmDialog(VApplication.getInstance().currentActivity, list);
				dialog.show();
			}
		}, 10000);
	}
	
	private void showCameraAccessDialog(final Device sharingDev) {		
		// The share state is queried off the main thread. onPostExecute then runs on the main
		// thread to show the dialog.
		TaskExecutor.runTask(new AsyncTask() {
			
			@Override
			protected Object doInBackground(Object[] params) {
				return checkAccess(params);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// The stop dialog is shown whatever the queryShareState result was.
				showStopDialog((Boolean)result);				
			}
			
			protected Boolean checkAccess(Object[] params) {
				// true only when queryShareState returns 0.
				return SdkCore.getInstance().vodService.queryShareState(sharingDev.vodDevice) == 0;
			}
			
			// Builds the dialog from the handler's context and the device captured by
			// showCameraAccessDialog.
			protected void showStopDialog(Boolean result) {
				new ShareStopDialog(context, sharingDev).show();
			}
		});		
	}
	
	/**
	 * Resolves the id against the context given to the constructor.
	 */
	public String getString(int id) {
		return context.getString(id);
	}
	
	/**
	 * Looked up from the application each time it is called, not cached in a field.
	 */
	public Handler getMainHandler() {
		return VApplication.getInstance().mainHandler;
	}
	
	/**
	 * An inner class, so it can reach callRequests. showFor only delegates to the base class.
	 */
	class CallRequestDialog extends BaseDialog {
		public CallRequestDialog(Context context, String dialogName) {
			super(context, dialogName);
		}
		@Override
		public void showFor(final int secs) {
			super.showFor(secs);
		}
		
		@Override
		public void dismiss() {
			super.dismiss();
			// Clearing here ties the request queue to the dialog's lifetime. After any dismiss,
			// the next request starts a new batch and a new dialog view.
			callRequests.clear();
		}
	}

}
