/*
 * Drives the overlay of controls for a remote camera stream. The constructor hides the root view,
 * binds the buttons and routes their clicks to onClick, where most actions run a background task
 * against the shared VOD service and then update icons or show toasts. showWithTimeout schedules
 * an auto-hide message on the handler, while the onBeforeShow, onAfterShow and onHide hooks are
 * empty points for subclasses. Callers must set the camera (which also caches vodDevice), the
 * frame view and the transport before the mic, share, snapshot or stop-share actions run, because
 * those paths use them without null checks.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.request.RequestCallback;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.ShareCameraDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaController implements View.OnClickListener{
    private View rootView;
    private Context context;

    private RemoteFrameVerticalShowView frameView;
    private LinearLayout controlBar;
    private ImageView backButton;
    private ImageView micButton;
    private ImageView shareButton;
    private ImageView stopShareButton;
    private ImageView snapshotButton;
    private ImageView devResButton;
    private ShareCameraDialog shareDialog;

    private String logTag = "VyRemoteMediaCtrller";
    private Device camera;
    private VodDevice vodDevice;
    /**
     * Mirrors the mic state shown on micButton; the mic click sends the opposite command and flips
     * this only on success.
     */
    private boolean muted = false;
    /**
     * Time in milliseconds of the last accepted capture request. It starts at 0, so the first
     * snapshot click always passes the one-second throttle.
     */
    private long lastSnapshotTime;
    private TransferListener transport;
    public int type;
    /**
     * Tracked separately from the view's visibility; isShowing reads this flag.
     */
    private boolean visible = false;
    /**
     * Message code 1 is the auto-hide scheduled by showWithTimeout; it hides with isLandscape
     * false.
     */
    private WeakHandler<RemoteMediaController> handler = new WeakHandler<RemoteMediaController>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hide(false);
                    break;
                default:
                    break;
            }
        }
    };
    private VodService vodController;
    /**
     * Order matters: initViews must find the buttons before initListeners attaches to them.
     * initViews also calls updateForOrientation, which casts rootView's parent to LinearLayout, so
     * rootView must already sit inside a LinearLayout.
     */
    public RemoteMediaController(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        rootView.setVisibility(View.GONE);
        initVodController();
        initViews();
        initListeners();
    }

    private void initVodController(){
        vodController = SdkCore.getInstance().vodService;
    }

    private void initViews() {
        micButton = (ImageView) rootView.findViewById(R.id.menu_player_mic);
        shareButton = (ImageView) rootView.findViewById(R.id.menu_share);
        snapshotButton = (ImageView) rootView.findViewById(R.id.menu_snapshot);
        devResButton = (ImageView) rootView.findViewById(R.id.menu_dev_res);
        stopShareButton = (ImageView) rootView.findViewById(R.id.stop_share_btn);
        backButton = (ImageView) rootView.findViewById(R.id.title_back);
        controlBar = (LinearLayout) rootView.findViewById(R.id.control_bar_lay);
        // Starts in the portrait layout until a caller reports landscape.
        updateForOrientation(false);
    }

    public void setTransport(TransferListener transport) {
        this.transport = transport;
    }

    /**
     * device must be non-null; its vodDevice is cached because every service call takes it.
     */
    public void setCamera(Device device) {
        this.camera = device;
        vodDevice = device.vodDevice;
    }

    public void setFrameView(RemoteFrameVerticalShowView frameView) {
        this.frameView = frameView;
    }

    /**
     * Queries the share state in the background, then picks the icon on the UI thread. Only
     * vodDevice.isPublic and isShared decide the icon, with public taking precedence; the query's
     * boolean is passed along but not read.
     */
    public void refreshShareState() {
        TaskExecutor.execute(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                return SdkCore.getInstance().vodService.queryShareState(vodDevice) == 0;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                updateShareIcon(aBoolean);
            }

            protected  void updateShareIcon(Boolean aBoolean){
                if (vodDevice.isPublic) {
                    shareButton.setImageResource(R.drawable.player_sel_share_stranger);
                } else if (vodDevice.isShared){
                    shareButton.setImageResource(R.drawable.player_sel_share_friends);
                } else {
                    shareButton.setImageResource(R.drawable.player_sel_share_nor);
                }
            }
        });
    }

    private void initListeners() {
        micButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        devResButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        stopShareButton.setOnClickListener(this);
    }

    /**
     * Shows the controls with a 5000 ms auto-hide.
     */
    public void show() {
        showWithTimeout(5000);
    }

    /**
     * Landscape shows the control bar and lets the parent fill the height. Portrait hides the bar
     * and sets the parent height to half the longer screen side, e.g. 1920x1080 pixels gives 960.
     * The stop-share button is hidden in both cases.
     */
    public void updateForOrientation(boolean isLandscape) {
        Logger.info(logTag, "onConfigChange isLandscape:" + isLandscape);
        ViewGroup.LayoutParams layoutParams = ((LinearLayout)rootView.getParent()).getLayoutParams();
        if (isLandscape) {
            controlBar.setVisibility(View.VISIBLE);
            stopShareButton.setVisibility(View.GONE);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            controlBar.setVisibility(View.GONE);
            stopShareButton.setVisibility(View.GONE);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            layoutParams.height = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2;
        }
        ((LinearLayout)rootView.getParent()).setLayoutParams(layoutParams);
    }

    /**
     * show the controller views
     *
     * @param timeout time of display,  if value is 0, display permanent
     */
    public void showWithTimeout(int timeout) {

        // With timeout 0 the pending message is not removed, so an auto-hide scheduled by an
        // earlier call still fires.
        onBeforeShow();
        visible = true;
        rootView.setVisibility(View.VISIBLE);
        if (timeout != 0) {
            // Clearing the old message first restarts the countdown, so repeated show calls extend
            // the display instead of a stale message hiding it early.
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(1), timeout);
        }

        onAfterShow();
    }

    public void onBeforeShow() {
    }

    public void onAfterShow() {
    }

    public void hide(boolean isLandscape) {

        // The hook runs before the view is hidden and the flag is cleared, so it still sees the
        // showing state.
        onHide(isLandscape);
        rootView.setVisibility(View.GONE);
        visible = false;
    }

    public void onHide(boolean isLandscape) {
    }

    public boolean isShowing() {
        return visible;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Changes the icon only when the state really changes; true shows the mic-off icon.
     */
    public void setMicMuted(boolean isMicMute) {
        Logger.debug(logTag, "isMute = " + muted + ", isMicMute = " + isMicMute);
        if (muted != isMicMute) {
            muted = isMicMute;
            if (muted) {
                micButton.setImageResource(R.drawable.player_sel_mic_off);
            } else {
                micButton.setImageResource(R.drawable.player_sel_mic_on);
            }
        }
    }

    private void showShareDialog(Device vCam) {
        // A dialog that is still visible is dismissed before a new one is built, so at most one
        // share dialog is on screen.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        shareDialog = new ShareCameraDialog(context, vCam);
        shareDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:{
                // Back finishes only the live player activity; with any other context it does
                // nothing.
                if (context instanceof RemoteLiveQiniuPlayerActivity) {
                    ((RemoteLiveQiniuPlayerActivity)context).finish();
                }
                break;
            }
            case R.id.stop_share_btn: {
                // Asks for confirmation only while the device is sharing; otherwise it just tells
                // the user nothing is shared.
                boolean shared = vodDevice.isSharing();
                if (shared) {
                    showStopShareConfirm();
                } else {
                    ToastUtil.showLongRes(R.string.vod_not_shared_text);
                }
                break;
            }
            case R.id.menu_player_mic: {
                // The command is the inverse of the current state: muted true sends micOpen. A
                // result of 0 flips both the frame view and this controller; any other result
                // shows a toast and leaves the state unchanged.
                TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Object... params) {
                        return vodController.sendDeviceCommand(vodDevice,
                                muted ? "micOpen" : "micClose");
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        handleMicResult(result);
                    }

                    protected void handleMicResult(Integer result) {
                        if (result == 0) {
                            frameView.setMicMute(!muted);
                            setMicMuted(!muted);
                        } else {
                            ToastUtil.showLongRes(R.string.comm_msg_set_failed);
                        }
                    }
                });
                break;
            }
            case R.id.menu_share: {
                showShareDialog(this.camera);
                break;
            }
            case R.id.menu_snapshot:
                Logger.debug(logTag, "R.id.menu_snapshot");
                // at most one capture request per second
                if(System.currentTimeMillis()-lastSnapshotTime > 1000){
                    lastSnapshotTime = System.currentTimeMillis();
                    // Counts every accepted attempt here. Success is counted later and only on the
                    // cover-URL path.
                    SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.REMOTE_TAKE_PICTURE));
                    TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            // The call's integer return goes to onPostExecute, while the capture
                            // result arrives later through the callback, with 20000 ms passed as
                            // its timeout.
                            return vodController.requestCapture(vodDevice, new RequestCallback() {
                                @Override
                                public void onResult(final String result) {
                                    Logger.debug(logTag, "startRemoteCapture onResponse msg = " + result);
                                    ((AbsActionbarActivity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A non-empty "url" wins and starts a download to a
                                                // local file. Otherwise a non-empty "covurl" is
                                                // displayed and recorded as a success. If both are
                                                // empty it is only logged, and malformed JSON is
                                                // logged without telling the user.
                                                JSONObject object = new JSONObject(result);
                                                String url = object.optString("url");
                                                String covUrl = object.optString("covurl");
                                                if (!StringUtils.isEmpty(url)) {
                                                    uploadSnapshot(url);
                                                } else {
                                                    if (!StringUtils.isEmpty(covUrl)) {
                                                        showPictureUrl(covUrl);
                                                        SdkCore.getInstance().statisticMgr
                                                                .recordInfo(new StatisticCountInfo
                                                                        (StatisticConstant.STATISTIC_COUNT_INFO.REMOTE_TAKE_PICTURE_SUCCESS));
                                                    } else {
                                                        Logger.debug(logTag, "StringUtils.isEmpty(url)");
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Logger.error(logTag, e.toString());
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onTimeout() {
                                    ToastUtil.showLongRes(R.string.snapshot_failed);
                                    Logger.warn(logTag, "startRemoteCapture onTimeOut");
                                }

                                @Override
                                public void onCancel() {
                                    ToastUtil.showLongRes(R.string.snapshot_failed);
                                    Logger.warn(logTag, "startRemoteCapture onError");
                                }
                            }, 20000L);
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            handleSnapshotResult(result);
                        }

                        protected void handleSnapshotResult(Integer result) {
                            // Only a non-zero request code shows a failure here; 0 means the
                            // answer comes through the callback.
                            if (result != 0) {
                                ToastUtil.showLongRes(R.string.snapshot_failed);
                            }
                        }
                    });
                } else {
                    Logger.debug(logTag, "capture too frequence, return.");
                }
                break;
            default:
                break;
        }
    }

    private void showPictureUrl(String covUrl){
        // The picture is shown only while the player activity is in the foreground and not
        // finishing; otherwise the URL is dropped.
        if (context instanceof RemoteLiveQiniuPlayerActivity){
            if (((RemoteLiveQiniuPlayerActivity)context).isForeground() && !((RemoteLiveQiniuPlayerActivity)context).isFinishing()){
                ((RemoteLiveQiniuPlayerActivity)context).showPicture(covUrl);
            }
        }
    }

    private void showStopShareConfirm() {
        // The confirm button dismisses the dialog before starting the background stop request.
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(
                context, context.getString(R.string.vod_stop_shared_confirm_text));
        dialog.setConfirmClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                stopShare();
            }
        });
        dialog.cancelable = true;
        dialog.show();
    }

    /**
     * Asks the service to stop the live share (controlLive with true) and reports the outcome with
     * a toast: 0 means success, any other code means failure.
     */
    private void stopShare() {
        TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return vodController.controlLive(vodDevice, true);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleStopShareResult(result);
            }

            protected void handleStopShareResult(Integer result) {
                if (result == 0) {
                    ToastUtil.showLongRes(R.string.vod_stop_shared_succeed_text);
                } else {
                    ToastUtil.showLongRes(R.string.vod_stop_shared_failed_text);
                }
            }
        });
    }

    private void uploadSnapshot(final String url) {
        // The name is the camera's cache directory plus "A_", a yyyyMMddHHmmss timestamp to the
        // second, and ".jpg".
        final String fileName = StoreManager.getCacheDir(camera, 0) +
                "A_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        // The transfer runs on the pool thread and reports through the transport listener, so
        // setTransport must have been called.
        ThreadPoolManager.submitTask(new NamedTask("live_map_init_thread") {
            @Override
            public void execute() {
                vodController.addDevice(url, fileName, transport);
            }
        });
    }

    /**
     * Lets other views trigger these buttons from code. performClick goes through the same onClick
     * path, so throttling and confirmations still apply; the back button is not routed here.
     */
    public void clickButton(View v, final Object data) {
        switch (v.getId()) {
            case R.id.menu_player_mic: {
                micButton.performClick();
                break;
            }
            case R.id.menu_share: {
                shareButton.performClick();
                break;
            }
            case R.id.menu_snapshot: {
                snapshotButton.performClick();
                break;
            }
            case R.id.menu_dev_res: {
                devResButton.performClick();
                break;
            }
            case R.id.stop_share_btn: {
                stopShareButton.performClick();
                break;
            }
            default:
                break;
        }
    }
}
