/*
 * Provides a bottom sheet for sharing a camera: it shows whether the camera is shared with friends
 * or open to strangers, lets the user cancel sharing or toggle stranger access, and shares a link
 * to WeChat friends, the WeChat friend circle or Weibo. Every server call runs in an AsyncTask
 * through TaskExecutor, and its onPostExecute updates the UI, usually ending in refreshShareState,
 * which redraws the cancel link, icons and switch from the isShared and isPublic flags of
 * shareData.vodDevice. A share first registers the link with setDeviceShared; only when a
 * third-party callback reports success does uiHandler mark the device shared and post notification
 * 1114117 through vodService.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.handlerview.ThirdPartyShareHandler.ShareCallback;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.helper.WeChatAuth;
import com.bririrex.app.ui.widget.switcher.Switch;

/**
 * 分享设置
 */
public class ShareCameraDialog extends BaseDialog {
    
    /**
     * cameraManager and shareService both hold the VodService; shareService is the one used for
     * the share-state and public-flag requests.
     */
    private VodService cameraManager;
    private VodService shareService;
    
    /**
     * The camera being shared; its vodDevice carries the isShared and isPublic flags the UI is
     * drawn from.
     */
    private Device shareData;
    private Bitmap shareBitmap;
    /**
     * Title and description of the shared link, chosen by loadShareText from isWifiRelay.
     */
    private String shareTitle,shareDesc;
    private String shareImgPath;
    
    private WeixinShareListener wechatListener;
    private WeixinCircleShareListener wechatCircleListener;
    private WeiboShareListener weiboListener;
    
    private View contentView;
    private TextView cancelShareLink;
    private LinearLayout weixinFriendButton;
    private LinearLayout weixinCircleButton;
    private LinearLayout weiboButton;
    private ImageView stateIcon;
    private ImageView strangerIcon;
    private ImageView weixinIcon;
    private ImageView weixinCircleIcon;
    private ImageView weiboIcon;
    private RelativeLayout notAllowLayout;
    private Context context;
    private WeChatAuth thirdPartyChecker;
    private RelativeLayout thirdContent;
    private Switch strangerSwitch;
    /**
     * Passed to showWithGravity by show.
     */
    private int animDuration = 90;
    
    /**
     * Call order matters: initViews creates contentView and the views that refreshShareState's
     * callback, setDialogSize and bindListeners use. The state query starts here, so its result
     * can arrive after the dialog is already on screen.
     */
    public ShareCameraDialog(Context context,Device camera) {
        super(context, "share_camera_to_friend");
        this.context = context;
        isHorizontalCenter = true;
        shareData = camera;
        cameraManager = SdkCore.getInstance().vodService;
        shareService = SdkCore.getInstance().vodService;
        
        Window win = getWindow();
        // Pins the sheet to the bottom of the screen.
        win.setGravity(Gravity.BOTTOM);
        win.setWindowAnimations(R.style.mystyle);//添加动画
        initViews();
        loadShareText();
        refreshShareState();
        thirdPartyChecker = new WeChatAuth();
        setDialogSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bindListeners();
    }

