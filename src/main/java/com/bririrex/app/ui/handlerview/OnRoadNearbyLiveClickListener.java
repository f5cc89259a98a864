/*
 * Handles a tap on the live button for one nearby device. A logged-in user gets a background
 * share-info query, and the result decides the next step. A device that is not sharing yet gets a
 * call request, then its live stream URL is fetched. A device that is already sharing either gets
 * its URL fetched or opens the player straight away. The shared device object carries state
 * between these steps through its shareInfo and rtmpUrl fields. The failure branches each hide the
 * loading view and show the retry button with a toast, and a user who is not logged in is sent to
 * the logon screen instead.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.VodDevShareInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.request.RequestCallback;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.LogonActivity;
import com.bririrex.app.ui.helper.ToastUtil;

import java.util.TimerTask;

/** 
 * @Description: 在线直播按钮的点击监听对象
 */
class OnRoadNearbyLiveClickListener implements View.OnClickListener {

    /**
     * Device whose share info and stream URL are read and filled in during the click flow; the
     * same object is handed to startVodPlayerActivity.
     */
    final VodDevice device;
    /**
     * Owning view that supplies the loading view, the retry button, the vod service, UI posting
     * and the context used here.
     */
    final OnRoadNearbyHandlerView handlerView;
    
    OnRoadNearbyLiveClickListener(OnRoadNearbyHandlerView view, VodDevice vodDevice) {
    	handlerView = view;
    	device = vodDevice;
    }

