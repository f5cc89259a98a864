/*
 * Runs the update prompts for this screen. At construction it registers with the device and update
 * managers. Check results and device events then lead to a TwoButtonDialog, whose confirm button
 * starts UpdateActivity with mode 0, 1 or 2, in some cases only after UpdateWarnActivity reports
 * back. When a view is given, a click either starts a network check or shows the pending updates,
 * and a dot shows whether any update info is waiting; without a view, device events may prompt
 * instead. UI work from callbacks is posted through the WeakHandler, and unregisterCallbacks
 * removes this instance from the managers.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device3.CommandEventListener;
import com.bririrex.app.sdk.bz.device3.ModelSupportChecker;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.download.info.UpdateInfo;
import com.bririrex.app.sdk.update.UpdateManager;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.wifi.WifiHandler.ScanResultItem;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.activity.UpdateActivity;
import com.bririrex.app.ui.activity.UpdateWarnActivity;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新检测heandler
 * 
 *
 */
public class UpdateCheckHandler extends AbsViewWrapper implements View.OnClickListener,CommandCallback,CommandEventListener, MsgListener{
    private DeviceManager deviceManager;
    private UpdateManager updateManager;
    /**更新状态：选填*/    
    private View newVersionDot;
    private boolean waitingForCheck = false; //用户发起立即更新检测
    /**
     * Only one confirm dialog is tracked: showUpdateConfirmDlg returns early while it is showing,
     * and isDialogShowing reads it.
     */
    public TwoButtonDialog confirmDialog;
    /**
     * Set to true on any confirm click and never reset in this class; startUpdateFromDialog works
     * from its own local of the same name, computed by needsForceUpdate, not from this field.
     */
    public boolean forceUpdate;
    /**
     * Static, so every instance in the process shares it.
     */
    private static boolean initialCheckSent = false;//app 启动时的更新检测只提示一次
    /**
     * Set by markViewPageShown and markViewPageHidden; notifyDeviceConnected prompts only while it
     * is true.
     */
    private boolean viewPageShown = false;
    /**
     * Stays true unless a view is passed in. It gates both the connection-driven prompts and the
     * prompt for message 262150.
     */
    private boolean checkOnBackground = true;
    /**
     * handleMessage ignores every message; the handler is used only for post and clearMessages, so
     * dialog work from callbacks runs through it.
     */
    private WeakHandler<UpdateCheckHandler> handler = new WeakHandler<UpdateCheckHandler>(this){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }            
        }
    };
    
    /**需要点击时检测的更新。
     * 
     * @param context
     * @param view  包含更新小红点的视图，可为空
    */
    public UpdateCheckHandler(Context context, View view) {
        super(context, view);
        init();
    }

    private void init(){
        deviceManager = SdkCore.getInstance().deviceMgr;
        updateManager = SdkCore.getInstance().updateMgr;
        
        //用户点击view触发更新检测
        if(view != null){
            // With a view, checks are started by the user, so prompts from background device
            // events are turned off.
            checkOnBackground = false;
            view.setOnClickListener(this);
            newVersionDot = findView(R.id.personal_ver_new);
            if(newVersionDot != null){
                // The dot is visible exactly when allNeedDownInfos has entries; the handlers for
                // 459009, 459011 and 459266 apply the same rule again.
                newVersionDot.setVisibility(updateManager.allNeedDownInfos.isEmpty()?View.GONE:View.VISIBLE);
            }
        }
        
        //app initial check
        if (!initialCheckSent 
                && GlobalConfig.isUpdateDialogEnabled() 
                && updateManager.hasAppUpdate()) {
            // The flag is set before the dialog is built, so even if showUpdateConfirmDlg returns
            // early on empty text, no later instance retries the startup prompt.
            initialCheckSent = true;
            // A positive timeout makes the dialog use showFor instead of show. With a null device,
            // needsForceUpdate is false.
            showUpdateConfirmDlg(20, null);
        }

        registerCallbacks();
    }
    
    /**
     * secondaryListener holds only one listener, so a later instance replaces this one there;
     * unregisterCallbacks undoes all of these registrations.
     */
    private void registerCallbacks(){
        deviceManager.secondaryListener = this;
        deviceManager.addDevUpdateListener(this);
        updateManager.register(459009, this);
        updateManager.register(459011, this);
        updateManager.register(459266, this);
        deviceManager.register(262150, this);
    }

    /**
     * Returns true for an old device with an update that has no parent or is a leaf. It also
     * returns true for a root whose own update or first child's update applies; a null device
     * gives false. For example, a root that is not old, whose first child is old with an update,
     * returns true through the middle clause.
     */
    private boolean needsForceUpdate(Device dev) {
        return (dev != null
                && !dev.hasParent() 
                && dev.isOldDevice() 
                && updateManager.hasUpdateFor(dev))
                ||  (dev != null
                && dev.isRootWithChildren() 
                && (dev.isOldDevice()
                     && updateManager.hasUpdateFor(dev) 
                    || dev.getFirstChild().isOldDevice()
                    && updateManager.hasUpdateFor(dev.getFirstChild())))
                ||  (dev != null 
                && dev.isLeafNode()
                && dev.isOldDevice()
                && updateManager.hasUpdateFor(dev));
    }

    /**
     * Returns without effect when the built description is empty or a confirm dialog is already
     * showing, so repeated triggers do not stack confirm dialogs.
     */
    private void showUpdateConfirmDlg(int autoDismissTimeout, Device dev){
        LogcatUtils.logMessage("UpdateCheckHandler", "showConfirmUpdateDlg");
        String text = updateManager.buildUpdateDesc(getString(R.string.about_update_no_des), dev); //ui related
        if (StringUtils.isEmpty(text)
                || (confirmDialog != null && confirmDialog.isShowing())) {
            return;// 无更新内容或对话框已显示
        }
       
        // The type is 1 when all update files are ready or Wi-Fi is enabled, and 3 otherwise. A
        // forced update always takes 3, which adds the hint text and the resize below.
        int type = updateManager.isAllUpdateFileReady()
                || networkManager.isWifiEnabled() ? 1
                : 3;
        if (needsForceUpdate(dev))
            type = 3;

        confirmDialog = new TwoButtonDialog(context, text, type);
        confirmDialog.setTitle(getString(R.string.about_update_info));
        confirmDialog.setConfirmText(getString(R.string.about_goto_update));
        confirmDialog.setCancelText(getString(R.string.about_after_update));

        if (type == 3) {
            confirmDialog.setHintText(getString(R.string.about_update_hint));
        }
        
        // A forced update hides the cancel button and makes the dialog non-cancelable. The version
        // shown keeps its fixed string unless an UpdateInfo is found. When both the device's and
        // its first child's info match, the child's wins because it is checked second.
        if (needsForceUpdate(dev)) {
            String version = "v3.1.5.1";
            UpdateInfo forceUpdateInfo = null;
            
            if (dev != null
                    && dev.isOldDevice()
                    && updateManager.hasUpdateFor(dev))                
                forceUpdateInfo = updateManager.findUpdateInfo(dev);
            
            if (dev != null
                    && dev.isRootWithChildren() 
                    && dev.getFirstChild().isOldDevice()
                    && updateManager.hasUpdateFor(dev.getFirstChild()))
                forceUpdateInfo = updateManager.findUpdateInfo(dev.getFirstChild());
            
            if (forceUpdateInfo!=null) 
                version = forceUpdateInfo.version;
            
            confirmDialog.setCancelVisible(false);
            confirmDialog.cancelable = false;
            // dev is non-null here because needsForceUpdate returned true.
            confirmDialog.setHintText(getFormattedString(R.string.about_update_force_update_info, dev.model + " " + version));
        }

        TextView infoText = confirmDialog.getInfoText();
        infoText.setGravity(Gravity.CENTER_VERTICAL);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.font_size_14));
        
        // Confirm sets the forceUpdate field and hands the dialog to startUpdateFromDialog, which
        // decides when to dismiss it.
        confirmDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceUpdate = true;
                Logger.debug("UpdateCheckHandler"," showConfirmUpdateDlg updateMgr.isAllUpdateFileReady()" + updateManager.isAllUpdateFileReady());
                startUpdateFromDialog(confirmDialog);
            }
        });

        // Type-3 dialogs are sized 80% of the shorter side by 45% of the longer side. A 1080x1920
        // portrait screen gives 864 by 864, and a 1920x1080 landscape screen gives the same.
        if(type == 3){
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            int with = (int)(display.widthPixels * 0.8);
            int height = (int)(display.heightPixels * 0.45);
            
            if(display.widthPixels > display.heightPixels){
                with = (int)(display.heightPixels * 0.8);
                height = (int)(display.widthPixels * 0.45);
            }
            
            confirmDialog.resize(with, height);
        }
        
        // Any positive timeout goes to showFor(20); zero or a negative value, such as the -1
        // callers pass, goes to show.
        if(autoDismissTimeout>0){
            confirmDialog.showFor(20);
        }else{
            confirmDialog.show();        
        }
    }
    
    public void markViewPageShown() {
        viewPageShown = true;
    }

    public void markViewPageHidden() {
        viewPageShown = false;
    }

    /**
     * Call this when the owning screen goes away. registerCallbacks holds this instance in both
     * managers and in secondaryListener, and clearMessages is also called on the handler.
     */
    public void unregisterCallbacks() {
        deviceManager.secondaryListener = null;
        updateManager.unregisterAll(this);
        deviceManager.unregisterAll(this);
        deviceManager.removeDeviceStateListener(this);
        deviceManager.removeDevUpdateListener(this);
        handler.clearMessages();
    }
    
    /**
     * With no pending update info a new check starts; otherwise the known updates are shown at
     * once, without starting a check.
     */
    @Override
    public void onClick(View v) {
        Logger.debug("UpdateCheckHandler","version check onclick updateMgr.allNeedDownInfos:"+updateManager.allNeedDownInfos.toString());
        if (updateManager.allNeedDownInfos.isEmpty()) {
            checkVersion();
        }else{
            showUpdateConfirmDlg(-1, null);
        }
    }
    
    /**
     * 开始检测版本
     */
    public void checkVersion() {
        // checkNetworkAndConnect calls back into this CapabilityBase. checkSupport and applyFlags
        // both start a check when supported, and each sets waitingForCheck first so the 459011
        // handler will close the loading dialog and show the result.
        networkManager.checkNetworkAndConnect(new CapabilityBase() {
            @Override
            public void applyLevel(int accessLevel) {
            }
            @Override
            public boolean isSupported() {
                return false;
            }
            @Override
            public boolean checkSupport(boolean supported, boolean status) {
                String msg = getString(R.string.about_con_version_check);
                if(supported){
                    waitingForCheck = true;
                    updateManager.startCheckVersion();
                }else{
                    msg = getString(R.string.comm_con_wait_internet_switch);
                }
                BaseDialog.dismissAll();
                // Earlier dialogs are dismissed and a loading dialog with timeout 180 is shown,
                // whether or not the network was supported.
                LoadingDialog.showLoading(context, msg).setTimeout(180);
                return supported;
            }            
            @Override
            public void applyFlags(boolean supported, boolean status) {
                // On failure the loading dialog closes and a toast appears; on success the loading
                // message switches to the version-check text.
                if (!supported) {
                    LoadingDialog.close();
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                }else{
                    waitingForCheck = true;
                    updateManager.startCheckVersion();
                    LoadingDialog.updateMessage(getString(R.string.about_con_version_check));                    
                }
            }
        });        
    }
    
    /**
     * True when pDev has a non-empty bssid equal to some entry of the current scan list; an empty
     * list or an empty bssid gives false.
     */
    private boolean isBssidMatched(Device pDev) {
        boolean match = false;
        List<ScanResultItem> items = networkManager.controller.getScanList();
        ScanResultItem nInfo;
        for (int i = 0; i < items.size(); i++) {
            nInfo = items.get(i);
            if (!StringUtils.isEmpty(pDev.bssid)
                    && pDev.bssid.equals(nInfo.bssid)) {
                match = true;
                break;
            }
        }
        return match;
    }

    
    /**
     * Picks what the confirm button launches. When getAppUpdateInfo reports isNeedUpdate it uses
     * mode 0. Otherwise it takes the device from findUpdateDevice and uses mode 2 or mode 1. With
     * no device found, it dismisses the dialog and shows a toast.
     */
    private void startUpdateFromDialog(final TwoButtonDialog dialog) {
        //手机更新
        if (updateManager.getAppUpdateInfo().isNeedUpdate) { 
            Intent intent = new Intent(VApplication.getInstance().currentActivity, UpdateActivity.class);
            intent.putExtra("extra_update_mode", 0);
            dialog.dismiss();
            context.startActivity(intent);
            return;
        }
        Device dev = findUpdateDevice();
        if (dev == null) {
            dialog.dismiss();
            ToastUtil.showShortRes(R.string.device_title_nearby_nofound_device);
            return;
        }
        // By default, a device whose main firmware is not updatable takes mode 2. For a device
        // with a parent this is recomputed, then cleared when the root or its first child has a
        // main update ready, or when a leaf has one ready itself.
        boolean isUpdateEDog = !updateManager.isMainFwUpdatable(dev);
        
        if (dev.hasParent()) {//有父类设备
            if (!updateManager.isMainFwUpdatable(dev)) {//edog更新
                isUpdateEDog = true;
            } else {
                isUpdateEDog = false;
            }
            //父类更新
            if (dev.isRootWithChildren()
                    && (updateManager.isMainDevUpdateReady(dev) || updateManager
                            .isMainDevUpdateReady(dev.children.get(0)))) {
                isUpdateEDog = false;
            }
            //子类更新
            if (dev.isLeafNode() && updateManager.isMainDevUpdateReady(dev)) {
                isUpdateEDog = false;
            }
        }
        Logger.debug("UpdateCheckHandler", "----isUpdateEDog---:" + isUpdateEDog);
        final Intent intent = new Intent(VApplication.getInstance().currentActivity, UpdateActivity.class);
        intent.putExtra("extra_uuid", dev.devUuid);
        intent.putExtra("extra_bssid", dev.bssid);
        if (isUpdateEDog) {
            intent.putExtra("extra_update_mode", 2);
            dialog.dismiss();
            context.startActivity(intent);
            return;
        }
        intent.putExtra("extra_update_mode", 1);
        // For supported models, UpdateActivity starts only after UpdateWarnActivity reports
        // through the static resultCallback. True dismisses the dialog and launches the update.
        // False dismisses the dialog only when the update is not forced, so a forced prompt stays
        // up.
        if (ModelSupportChecker.isSupported(dev)) {
            final boolean forceUpdate = needsForceUpdate(dev);
            UpdateWarnActivity.resultCallback = new Converter() {
                @Override
                public Object convert(Object arg) {
                    if ((Boolean) arg) {
                        dialog.dismiss();
                        context.startActivity(intent);
                    }else{
                        if (!forceUpdate) { //非强制更新时关闭dlg
                            dialog.dismiss();
                        }
                    }
                    return null;
                }
            };
            Intent itt = new Intent(VApplication.getInstance().currentActivity, UpdateWarnActivity.class);
            itt.putExtra("action_warn_type", 1);
            context.startActivity(itt);
        } else {
            dialog.dismiss();
            context.startActivity(intent);
        }
    }

    /**
     * Finds the first pending UpdateInfo whose model matches each device. A device qualifies when
     * isLowerVersion holds for its version or eDogVersion against info.version, or its eDogStatus
     * is 1. The device is kept only if its bssid appears in the scan list, and null is returned
     * when none is kept.
     */
    private Device findUpdateDevice() {
        List<Device> updateDevs = new ArrayList<Device>();
        List<Device> devs = new ArrayList<Device>();
        // Both lists are copied first, so the loops run over snapshots.
        devs.addAll(SdkCore.getInstance().deviceMgr.getDevList());

        List<UpdateInfo> updateInfos = new ArrayList<UpdateInfo>();
        updateInfos.addAll(updateManager.allNeedDownInfos);

        for (Device dev : devs) {
            for (UpdateInfo info : updateInfos) {
                // The model match is case-insensitive: it uses customModel in the Custom_DOD
                // variant, and model or extraInfo otherwise.
                if ((GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD?
                        !info.model.equalsIgnoreCase(dev.customModel) :
                        !info.model.equalsIgnoreCase(dev.model) && !info.model.equalsIgnoreCase(dev.extraInfo)) 
                        || !UpdateManager.isLowerVersion(dev.version, info.version) //版本比对，老版本升级
                        && !UpdateManager.isLowerVersion(dev.eDogVersion,
                                info.version) //版本比对，EDOG新版本升级
                        && dev.eDogStatus != 1)
                    continue;
                // A leaf not in the scan list is replaced by its parent, which is then tested. The
                // break ends the info loop after the first matching info, whether or not the
                // device was added.
                if (dev.isLeafNode() && !isBssidMatched(dev))//wifi不匹配
                    dev = dev.getParentDevice();
                if (isBssidMatched(dev))// 需要更新列表里面的dev和WIFI匹配
                    updateDevs.add(dev);
                break;
            }
        }

        // Prefers the first candidate marked isLastLogin, and otherwise the first one added: with
        // A then B, where only B is marked, B is returned.
        if (!updateDevs.isEmpty()) {
            Device updateDev = updateDevs.get(0);
            for (Device pDev : updateDevs) {
                if (pDev.isLastLogin) {//最后一次连接的设备
                    Logger.debug("UpdateCheckHandler", "lastDev dev:" + pDev.toString());
                    updateDev = pDev;
                    break;
                }
            }
            return updateDev;
        }
        return null;
    }
    
    @Override
    public boolean onMessage(int resultId, Object event) {
        switch (resultId) {
        // Prompts for the device only when background checks are on and its eDogStatus is 1.
        case 262150:
            final Device dev = (Device) event;
            if (checkOnBackground==false) {
                break;
            }
            if (dev.eDogStatus==1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateConfirmDlg(-1, dev);
                    }
                });
            }
            break;
        case 459009:
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newVersionDot!=null) {
                        newVersionDot.setVisibility(updateManager.allNeedDownInfos.isEmpty() ? View.GONE:View.VISIBLE);
                    }
                }
            });
            break;
        // Refreshes the dot, then acts only if this handler started the check. The event must be a
        // Boolean: false shows a network error toast, pending updates open the confirm dialog, and
        // no updates shows a single-button dialog. That dialog is reused by its tag rather than
        // created twice.
        case 459011:
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newVersionDot!=null) {
                        newVersionDot.setVisibility(updateManager.allNeedDownInfos.isEmpty() ? View.GONE:View.VISIBLE);
                    }
                    if(!waitingForCheck) return;
                    
                    waitingForCheck = false;
                    LoadingDialog.close();                    
                    if (!(Boolean)event) {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    } else if(updateManager.allNeedDownInfos.size()>0){
                        showUpdateConfirmDlg(-1,null); //通知显示的对话框
                    } else{
                        String dlgTag = "general_single_button_dlg";
                        BaseDialog.dismissAll();
                        BaseDialog dialog = BaseDialog.findByTag(dlgTag);
                        if (dialog == null) {
                            final BaseDialog singleButtonDialog = new BaseDialog(context, dlgTag);
                            singleButtonDialog.setViewType(BaseDialog.ViewType.ONE_BUTTON_VIEW);
                            singleButtonDialog.setMessage(getString(R.string.about_con_version_newest));
                            singleButtonDialog.setButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    singleButtonDialog.dismiss();
                                }
                            });
                            singleButtonDialog.show();
                        } else if(!dialog.isShowing()){
                            dialog.show();
                        }
                    }
                }
            });
            
            break;
            
        // Works like 459011 but ignores waitingForCheck: the confirm dialog appears only when
        // updates are pending and not all update files are ready.
        case 459266:
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newVersionDot!=null) {
                        newVersionDot.setVisibility(updateManager.allNeedDownInfos.isEmpty()?View.GONE:View.VISIBLE);
                    }
                    if (!(Boolean) event){
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    } else if (updateManager.allNeedDownInfos.size()>0 && !updateManager.isAllUpdateFileReady()) {
                        showUpdateConfirmDlg(-1,null);
                    }
                }
            });
            
            break;
            
        default:
            break;
        }
        return false;
    }

    /**
     * Success callbacks are ignored; onEvent and onFailure both go to notifyDeviceConnected.
     */
    @Override
    public void onSuccess(Device dev) {}

    
    /**
     * Prompts only while the view page is shown, background checks are on, the update manager is
     * not busy and all update files are ready. It skips a parentless device, a leaf, or a root
     * (checked with its first child) when no update is needed. Any other device, including one
     * that fits none of those shapes, reaches the dialog.
     */
    private void notifyDeviceConnected(final Device dev) {
      Logger.debug("UpdateCheckHandler", "UpdateCheckHandler connected:isViewPageShow:" + viewPageShown
              + " isCheckOnBg:" + checkOnBackground);
      if (viewPageShown && checkOnBackground && !updateManager.deviceBusy) {
          if (!updateManager.isAllUpdateFileReady()) {
              Logger.debug("UpdateCheckHandler", "UpdateCheckHandler connected updateMgr.isAllUpdateFileReady():");
          } else if (!dev.hasParent() && !updateManager.isDeviceNeedUpdate(dev)) {
              Logger.debug("UpdateCheckHandler", "UpdateCheckHandler connected !device.isAssociated():");
          } else if (dev.isRootWithChildren()
                  && !(updateManager.isDeviceNeedUpdate(dev) 
                          || updateManager.isDeviceNeedUpdate(dev.getFirstChild()))) {
              Logger.debug("UpdateCheckHandler", "UpdateCheckHandler device.isAssociaParentSelf():");
          } else if (dev.isLeafNode() && !updateManager.isDeviceNeedUpdate(dev)) {
              Logger.debug("UpdateCheckHandler",
                      "UpdateCheckHandler connected device.isAssociaChildSelf():");
          } else {
              handler.post(new Runnable() {
                  @Override
                  public void run() {
                      showUpdateConfirmDlg(-1,dev);
                  }
              });
          }
      }        
    }

    @Override
    public void onEvent(Device dev) {
        Logger.debug("UpdateCheckHandler","checkDeviceUpdates");
        notifyDeviceConnected(dev);
    }
    
    @Override
    public void onFailure(Device device) {
        Logger.debug("UpdateCheckHandler", "connected device");
        notifyDeviceConnected(device);
    }

    /**
     * False when no confirm dialog has been created yet.
     */
    public boolean isDialogShowing() {
        return confirmDialog!=null? confirmDialog.isShowing():false;
    }
}