    private void initViews() {
        contentView = getLayoutInflater().inflate(R.layout.dialog_share_camera, null);
        
        cancelShareLink = (TextView) contentView.findViewById(R.id.cancel_friends_share_Link);
        strangerSwitch = (Switch) contentView.findViewById(R.id.allow_stranger_switch);
        weixinFriendButton = (LinearLayout) contentView.findViewById(R.id.weixin_friend_button);
        weixinCircleButton = (LinearLayout) contentView.findViewById(R.id.weixin_friend_circles_button);
        weiboButton = (LinearLayout) contentView.findViewById(R.id.weibo_friends_button);
        notAllowLayout = (RelativeLayout) contentView.findViewById(R.id.not_allow_share_friends_rl);
        thirdContent = (RelativeLayout) contentView.findViewById(R.id.third_content);
        
        stateIcon = (ImageView) contentView.findViewById(R.id.state_icon);
        strangerIcon = (ImageView) contentView.findViewById(R.id.state_stranger_icon);
        weixinIcon = (ImageView) contentView.findViewById(R.id.winxin_frds_icon);
        weixinCircleIcon = (ImageView) contentView.findViewById(R.id.weixin_frds_circle_icon);
        weiboIcon = (ImageView) contentView.findViewById(R.id.weibo_share_icon);

        // The third-party share channels are hidden for Wi-Fi relay cameras and shown otherwise.
        if(shareData.isWifiRelay()){
            thirdContent.setVisibility(View.GONE);
        }else {
            thirdContent.setVisibility(View.VISIBLE);
        }

    }
    private void loadShareText(){
        // The camera's address is what every share call receives as the image path.
        shareImgPath = shareData.getImagePath();
        Logger.debug("VDialog", "shareImgPath:"+shareImgPath);
        Resources res = context.getResources();
        if(shareData.isWifiRelay()){
            shareTitle = res.getString(R.string.camera_2G_share_title);
            shareDesc = res.getString(R.string.camera_2G_share_des);
        }else{
            shareTitle = res.getString(R.string.camera_4G_share_title);
            shareDesc = res.getString(R.string.camera_4G_share_des);
        }
    }
    private void refreshShareState(){
        // Queries the share state in the background; a queryShareState result of 0 maps to true.
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                return compute(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                postResult(result);
            }

            protected Boolean compute(Object... params) {
                int ret = shareService.queryShareState(shareData.vodDevice);
                return (ret == 0) ? true : false;
            }

            // Draws the UI from vodDevice.isShared and isPublic rather than from the Boolean
            // result, so it runs the same way after a failed query.
            protected void postResult(Boolean result) {
                if(shareData.vodDevice.isShared){
                    cancelShareLink.setVisibility(View.VISIBLE);
                    String cancelLinkStr = context.getResources().getString(R.string.device_cancel_share_camera);
                    // The cancel link is underlined by wrapping it in a u tag rendered through
                    // Html.fromHtml.
                    cancelShareLink.setText(Html.fromHtml("<u>" + cancelLinkStr + "</u>"));
                    stateIcon.setImageResource(R.drawable.device_sharedlg_friends_nor);
                } else{
                    cancelShareLink.setVisibility(View.GONE);
                    stateIcon.setImageResource(R.drawable.device_sharedlg_friends_gray);
                }

                if(shareData.vodDevice.isPublic){
                    strangerSwitch.setChecked(true);
                    strangerIcon.setImageResource(R.drawable.device_sharedlg_stranger_nor);
                } else {
                    strangerSwitch.setChecked(false);
                    strangerIcon.setImageResource(R.drawable.device_sharedlg_stranger_gray);
                }
            }
        });
    }

    /**
     * remove = true shows the not-allowed banner and grays all three channel icons; false hides
     * the banner and restores the normal icons.
     */
    public void updateChannelIcons(boolean remove) {
        if(remove){
            notAllowLayout.setVisibility(View.VISIBLE);
            weixinIcon.setImageResource(R.drawable.weixin_friends_icon_gray);
            weixinCircleIcon.setImageResource(R.drawable.weixin_friends_circle_icon_gray);
            weiboIcon.setImageResource(R.drawable.weibo_gray_icon);
        } else {
            notAllowLayout.setVisibility(View.GONE);
            weixinIcon.setImageResource(R.drawable.weixin_friends_icon_nor);
            weixinCircleIcon.setImageResource(R.drawable.weixin_friends_circle_icon_nor);
            weiboIcon.setImageResource(R.drawable.weibo_nor_icon);
        }
    }

    private void bindListeners() {
        // One listener serves all clickable views and dispatches on the view id.
        View.OnClickListener btnListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 switch (v.getId()) {
                case R.id.cancel_friends_share_Link:
                    cancelShare();
                    break;
                 case R.id.weixin_friend_button:
                     shareToWeixin();
                     break;
                case R.id.weixin_friend_circles_button:
                    shareToWeixinCircle();
                    break;
                case R.id.weibo_friends_button:
                    shareToWeibo();
                    break;
                case R.id.allow_stranger_switch:
                    toggleStrangerShare();
                    break;
                default:
                    break;
                }
            }
        };
        cancelShareLink.setOnClickListener(btnListener);
        weixinFriendButton.setOnClickListener(btnListener);
        weixinCircleButton.setOnClickListener(btnListener);
        weiboButton.setOnClickListener(btnListener);
        strangerSwitch.setOnClickListener(btnListener);
        
        // These callback objects are created once and handed to every share through ShareUtils.
        wechatListener = new WeixinShareListener();
        wechatCircleListener = new WeixinCircleShareListener();
        weiboListener = new WeiboShareListener();
    }
    
    private void toggleStrangerShare(){
        // The flag is read on the UI thread at tap time and the request asks for its opposite: a
        // public camera sends 0, a private one sends 1.
        final boolean currentlyPublic = shareData.vodDevice.isPublic;
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                return compute(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                postResult(result);
            }

            protected Boolean compute(Object... params) {
                return shareService.setDevicePublic(shareData.vodDevice, currentlyPublic ? 0 : 1) == 0 ? true : false;
            }

            protected void postResult(Boolean result) {
                // On success notification 1114117 is posted, on failure a toast is shown; either
                // way refreshShareState redraws the switch and icon so they match
                // vodDevice.isPublic after the request.
                if (result) {
                    SdkCore.getInstance().vodService.dispatch(1114117, null);
                } else {
                    ToastUtil.showLongRes(R.string.comm_msg_set_failed);
                }
                refreshShareState();
            }
        });
    }
    
    private void cancelShare(){
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                return compute(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                postResult(result);
            }

            protected Boolean compute(Object... params) {
                // A setDeviceUnshared result of 0 counts as success.
                int result = SdkCore.getInstance().vodService.setDeviceUnshared(shareData.vodDevice);
                return result == 0 ? true : false;
            }

            protected void postResult(Boolean result) {
                if(result){
                    // The canceled toast is skipped while the device still reports isSharing().
                    if (!shareData.vodDevice.isSharing()) {
                        ToastUtil.showShortRes(R.string.device_share_camrea_to_friends_canceled);
                    }
                    // The dialog closes first, then isShared is cleared locally so the refresh
                    // hides the cancel link and grays the friends icon, and notification 1114117
                    // is posted through vodService.
                    dismiss();
                    shareData.vodDevice.isShared = false;
                    refreshShareState();
                    SdkCore.getInstance().vodService.dispatch(1114117, null);
                }else{
                    ToastUtil.showShortRes(R.string.device_share_camera_friends_cancel_failed);
                }
            }
        });
    }
    
    public void setDialogSize(int width,int height){
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }
    
    /**
     * Drops the bitmap reference before the dialog closes.
     */
    public void dismiss() {
        shareBitmap = null;
        super.dismiss();
    }

    @Override
    public void show() {
        // Shows through showWithGravity with animDuration as its argument, then lets a back press
        // or an outside touch close the sheet.
        super.showWithGravity(animDuration);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void shareToWeixin() {
        Logger.debug("VDialog", "shareToWeixinFrds():");
        
        // WeChat must be installed; otherwise a toast is shown and no request is made.
        if (!thirdPartyChecker.isWeChatInstalled()) {
            ToastUtil.showLongRes(R.string.third_auth_wx_no_install);
            return;
        } 
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                return compute(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                postResult(result);
            }

            // getShareUrl(1) is used for both WeChat targets and getShareUrl(2) for Weibo; the
            // link is registered with setDeviceShared before any third-party share starts, and a
            // non-zero result ends in a network error toast instead.
            protected Boolean compute(Object... params) {
                shareUrl = shareData.createShareUrl(1);
                Logger.debug("VDialog", "shareUrl:"+shareUrl);
                int result = SdkCore.getInstance().vodService.setDeviceShared(shareData.vodDevice, shareUrl);
                return (result == 0) ? true: false;
            }

            protected void postResult(Boolean result) {
                if(result){
                    Logger.debug("VDialog", "shareUrl:"+shareUrl+" shareImgPath:"+shareImgPath);
                    // isShared is not set here; it changes only when wechatListener reports
                    // success through notifyShareSuccess.
                    ShareUtils.getInstance().shareToWechat(context, shareTitle, shareDesc, shareImgPath, shareUrl, wechatListener);
                }else{
                    ToastUtil.showLongRes(R.string.svr_network_err);
                }
            }

            private String shareUrl;
        });
    }
    /**
     * Same flow as shareToWeixin, differing only in the ShareUtils target and the callback.
     */
    private void shareToWeixinCircle(){
        Logger.debug("VDialog", "shareToWeixinFrdCircles():");
        if (!thirdPartyChecker.isWeChatInstalled()) {
            ToastUtil.showLongRes(R.string.third_auth_wx_no_install);
            return;
        } 
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                return compute(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                postResult(result);
            }

            protected Boolean compute(Object... params) {
                shareUrl = shareData.createShareUrl(1);
                Logger.debug("VDialog", "shareUrl:"+shareUrl);
                int result = SdkCore.getInstance().vodService.setDeviceShared(shareData.vodDevice, shareUrl);
                return (result == 0) ? true: false;
            }

            protected void postResult(Boolean result) {
                if(result){
                    Logger.debug("VDialog", "shareUrl:"+shareUrl+"  shareImgPath:"+shareImgPath);
                    ShareUtils.getInstance().shareToWechatMoments(context, shareTitle, shareDesc, shareImgPath, shareUrl, wechatCircleListener);
                }else{
                    ToastUtil.showLongRes(R.string.svr_network_err);
                }
            }

            private String shareUrl;
        });
    }
    /**
     * Unlike the WeChat paths, no install check comes before the request.
     */
    private void shareToWeibo(){
        Logger.debug("VDialog", "shareToWeibo():");
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                return compute(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                postResult(result);
            }

            protected Boolean compute(Object... params) {
                shareUrl = shareData.createShareUrl(2) ;
                Logger.debug("VDialog", "shareUrl:"+shareUrl);
                int result = SdkCore.getInstance().vodService.setDeviceShared(shareData.vodDevice, shareUrl);
                return (result == 0) ? true: false;
            }

            protected void postResult(Boolean result) {
                if(result){
                    Logger.debug("VDialog", "shareUrl:"+shareUrl+" shareImgPath:"+shareImgPath);
                    // The Weibo call takes two more arguments than the WeChat ones, and both are
                    // passed as null here.
                    ShareUtils.getInstance().shareToSinaWeibo(context, shareTitle, shareDesc, null, shareImgPath, shareUrl, null, weiboListener);
                }else{
                    ToastUtil.showLongRes(R.string.svr_network_err);
                }
            }

            private String shareUrl;
        });
    }
    
    /**
     * Hands the success to uiHandler as message 1 so the state change runs on the handler's
     * thread, whichever thread the share callback arrived on.
     */
    private void notifyShareSuccess(){
        Logger.debug("VDialog", "sendShareSucessMsg()");
        
        Message msg = Message.obtain();
        msg.what = 1;
        uiHandler.sendMessage(msg);
    }
    
    /**
     * Field initializers run before the constructor body, so the handler exists before any share
     * starts. Message 1 marks the device shared locally, redraws the UI and posts notification
     * 1114117.
     */
    public WeakHandler<ShareCameraDialog> uiHandler = new WeakHandler<ShareCameraDialog>(this) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    shareData.vodDevice.isShared = true;
                    refreshShareState();
                    SdkCore.getInstance().vodService.dispatch(1114117, null);
                    break;
            }
        }
    };
    
    /**
     * Only onSuccess changes state; errors and cancellations are logged and leave the dialog as it
     * is.
     */
    class WeixinShareListener implements ShareCallback{
        
        @Override
        public void onError(int errCode, Throwable e) {
            Logger.debug("VDialog", "ShareToWCFListener onError");
            Logger.debug("VDialog", "ShareToWCFListener onError");
        }

        @Override
        public void onSuccess() {
            Logger.debug("VDialog", "ShareToWCFListener onComplete");
            notifyShareSuccess();
        }

        @Override
        public void onCancel() {
            Logger.debug("VDialog", "ShareToWCFListener onCancel");
        }
     }
    
    /**
     * Same handling as WeixinShareListener, for the friend circle share.
     */
    class WeixinCircleShareListener implements ShareCallback{
        
        @Override
        public void onError(int errCode, Throwable e) {
            Logger.debug("VDialog", "ShareToWcFCircleListener onError");
        }

        @Override
        public void onSuccess() {
            Logger.debug("VDialog", "ShareToWcFCircleListener onComplete");
            notifyShareSuccess();
        }
        @Override
        public void onCancel() {
            Logger.debug("VDialog", "ShareToWcFCircleListener onCancel");
        }
    }
    /**
     * Same handling as WeixinShareListener, for the Weibo share.
     */
    class WeiboShareListener implements ShareCallback{
        @Override
        public void onError(int errCode, Throwable e) {
            Logger.debug("VDialog", "shareToWeiboListener onError");
        }
        @Override
        public void onSuccess() {
            Logger.debug("VDialog", "shareToWeiboListener onComplete");
            notifyShareSuccess();
        }
        @Override
        public void onCancel() {
            Logger.debug("VDialog", "shareToWeiboListener onCancel");
        }
     }
}