    @Override
    public void onClick(View v){
        Logger.d("OnRoadNearbyHandlerView", "livebroadcastBtn onClick");
        final User user = SdkCore.getInstance().userMgr.getCurrentUser();
        // Both a non-null user and its logon flag are required; otherwise the else branch routes
        // to the logon screen.
        if (user != null && user.isLogon) {
    		// The retry button is swapped for the loading indicator before any network work
    		// starts, so the tap shows progress.
    		handlerView.retryBtn.setVisibility(View.GONE);
    		handlerView.loadingView.setVisibility(View.VISIBLE);

    		handlerView.setRetryBtnVisibility(true);
    		
    		// First stage: doInBackground runs queryShareInfo off the UI thread, and onPostExecute
    		// passes the result to onShareInfoLoaded on the UI thread.
    		TaskExecutor.execute(new AsyncTask() {

                protected VodDevShareInfo queryShareInfo(Object... params) {
                    Logger.d("OnRoadNearbyHandlerView", "querySharedInfoByCid");
                    // Logs into the cloud service first only when the user is not registered there
                    // and the login state reads 0; the share query below runs either way.
                    if (!user.isRegisterTopvdn() && SdkCore.getInstance().vodService.getLoginState() == 0) {
                    	SdkCore.getInstance().vodService.login(user.cloudName,user.cloudPassword);
                    }
                    return handlerView.vodService.getShareInfo(device);
                }

                // A null result keeps whatever shareInfo the device already had, so the sharing
                // checks below then use the old value.
                protected void onShareInfoLoaded(VodDevShareInfo vodDevShareInfo) {
                    if (vodDevShareInfo != null) {
                    	device.shareInfo = vodDevShareInfo;
                    } else {
                        Logger.e("OnRoadNearbyHandlerView", "querySharedInfoByCid return null");
                    }
                    
            		handlerView.setRetryBtnVisibility(device.isSharing());
                    
            		Logger.i("OnRoadNearbyHandlerView", "vodDevice.isSharing():" + device.isSharing());
                    // Not sharing yet: a call has to be requested before a live URL can be
                    // fetched.
                    if (!device.isSharing()) {//未开始分享
                    	
                		// Without a cloud connection no call is attempted, and the UI falls back
                		// to the retry state at once.
                		if(!SdkCore.getInstance().vodService.isCloudConnected()){
                            ToastUtil.showLongRes( R.string.camera_vod_failed_text);
                            handlerView.loadingView.setVisibility(View.GONE);
                            handlerView.retryBtn.setVisibility(View.VISIBLE);
                		}else{
                    	
                    	// Second stage: requestCall is started from a background task, and every
                    	// UI change in its callbacks goes through postToUi.
                    	TaskExecutor.execute(new AsyncTask() {

    						protected Void requestVodUrl(Object... params) {
    	            			handlerView.vodService.requestCall(device.deviceCId, user, new RequestCallback() {
    	
    								@Override
    								public void onResult(String response) {
    									Logger.d("OnRoadNearbyHandlerView", "onResponse resp = " + response);
    									// The literal response "rejuct" is treated as a refusal;
    									// any other response counts as accepted.
    									if ("rejuct".equals(response)) {
    		                                handlerView.postToUi(new Runnable() {
    		                                    @Override
    		                                    public void run() {
    		                                        ToastUtil.showLongRes( R.string.camera_vod_failed_text);
    		                                        handlerView.loadingView.setVisibility(View.GONE);
    		                                        handlerView.retryBtn.setVisibility(View.VISIBLE);
    		                                    }
    		                                });
    									} else {
    										// When no URL is cached on the device, queryLiveUrl is
    										// polled from a timer task until it returns one.
    										if (StringUtils.isEmpty(device.rtmpUrl)) {
    									        final CancelableTimer tobj = new CancelableTimer("get_rtmp_url");
    									        tobj.schedule(new TimerTask() {
    									            // Failure count kept on this one timer task across
    									            // its runs.
    									            int errorCount = 0;
    
    									            @Override
    									            public void run() {
    									            	device.rtmpUrl = handlerView.vodService.queryLiveUrl(device);
    									                if (StringUtils.isEmpty(device.rtmpUrl)) {
    									                    errorCount++;
    									                    Logger.d("OnRoadNearbyHandlerView", "errNum = " + errorCount);
    									                    // The third empty result ends polling. Runs one and
    									                    // two leave errorCount at 1 and 2, run three reaches
    									                    // 3, cancels the timer and shows the failure state.
    									                    if (errorCount >= 3) {
    									                        tobj.cancel();
    									                        errorCount = 0;
    									                        handlerView.postToUi(new Runnable() {
    									                            @Override
    									                            public void run() {
    									                                ToastUtil.showLongRes( R.string.camera_vod_failed_text);
    									                                handlerView.loadingView.setVisibility(View.GONE);
    									                                handlerView.retryBtn.setVisibility(View.VISIBLE);
    									                            }
    									                        });
    									                    }
    									                } else {
    									                    // A non-empty URL stops the timer and opens the
    									                    // player; device.rtmpUrl already holds it from the
    									                    // assignment above.
    									                    tobj.cancel();
    									                    errorCount = 0;
    									                    handlerView.startVodPlayerActivity(device);
    									                }
    									            }
    									        }, 3000, 3000);
    									    }else{
    										    // A URL already cached on the device is reused, so
    										    // the player opens without polling.
    										    handlerView.postToUi(new Runnable() {
    		                                        @Override
    		                                        public void run() {
    		                                        	handlerView.startVodPlayerActivity(device);
    		                                        }
    		                                    });
    									    }
    									}
    								}
    	
    								// Cancellation, like the timeout below, ends in the same
    								// failure state as a refusal.
    								@Override
    								public void onCancel() {
    									Logger.d("OnRoadNearbyHandlerView", "onError");
    	                                handlerView.postToUi(new Runnable() {
    	                                    @Override
    	                                    public void run() {
    	                                        ToastUtil.showLongRes( R.string.camera_vod_failed_text);
    	                                        handlerView.loadingView.setVisibility(View.GONE);
    	                                        handlerView.retryBtn.setVisibility(View.VISIBLE);
    	                                    }
    	                                });
    								}
    								@Override
    								public void onTimeout() {
    									Logger.d("OnRoadNearbyHandlerView", "timeOut");
    	                                handlerView.postToUi(new Runnable() {
    	                                    @Override
    	                                    public void run() {
    	                                        ToastUtil.showLongRes( R.string.camera_vod_failed_text);
    	                                        handlerView.loadingView.setVisibility(View.GONE);
    	                                        handlerView.retryBtn.setVisibility(View.VISIBLE);
    	                                    }
    	                                });
    								}
    	            			});
    	            			// The task result is unused; the outcome arrives only through the
    	            			// callback.
    	            			return null;
    	            		}

    						@Override
    						protected Object doInBackground(Object... params) {
    							return requestVodUrl(params);
    						}
    					});
                	}
                    } else {
                    	// Already sharing: the size of the share user list decides whether another
                    	// viewer can join.
                    	Logger.i("OnRoadNearbyHandlerView", "vodDevice.shareInfo.getShareUserList().size():" + device.shareInfo.getShareUserList().size());
                        // Ten or more listed users counts as full. The retry button gets its retry
                        // text and the player is not opened.
                        if (device.shareInfo.getShareUserList().size() >= 10) {//直播用户达到上限
                            ToastUtil.showLongRes( R.string.onroad_nearby_click_retry_text);
                            handlerView.loadingView.setVisibility(View.GONE);
                            handlerView.retryBtn.setText(R.string.camera_vod_retry_text);
                            handlerView.retryBtn.setVisibility(View.VISIBLE);
                        } else {
                        	Logger.i("OnRoadNearbyHandlerView", "vodDevice.rtmpUrl:" + device.rtmpUrl);
                            // Sharing but no URL cached: it is fetched once in the background,
                            // with no polling or retry count.
                            if (StringUtils.isEmpty(device.rtmpUrl)) {//直播地址为空
                                TaskExecutor.execute(new AsyncTask() {

                                    protected String fetchRtmpUrl(Object... params) {
                                        return handlerView.vodService.queryLiveUrl(device);
                                    }

                                    protected void onRtmpUrlFetched(String rtmpUrl) {
                                        // Null and empty both mean failure; only a non-empty URL
                                        // is stored on the device and opens the player.
                                        if (rtmpUrl == null || StringUtils.isEmpty(rtmpUrl)) {
                                            ToastUtil.showLongRes( R.string.camera_vod_failed_text);
                                            handlerView.loadingView.setVisibility(View.GONE);
                                            handlerView.retryBtn.setVisibility(View.VISIBLE);
                                        } else {
                                        	device.rtmpUrl = rtmpUrl;
                                        	handlerView.startVodPlayerActivity(device);
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(Object result) {
                                    	onRtmpUrlFetched((String) result);
                                    }

                                    @Override
                                    protected Object doInBackground(Object... params) {
                                    	return fetchRtmpUrl(params);
                                    }

                                });
                            } else {//显示正常
                            	Logger.d("OnRoadNearbyHandlerView", "---1-----startVodPlayerActivity(vodDevice)---");
                            	// Sharing with a URL already present: the player opens directly,
                            	// without another network call.
                            	handlerView.startVodPlayerActivity(device);
                            }
                        }
                    }
                }
                
                @Override
                protected void onPostExecute(Object result) {
                	onShareInfoLoaded((VodDevShareInfo) result);
                }
                
                @Override
                protected Object doInBackground(Object... params) {
                	return queryShareInfo(params);
                }
            });
        } else {
            // Not logged in: the logon activity is started with FLAG_ACTIVITY_NEW_TASK, which
            // startActivity needs when the context is not an Activity.
            ToastUtil.showShortRes( R.string.user_need_logon);
            Intent intent = new Intent(handlerView.context, LogonActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            handlerView.context.startActivity(intent);
        }
    }

}
